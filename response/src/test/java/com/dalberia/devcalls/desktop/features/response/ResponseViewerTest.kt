/*
 * Drives ResponseViewer through a Compose test rule and checks the plain helpers directly. show
 * sets the content once, and later steps assign the state property, which is Compose state, so the
 * viewer recomposes with the new data. fetchServed runs a local HTTP server so that fetch is
 * tested end to end. Span checks read the AnnotatedString of the text node that was found.
 */
package com.dalberia.devcalls.desktop.features.response

import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.dalberia.devcalls.desktop.components.theme.AppColors
import com.dalberia.devcalls.desktop.components.theme.NeutralStatusColor
import com.dalberia.devcalls.desktop.fetch
import com.dalberia.devcalls.desktop.i18n.Strings
import com.dalberia.devcalls.presentation.request.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.jetbrains.skia.Surface
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class ResponseViewerTest {
    @get:Rule val rule = createComposeRule()
    private var state by mutableStateOf(RequestUiState())

    private fun data(body: String, type: String) = ResponseData(200, mapOf("content-type" to type), body.toByteArray(), null)
    private fun response(body: String, type: String = "application/json") =
        RequestUiState(response = data(body, type), stats = RequestStats(12, body.length))

    private fun show(shown: RequestUiState) {
        state = shown
        rule.setContent {
            var compact by remember { mutableStateOf(false) }
            ResponseViewer(state, AppColors(), compact, { compact = !compact }, Modifier)
        }
    }

    /**
     * Takes the first node, since a label such as Pretty is both a tab and a header button.
     */
    private fun click(label: String) = rule.onAllNodesWithText(label)[0].performClick()
    private fun seen(text: String) = rule.onNodeWithText(text).assertExists()
    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()
    private fun shown(part: String) =
        rule.onNodeWithText(part, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0]

    private fun fetchServed(type: String, body: ByteArray): RequestUiState {
        // Port 0 lets the system choose a free port, and the server stops once fetch returns.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            it.responseHeaders.add("Content-Type", type)
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        server.start()
        return fetch("http://127.0.0.1:${server.address.port}/").also { server.stop(0) }
    }

    @Test
    fun loadShowsLoadingThenResponseOrFailure() {
        show(RequestUiState(isLoading = true))
        seen("Loading…")
        state = fetchServed("application/json", "[7]".toByteArray())
        seen("200 · application/json")
        assertEquals(3, state.stats!!.sizeBytes)
        // Nothing is expected to listen on port 1, so fetch returns an error state whose text must
        // be shown.
        state = fetch("http://127.0.0.1:1/")
        seen(state.error!!)
    }

    @Test
    fun prettyColoursJsonAndMinifySwitches() {
        show(response("""{"a":1}"""))
        val pretty = shown("{\n    \"a\": 1\n}")
        // In the pretty text the key's opening quote is at index 6, after the brace, the newline
        // and four spaces.
        assertEquals(AppColors().syntaxKey, pretty.spanStyles.first { it.start == 6 }.item.color)
        click("Minify")
        seen("""{"a":1}""")
        click("Raw")
        click("Pretty")
        seen(pretty.text)
    }

    @Test
    fun rawPlainHeaderNamesColoured() {
        show(response("""{ "a" : 1 }"""))
        click("Raw")
        // The Raw tab is expected to carry no spans, and in Headers only the header name is
        // coloured.
        assertEquals(emptyList<Any>(), shown("""{ "a" : 1 }""").spanStyles)
        click("Headers")
        assertEquals(AppColors().syntaxKey, shown("content-type: application/json").spanStyles.single().item.color)
    }

    @Test
    fun treeFoldsOrTellsNotJson() {
        show(response("""{"a":[1]}"""))
        click("Tree")
        // Clicking the open marker folds a and hides its child, and the label then shows the
        // closed marker.
        click("▾ a")
        gone("[0]: 1")
        click("▸ a")
        seen("[0]: 1")
        state = response("plain", "text/plain")
        seen("The body is not JSON")
    }

    @Test
    fun previewSelectsItselfOrFallsBackToText() {
        // Serves a 3×3 PNG encoded by Skia, so the image decodes and is found by its Preview
        // description.
        show(fetchServed("image/png", Surface.makeRasterN32Premul(3, 3).makeImageSnapshot().encodeToData()!!.bytes))
        rule.onNodeWithContentDescription("Preview").assertExists()
        // The content type is the same but the bytes don't decode, so there is no preview and the
        // body text is expected.
        state = response("not a png", "image/png")
        seen("not a png")
    }

    @Test
    fun searchCountsWrapsAndDisables() {
        show(response("Abc abc ABC", "text/plain"))
        rule.onNodeWithText("Search").performTextInput("abc")
        // Previous from the first match is expected to wrap to the last one. Next then wraps to
        // the first, whose span turns orange.
        click("Previous")
        seen("3/3")
        click("Next")
        seen("1/3")
        assertEquals(Color(0xFFFFA94D), shown("Abc abc").spanStyles.first { it.start == 0 }.item.background)
        // The field holds abc, so typing z makes abcz, which has no match.
        rule.onNodeWithText("abc").performTextInput("z")
        seen("0/0")
        rule.onNodeWithText("Next").assertIsNotEnabled()
    }

    @Test
    fun copyNoticeLastsUntilTextChanges() {
        show(response("""{"a":1}"""))
        click("Copy")
        seen("Copied")
        click("Raw")
        gone("Copied")
    }

    @Test
    fun compactHidesSummaryAndPreviewFooterShowsStats() {
        show(response("""{"a":1}"""))
        // The 12 and the 7 come from response(), which uses 12 ms and the body's length.
        seen("12 ms · 7 B")
        click("Compact")
        gone("Preview")
        gone("200 · application/json")
        click("Expand")
        seen("Preview")
    }

    @Test
    fun scrollOffsetToShowRules() {
        assertEquals(listOf(38, 212, 100, 0, 150), listOf(
            scrollOffsetToShow(100, 400, 50f, 60f, 1000),
            scrollOffsetToShow(100, 400, 590f, 600f, 1000),
            scrollOffsetToShow(100, 400, 200f, 210f, 1000),
            scrollOffsetToShow(100, 400, 5f, 10f, 1000),
            scrollOffsetToShow(900, 0, 5f, 10f, 150)
        ))
    }

    @Test
    fun displayTextAndLanguageRules() {
        val strings = Strings()
        val pretty = ResponseTab.Pretty
        assertEquals("boom", buildDisplayText("boom", data("[1]", "application/json"), pretty, strings, false))
        assertEquals(strings.noResponse, buildDisplayText(null, null, pretty, strings, false))
        // A lone word parses as a JSON primitive, which is rejected, so even the minified text is
        // the raw body.
        assertEquals("word", buildDisplayText(null, data("word", "application/json"), pretty, strings, true))
        assertEquals(SyntaxLanguage.Json, detectLanguage(data("", "Application/JSON; charset=utf-8")))
        assertEquals(SyntaxLanguage.Xml, detectLanguage(data("", "text/html")))
    }

    @Test
    fun emptySearchAndStatusColourRules() {
        assertEquals(emptyList<IntRange>(), findMatches("abc", ""))
        val error = Color.Red
        // Both 404 and 500 take the supplied error colour, and 0 is outside every range.
        assertEquals(listOf(Color(0xFF1A7F37), Color(0xFF9A6700), error, error, NeutralStatusColor),
            listOf(204, 301, 404, 500, 0).map { statusColorFor(it, error) })
    }
}
