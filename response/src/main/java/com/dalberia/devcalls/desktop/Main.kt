/*
 * Fetches the URL given as the first program argument and shows the result in a desktop window, so
 * at least one argument is required. fetch sends one GET with the JDK HTTP client and times it. It
 * packs the status, the headers, the bytes and the timing into a RequestUiState, or it returns an
 * error state on any exception. main starts in a loading state and runs fetch once on the IO
 * dispatcher through LaunchedEffect, then replaces the state when fetch returns. ResponseViewer
 * reads that state and flips the compact flag through its callback.
 */
package com.dalberia.devcalls.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.dalberia.devcalls.desktop.components.theme.AppColors
import com.dalberia.devcalls.desktop.features.response.ResponseViewer
import com.dalberia.devcalls.presentation.request.RequestStats
import com.dalberia.devcalls.presentation.request.RequestUiState
import com.dalberia.devcalls.presentation.request.ResponseData
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/** GETs [url]; returns the state that shows its response or its failure. */
fun fetch(url: String): RequestUiState = try {
    val start = System.nanoTime()
    val response = HttpClient.newHttpClient()
        .send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofByteArray())
    val bytes = response.body()
    // A body that doesn't decode as an image leaves the preview null instead of failing the whole
    // fetch.
    val image = runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
    RequestUiState(
        response = ResponseData(response.statusCode(), response.headers().map().mapValues { it.value.joinToString(", ") }, bytes, image),
        stats = RequestStats((System.nanoTime() - start) / 1_000_000, bytes.size)
    )
} catch (e: Exception) {
    RequestUiState(error = e.message ?: e.toString())
}

fun main(args: Array<String>) = application {
    val state = remember { mutableStateOf(RequestUiState(isLoading = true)) }
    val compact = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { state.value = withContext(Dispatchers.IO) { fetch(args[0]) } }
    Window(::exitApplication, title = args[0]) {
        MaterialTheme {
            ResponseViewer(state.value, AppColors(), compact.value, { compact.value = !compact.value }, Modifier.fillMaxSize())
        }
    }
}
