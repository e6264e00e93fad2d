/*
 * Renders the response panel: a header with formatting, copy and save actions, a tab strip, a
 * search bar, and a body that shows a rendered preview, a JSON tree, or selectable
 * syntax-highlighted text. ResponseViewer keeps tab, search, minify and copy-toast state locally.
 * It derives the display text, language, highlighting and match ranges through keyed remember
 * blocks. Effects keyed on the response, query and tab count reset that state. When the current
 * match or text layout changes, an effect converts the match's bounding box into scroll targets
 * through scrollOffsetToShow.
 */
package com.dalberia.devcalls.desktop.features.response

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dalberia.devcalls.desktop.components.theme.AppColors
import com.dalberia.devcalls.desktop.features.tabs.TabStrip
import com.dalberia.devcalls.desktop.i18n.LocalStrings
import com.dalberia.devcalls.presentation.request.RequestUiState
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Combines the request state with local UI state. All view state except compact lives here, so it
 * resets when this composable leaves composition.
 */
@Composable
fun ResponseViewer(
    state: RequestUiState,
    colors: AppColors,
    compact: Boolean,
    onToggleCompact: () -> Unit,
    modifier: Modifier
) {
    // selectedTab is an index into tabs, not a tab value. The list's length depends on compact
    // mode and the response, so the same index can point at a different tab after either changes.
    var selectedTab by remember { mutableIntStateOf(0) }
    var copyToast by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var matchIndex by remember { mutableIntStateOf(0) }
    var minified by remember { mutableStateOf(false) }
    val strings = LocalStrings.current
    val response = state.response
    // In compact mode the Preview tab is only offered for previewable responses
    val tabs = if (compact && !(response != null && isPreviewable(response))) {
        // Without Preview, Tree and Headers sit at indexes 2 and 3 instead of 3 and 4 in the full
        // list.
        listOf(ResponseTab.Pretty, ResponseTab.Raw, ResponseTab.Tree, ResponseTab.Headers)
    } else {
        listOf(ResponseTab.Pretty, ResponseTab.Raw, ResponseTab.Preview, ResponseTab.Tree, ResponseTab.Headers)
    }
    val tabLabels = tabs.map { it.label(strings) }
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Falls back to the last tab while selectedTab is still out of range, before the effect below
    // corrects it. For example, index 4 with four tabs shows Headers.
    val tab = tabs.getOrElse(selectedTab) { tabs.last() }
    // The text is rebuilt only when the error, response, tab, strings or minify flag change.
    // Typing in the search box does not rebuild it.
    val displayText = remember(state.error, response, tab, strings, minified) {
        buildDisplayText(state.error, response, tab, strings, minified)
    }
    val summary = remember(response) { response?.let { responseSummary(it) } ?: "" }
    val verticalScroll = rememberScrollState()
    val horizontalScroll = rememberScrollState()
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Matches are recomputed from the displayed text, so switching tabs or minifying gives a new
    // set of ranges.
    val matches = remember(displayText, searchQuery) { findMatches(displayText, searchQuery) }
    val language = remember(response, tab) {
        when (tab) {
            ResponseTab.Headers -> SyntaxLanguage.Headers
            ResponseTab.Raw -> SyntaxLanguage.PlainText
            else -> response?.let { detectLanguage(it) } ?: SyntaxLanguage.PlainText
        }
    }
    val highlighted = remember(displayText, language, colors) { highlightSyntax(displayText, language, colors) }
    // Keeps the index inside the match list. With no matches the range is 0..0, giving 0. With 3
    // matches and matchIndex 5 it gives 2.
    val currentMatch = matchIndex.coerceIn(0, (matches.size - 1).coerceAtLeast(0))

    // Keyed on the tab count, so it runs when the list grows or shrinks, such as a compact toggle,
    // and pins the selection to the last tab.
    LaunchedEffect(tabLabels.size) {
        if (selectedTab >= tabs.size) {
            selectedTab = tabs.lastIndex
        }
    }
    // Hides the copy confirmation as soon as the copied text no longer matches what is shown.
    LaunchedEffect(displayText) {
        copyToast = false
    }
    // A new response always starts unminified. isPreviewable guarantees Preview is in tabs, so
    // indexOf finds it.
    LaunchedEffect(response) {
        minified = false
        if (response != null && isPreviewable(response)) {
            selectedTab = tabs.indexOf(ResponseTab.Preview)
        }
    }
    // Restarts at the first match whenever the query or the number of matches changes.
    LaunchedEffect(searchQuery, matches.size) {
        matchIndex = 0
    }
    // Scrolls the current search match into view
    LaunchedEffect(currentMatch, matches, textLayout) {
        // The layout arrives from the Text's onTextLayout callback below, so nothing scrolls until
        // text has been laid out.
        val layout = textLayout ?: return@LaunchedEffect
        val range = matches.getOrNull(currentMatch) ?: return@LaunchedEffect
        // The match start is clamped to the last character index of the laid-out text before its
        // box is looked up.
        val box = layout.getBoundingBox(range.first.coerceIn(0, layout.layoutInput.text.text.length - 1))
        // The visible height is taken as text height minus the maximum scroll. For example, 1000 -
        // 600 gives 400.
        val viewportHeight = (layout.size.height - verticalScroll.maxValue).coerceAtLeast(0)
        val viewportWidth = (layout.size.width - horizontalScroll.maxValue).coerceAtLeast(0)
        // animateScrollTo suspends, so the horizontal scroll starts only after the vertical
        // animation finishes.
        verticalScroll.animateScrollTo(
            scrollOffsetToShow(verticalScroll.value, viewportHeight, box.top, box.bottom, verticalScroll.maxValue)
        )
        horizontalScroll.animateScrollTo(
            scrollOffsetToShow(horizontalScroll.value, viewportWidth, box.left, box.right, horizontalScroll.maxValue)
        )
    }

    Column(modifier = modifier.background(Color.White)) {
        // The four trailing lambdas are, in order: show Pretty unminified, show Pretty minified,
        // copy the displayed text, and save the response.
        ResponseHeader(
            state,
            colors,
            compact,
            strings,
            summary,
            displayText,
            copyToast,
            {
                minified = false
                selectedTab = tabs.indexOf(ResponseTab.Pretty)
            },
            {
                minified = true
                selectedTab = tabs.indexOf(ResponseTab.Pretty)
            },
            {
                // The clipboard write runs in a coroutine, while the toast flag is set at once
                // without waiting for it.
                scope.launch { clipboard.setClipEntry(ClipEntry(StringSelection(displayText))) }
                copyToast = true
            },
            {
                if (response != null) {
                    saveResponse(response)
                }
            }
        )
        Spacer(Modifier.height(8.dp))
        TabStrip(selectedTab, tabLabels, colors) { selectedTab = it }
        Spacer(Modifier.height(2.dp))
        // Preview also needs a non-null previewSource. Without one, the Preview tab falls through
        // to the text branch and keeps the search bar.
        val showPreview = tab == ResponseTab.Preview &&
            response != null && isPreviewable(response) && response.previewSource != null
        if (!showPreview) {
            // Previous and next wrap around. With 3 matches, previous from 0 gives (0 - 1 + 3) % 3
            // = 2, and next from 2 gives 0.
            ResponseSearchBar(
                searchQuery,
                currentMatch,
                matches.size,
                colors,
                strings,
                { searchQuery = it },
                { matchIndex = (currentMatch - 1 + matches.size) % matches.size },
                { matchIndex = (currentMatch + 1) % matches.size }
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colors.codeBackground)
                .border(1.dp, colors.border)
                .padding(14.dp)
        ) {
            if (showPreview) {
                ResponsePreview(response.previewSource, colors, Modifier.fillMaxSize())
            } else if (tab == ResponseTab.Tree && response != null && state.error == null) {
                JsonTreeView(response.body, colors, Modifier.fillMaxSize())
            } else {
                Box(modifier = Modifier.fillMaxSize()) {
                    SelectionContainer {
                        // The end and bottom padding leave room for the scrollbars drawn over this
                        // box below.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(end = 10.dp, bottom = 10.dp)
                                .horizontalScroll(horizontalScroll)
                                .verticalScroll(verticalScroll)
                        ) {
                            // Search highlights are layered on the syntax-highlighted text. The
                            // layout captured here feeds the scroll-to-match effect.
                            Text(
                                text = highlightMatches(highlighted, matches, currentMatch),
                                color = colors.textPrimary,
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.bodyMedium,
                                onTextLayout = { textLayout = it }
                            )
                        }
                    }
                    HorizontalScrollbar(
                        adapter = rememberScrollbarAdapter(horizontalScroll),
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .padding(end = 10.dp)
                    )
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(verticalScroll),
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .padding(bottom = 10.dp)
                    )
                }
            }
        }
        // The footer receives the inverse of compact.
        ResponseFooter(state.stats, colors, onToggleCompact, !compact)
    }
}

