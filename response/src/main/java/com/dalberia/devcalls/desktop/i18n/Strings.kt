/*
 * Collects the viewer's English labels as defaults that can be overridden.
 */
package com.dalberia.devcalls.desktop.i18n

import androidx.compose.runtime.staticCompositionLocalOf

data class Strings(
    val pretty: String = "Pretty",
    val raw: String = "Raw",
    val preview: String = "Preview",
    val tree: String = "Tree",
    val headers: String = "Headers",
    val minify: String = "Minify",
    val copy: String = "Copy",
    val copied: String = "Copied",
    val save: String = "Save",
    val loading: String = "Loading…",
    val noResponse: String = "No response",
    val notJson: String = "The body is not JSON",
    val search: String = "Search",
    val previous: String = "Previous",
    val next: String = "Next",
    val compact: String = "Compact",
    val expand: String = "Expand"
)

/**
 * A static local whose default is Strings(), so LocalStrings.current returns these labels when no
 * provider is set. Providing a new value recomposes the whole subtree.
 */
val LocalStrings = staticCompositionLocalOf { Strings() }
