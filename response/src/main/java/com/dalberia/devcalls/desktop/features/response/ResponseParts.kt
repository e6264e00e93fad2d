/*
 * Turns a fetched response into what the viewer draws: the text for each tab, syntax and search
 * highlighting, and the header, search bar, preview, JSON tree and footer composables.
 * buildDisplayText picks the text. detectLanguage picks the pattern that highlightSyntax colours
 * with, and findMatches gives the ranges that highlightMatches paints over that styled text. The
 * composables report user actions through callbacks and keep no request state, except the tree,
 * where each node keeps its own open flag.
 */
package com.dalberia.devcalls.desktop.features.response

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import com.dalberia.devcalls.desktop.components.theme.AppColors
import com.dalberia.devcalls.desktop.components.theme.NeutralStatusColor
import com.dalberia.devcalls.desktop.i18n.LocalStrings
import com.dalberia.devcalls.desktop.i18n.Strings
import com.dalberia.devcalls.presentation.request.RequestStats
import com.dalberia.devcalls.presentation.request.RequestUiState
import com.dalberia.devcalls.presentation.request.ResponseData
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

enum class ResponseTab {
    Pretty, Raw, Preview, Tree, Headers;

    /**
     * The lookup goes by ordinal, so the list must keep the enum's order: Tree is ordinal 3 and
     * takes strings.tree.
     */
    fun label(strings: Strings): String =
        listOf(strings.pretty, strings.raw, strings.preview, strings.tree, strings.headers)[ordinal]
}

enum class SyntaxLanguage { Json, Xml, Headers, PlainText }

private val prettyJson = Json { prettyPrint = true }

// Only an object or array counts: the parser also takes a lone unquoted word as a value.
internal fun parseJsonDocument(body: String): JsonElement? =
    runCatching { Json.parseToJsonElement(body) }.getOrNull()?.takeIf { it !is JsonPrimitive }

/**
 * Looks for substrings in the lowercased Content-Type, with JSON checked first. "Application/JSON;
 * charset=utf-8" gives Json and "text/html" gives Xml, and the result is only ever Json, Xml or
 * PlainText.
 */
fun detectLanguage(response: ResponseData): SyntaxLanguage {
    val type = response.contentType.lowercase()
    return when {
        "json" in type -> SyntaxLanguage.Json
        "xml" in type || "html" in type -> SyntaxLanguage.Xml
        else -> SyntaxLanguage.PlainText
    }
}

fun isPreviewable(response: ResponseData): Boolean = response.contentType.startsWith("image/", ignoreCase = true)

/**
 * The first matching case wins, in this order: an error, a missing response, then the Headers and
 * Raw tabs. Every other tab re-renders the body as JSON, indented by four spaces or compact when
 * minified. A body that isn't an object or array comes back unchanged.
 */
fun buildDisplayText(
    error: String?,
    response: ResponseData?,
    tab: ResponseTab,
    strings: Strings,
    minified: Boolean
): String = when {
    error != null -> error
    response == null -> strings.noResponse
    tab == ResponseTab.Headers -> response.headers.entries.joinToString("\n") { "${it.key}: ${it.value}" }
    tab == ResponseTab.Raw -> response.body
    else -> parseJsonDocument(response.body)?.let {
        if (minified) it.toString() else prettyJson.encodeToString(JsonElement.serializer(), it)
    } ?: response.body
}

fun responseSummary(response: ResponseData): String = "${response.statusCode} · ${response.contentType}"

/**
 * The ranges are inclusive. For example, 204 gives green, 301 amber, 404 and 500 the caller's
 * error colour, and 0 the neutral grey.
 */
fun statusColorFor(statusCode: Int, errorColor: Color): Color = when (statusCode) {
    in 200..299 -> Color(0xFF1A7F37)
    in 300..399 -> Color(0xFF9A6700)
    in 400..599 -> errorColor
    else -> NeutralStatusColor
}

fun highlightSyntax(text: String, language: SyntaxLanguage, colors: AppColors): AnnotatedString {
    // Capture group i takes colour i.
    val (pattern, groupColors) = when (language) {
        // The order of the alternatives matters. A quoted string followed by a colon is a key
        // (group 1), any other quoted string is group 2, and numbers, true, false and null are
        // group 3. Escaped quotes stay inside a string.
        SyntaxLanguage.Json -> """("(?:\\.|[^"\\])*")(?=\s*:)|("(?:\\.|[^"\\])*")|(-?\d[\d.eE+-]*|true|false|null)""" to
            listOf(colors.syntaxKey, colors.syntaxString, colors.syntaxNumber)
        SyntaxLanguage.Xml -> """(</?[\w:.!?-]+|[/?]?>)|("[^"]*")""" to listOf(colors.syntaxKey, colors.syntaxString)
        // Multiline mode lets ^ match at each line start, and the coloured name stops before the
        // first colon.
        SyntaxLanguage.Headers -> """(?m)^([^:\n]+)(?=:)""" to listOf(colors.syntaxKey)
        SyntaxLanguage.PlainText -> return AnnotatedString(text)
    }
    return buildAnnotatedString {
        append(text)
        Regex(pattern).findAll(text).forEach { match ->
            val group = match.groups.drop(1).indexOfFirst { it != null }
            // IntRange is inclusive but the end for addStyle is exclusive, hence last + 1.
            addStyle(SpanStyle(color = groupColors[group]), match.range.first, match.range.last + 1)
        }
    }
}

