/*
 * Renders short centered labels for controls and tiles. CenteredTileLabel wraps
 * CenteredControlText in a full-width centering box and forces wrapping and full width.
 * CenteredControlText resolves color and font size before drawing one ellipsized Text.
 */
package com.prinefen.ezledger.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * softWrap defaults from maxLines, so the default of 1 line gives false and long text is cut with
 * an ellipsis instead of wrapping.
 */
@Composable
fun CenteredControlText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = 12.sp,
    minFontSize: TextUnit = 8.sp,
    fontWeight: FontWeight? = null,
    maxLines: Int = 1,
    softWrap: Boolean = maxLines > 1,
    fillWidth: Boolean = false
) {
    // Unspecified resolves to LocalContentColor, so the text takes the surrounding content color.
    val effectiveColor = if (color == Color.Unspecified) LocalContentColor.current else color
    // Never render below the given minimum font size.
    val stableFontSize = if (fontSize.value < minFontSize.value) minFontSize else fontSize
    // For example, fontSize 6.sp with minFontSize 8.sp draws at 8.sp, while 12.sp stays 12.sp.
    Text(
        text = text,
        modifier = if (fillWidth) modifier.fillMaxWidth() else modifier,
        color = effectiveColor,
        fontSize = stableFontSize,
        fontWeight = fontWeight,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        softWrap = softWrap,
        maxLines = maxLines
    )
}

@Composable
fun CenteredTileLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = 10.sp,
    minFontSize: TextUnit = 7.5.sp,
    fontWeight: FontWeight? = FontWeight.Bold,
    maxLines: Int = 2
) {
    // The 24dp minimum height and center alignment keep one-line and two-line labels vertically
    // centered.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        // Full width lets TextAlign.Center center each wrapped line across the tile.
        CenteredControlText(
            text = text,
            color = color,
            fontSize = fontSize,
            minFontSize = minFontSize,
            fontWeight = fontWeight,
            maxLines = maxLines,
            softWrap = true,
            fillWidth = true
        )
    }
}
