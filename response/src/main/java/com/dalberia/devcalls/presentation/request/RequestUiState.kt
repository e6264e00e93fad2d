/*
 * Carries the view state of one request: a loading flag, a response or an error, and the timing.
 */
package com.dalberia.devcalls.presentation.request

import androidx.compose.ui.graphics.ImageBitmap

data class RequestUiState(
    val isLoading: Boolean = false,
    val response: ResponseData? = null,
    val error: String? = null,
    val stats: RequestStats? = null
)

class ResponseData(val statusCode: Int, val headers: Map<String, String>, val bytes: ByteArray, val previewSource: ImageBitmap?) {
    /**
     * The bytes are decoded as UTF-8 once, when the object is built.
     */
    val body = bytes.decodeToString()
    /**
     * Takes the first header whose name equals Content-Type in any letter case, or an empty string
     * when there is none.
     */
    val contentType = headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value ?: ""
}

data class RequestStats(val durationMs: Long, val sizeBytes: Int)