/**
 * The query is escaped, so characters such as . or * match literally. An empty query returns no
 * ranges instead of an empty match at every position, and matches never overlap, so "aa" in "aaa"
 * gives one range.
 */
fun findMatches(text: String, query: String): List<IntRange> =
    if (query.isEmpty()) emptyList()
    else Regex(Regex.escape(query), RegexOption.IGNORE_CASE).findAll(text).map { it.range }.toList()

/**
 * The backgrounds are laid over the existing syntax spans. The match at index current is orange
 * and the others are yellow, so a current of -1 leaves all of them yellow.
 */
fun highlightMatches(text: AnnotatedString, matches: List<IntRange>, current: Int): AnnotatedString =
    buildAnnotatedString {
        append(text)
        matches.forEachIndexed { index, range ->
            val background = if (index == current) Color(0xFFFFA94D) else Color(0xFFFFF176)
            addStyle(SpanStyle(background = background), range.first, range.last + 1)
        }
    }

/**
 * The dialog blocks until it closes, and a cancel leaves file null, so nothing is written. The raw
 * bytes are saved, not the decoded body.
 */
fun saveResponse(response: ResponseData) {
    val dialog = FileDialog(null as Frame?, "Save", FileDialog.SAVE)
    dialog.isVisible = true
    val file = dialog.file ?: return
    File(dialog.directory, file).writeBytes(response.bytes)
}

/**
 * While loading, the loading label takes the place of the summary, and compact mode hides the
 * summary. With no response the colour comes from code 0, which is neutral grey. Copy is disabled
 * while there is no text.
 */
@Composable
fun ResponseHeader(
    state: RequestUiState,
    colors: AppColors,
    compact: Boolean,
    strings: Strings,
    summary: String,
    displayText: String,
    copyToast: Boolean,
    onPretty: () -> Unit,
    onMinify: () -> Unit,
    onCopy: () -> Unit,
    onSave: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (state.isLoading) {
            Text(strings.loading, color = MaterialTheme.colorScheme.primary)
        } else if (!compact) {
            Text(summary, color = statusColorFor(state.response?.statusCode ?: 0, MaterialTheme.colorScheme.error))
        }
        Spacer(Modifier.weight(1f))
        if (copyToast) Text(strings.copied, color = colors.accent)
        TextButton(onPretty) { Text(strings.pretty) }
        TextButton(onMinify) { Text(strings.minify) }
        TextButton(onCopy, enabled = displayText.isNotEmpty()) { Text(strings.copy) }
        TextButton(onSave) { Text(strings.save) }
    }
}

/**
 * currentMatch is zero-based but is shown one-based, so the first of three matches reads 1/3. With
 * no matches, both buttons are disabled.
 */
@Composable
fun ResponseSearchBar(
    query: String,
    currentMatch: Int,
    matchCount: Int,
    colors: AppColors,
    strings: Strings,
    onQueryChange: (String) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(query, onQueryChange, Modifier.weight(1f), placeholder = { Text(strings.search) }, singleLine = true)
        Text(if (matchCount == 0) "0/0" else "${currentMatch + 1}/$matchCount", Modifier.padding(horizontal = 8.dp), color = colors.textPrimary)
        TextButton(onPrevious, enabled = matchCount > 0) { Text(strings.previous) }
        TextButton(onNext, enabled = matchCount > 0) { Text(strings.next) }
    }
}

@Composable
fun ResponsePreview(source: ImageBitmap, colors: AppColors, modifier: Modifier) {
    Image(source, LocalStrings.current.preview, modifier)
}

/**
 * The parse is remembered for each body, so a recomposition doesn't parse again.
 */
@Composable
fun JsonTreeView(body: String, colors: AppColors, modifier: Modifier) {
    val json = remember(body) { parseJsonDocument(body) }
    Column(modifier.verticalScroll(rememberScrollState())) {
        if (json == null) Text(LocalStrings.current.notJson, color = colors.textPrimary)
        else JsonTreeNode("root", json, colors, 0)
    }
}

/**
 * Recurses once for each child and indents 16 dp per level. An object lists its keys, an array
 * uses [index], and any other element prints as key: value in its JSON form. Every node starts
 * open, so {"a":[1]} shows ▾ root, ▾ a and [0]: 1 until a is clicked.
 */
@Composable
private fun JsonTreeNode(key: String, element: JsonElement, colors: AppColors, depth: Int) {
    val open = remember { mutableStateOf(true) }
    val children = when (element) {
        is JsonObject -> element.entries.map { it.key to it.value }
        is JsonArray -> element.mapIndexed { index, child -> "[$index]" to child }
        else -> null
    }
    val indent = Modifier.padding(start = (depth * 16).dp)
    if (children == null) return Text("$key: $element", indent, colors.textPrimary)
    Text("${if (open.value) "▾" else "▸"} $key", indent.clickable { open.value = !open.value }, colors.syntaxKey)
    if (open.value) children.forEach { (childKey, child) -> JsonTreeNode(childKey, child, colors, depth + 1) }
}

/**
 * With no stats the line is empty, and expanded chooses the label on the toggle.
 */
@Composable
fun ResponseFooter(stats: RequestStats?, colors: AppColors, onToggleCompact: () -> Unit, expanded: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stats?.let { "${it.durationMs} ms · ${it.sizeBytes} B" } ?: "", color = colors.textPrimary)
        Spacer(Modifier.weight(1f))
        val strings = LocalStrings.current
        TextButton(onToggleCompact) { Text(if (expanded) strings.compact else strings.expand) }
    }
}
