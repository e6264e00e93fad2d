/*
 * Holds the viewer's default palette for code, borders, text, the accent and syntax spans. It also
 * holds the grey that statusColorFor gives codes outside 200–599.
 */
package com.dalberia.devcalls.desktop.components.theme

import androidx.compose.ui.graphics.Color

data class AppColors(
    val codeBackground: Color = Color(0xFFF6F8FA),
    val border: Color = Color(0xFFD0D7DE),
    val textPrimary: Color = Color(0xFF1F2328),
    val accent: Color = Color(0xFF0969DA),
    val syntaxKey: Color = Color(0xFF8250DF),
    val syntaxString: Color = Color(0xFF116329),
    val syntaxNumber: Color = Color(0xFF953800)
)

val NeutralStatusColor = Color(0xFF6E7781)
