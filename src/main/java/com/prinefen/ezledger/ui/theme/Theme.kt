/*
 * Declares the brand colors and wraps them in one light Material 3 color scheme, which
 * EzLedgerTheme supplies to all content composed inside it.
 */
package com.prinefen.ezledger.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These colors are public, so screens can use them directly as well as through the scheme's roles.
 */
val Brown = Color(0xFF7A431B)
val DarkBrown = Color(0xFF5D351B)
val Tan = Color(0xFFB77B45)
val Cream = Color(0xFFFFF7EE)
val PaleCream = Color(0xFFFFFBF7)
val Line = Color(0xFFE9DED3)
val Green = Color(0xFF4F8D5A)
val Orange = Color(0xFFF1A33A)

/**
 * Any color role not named here keeps the lightColorScheme default value.
 */
private val Scheme = lightColorScheme(
    primary = Brown,
    onPrimary = Color.White,
    secondary = Tan,
    background = Color.White,
    surface = Color.White,
    onSurface = DarkBrown,
    surfaceVariant = Cream,
    onSurfaceVariant = Color(0xFF746B63),
    outline = Line,
)

@Composable
fun EzLedgerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, content = content)
}