/**
 * Returns a scroll offset that keeps the span [selectionStart, selectionEnd] visible,
 * leaving [scrollMargin] pixels of margin, clamped to 0..[maxOffset].
 */
fun scrollOffsetToShow(
    currentOffset: Int,
    viewportSize: Int,
    selectionStart: Float,
    selectionEnd: Float,
    maxOffset: Int,
    scrollMargin: Int = 12
): Int {
    // A viewport of zero or less has no usable window, so only the current offset is clamped.
    if (viewportSize <= 0) return currentOffset.coerceIn(0, maxOffset)
    val windowStart = currentOffset + scrollMargin
    val windowEnd = currentOffset + viewportSize - scrollMargin
    // Worked example: offset 100, size 400, margin 12 gives a comfortable window of 112..488. A
    // span starting at 50 scrolls to 38. A span ending at 600 scrolls to 600 - 400 + 12 = 212. A
    // span inside the window keeps 100. The result is then clamped to 0..maxOffset.
    val targetOffset = when {
        // The start check comes first, so a span taller than the window scrolls to show its start
        // rather than its end.
        selectionStart < windowStart -> selectionStart.roundToInt() - scrollMargin
        selectionEnd > windowEnd -> selectionEnd.roundToInt() - viewportSize + scrollMargin
        else -> currentOffset
    }
    // Clamping keeps targets near the top or bottom valid. For example, a start at 5 gives -7 and
    // becomes 0.
    return targetOffset.coerceIn(0, maxOffset)
}
