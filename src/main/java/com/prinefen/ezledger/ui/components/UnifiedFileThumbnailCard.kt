/*
 * Draws a fixed-height card for one stored file, stacked as a title strip, a thumbnail area and a
 * metadata footer. The card's height is the sum of three section heights chosen from the compact
 * flag and from whether footer text is present, so each section is sized explicitly rather than by
 * its content. Taps on the title strip and the footer call onDetails, while taps on the thumbnail
 * call onPreview. Font sizes, paddings and corner radius all switch on compact.
 */
package com.prinefen.ezledger.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.formatFileSize

/**
 * The caller supplies the display strings already formatted, apart from sizeBytes, which is turned
 * into text here through formatFileSize; the two callbacks split the card into preview and details
 * regions.
 */
@Composable
fun UnifiedFileThumbnailCard(
    title: String,
    uri: String,
    displayName: String,
    kind: MediaKind,
    dateText: String,
    sizeBytes: Long,
    modifier: Modifier = Modifier,
    compact: Boolean = true,
    footerText: String = "",
    badgeText: String = "",
    onPreview: () -> Unit,
    onDetails: () -> Unit
) {
    // Header and thumbnail heights depend only on compact, unlike the footer height below.
    val headerHeight = if (compact) 27.dp else 34.dp
    val thumbnailHeight = if (compact) 92.dp else 150.dp
    // The metadata area grows when an extra footer line is shown.
    val footerHeight = if (compact) {
        if (footerText.isBlank()) 78.dp else 94.dp
    } else {
        if (footerText.isBlank()) 98.dp else 116.dp
    }

    // Fixed card height, traced: compact without footer is 27 + 92 + 78 = 197dp, compact with
    // footer 27 + 92 + 94 = 213dp, full size without footer 34 + 150 + 98 = 282dp and with footer
    // 34 + 150 + 116 = 300dp.
    Card(
        modifier = modifier.height(headerHeight + thumbnailHeight + footerHeight),
        shape = RoundedCornerShape(if (compact) 10.dp else 16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE9DED3))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // clickable comes before padding in the chain, so the padded edges of the strip also
            // respond to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(headerHeight)
                    .clickable(onClick = onDetails)
                    .padding(horizontal = if (compact) 6.dp else 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the title take the whole row width and end in an ellipsis when
                // too long.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    fontSize = if (compact) 10.sp else 15.sp,
                    fontWeight = FontWeight.Black,
                    color = darkBrown,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(thumbnailHeight)
                    .background(cream)
                    .clickable(onClick = onPreview),
                contentAlignment = Alignment.Center
            ) {
                // The thumbnail is drawn first inside the Box, so the badge declared after it is
                // painted on top.
                FileThumbnail(
                    uri,
                    displayName,
                    kind,
                    Modifier.fillMaxSize()
                )
                // isNotBlank means a whitespace-only badge string shows no badge at all.
                if (badgeText.isNotBlank()) {
                    // A 999dp corner radius exceeds half the badge height, so the corners fully
                    // round into a pill shape pinned to the top-right corner.
                    Surface(
                        color = Color(0xFF6F3940),
                        shape = RoundedCornerShape(999.dp),
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(if (compact) 3.dp else 5.dp)
                    ) {
                        Text(
                            badgeText,
                            color = Color.White,
                            fontSize = if (compact) 6.sp else 8.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
                        )
                    }
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(footerHeight)
                    .clickable(onClick = onDetails)
                    .padding(horizontal = if (compact) 6.dp else 10.dp, vertical = if (compact) 4.dp else 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        dateText,
                        modifier = Modifier.weight(1f),
                        fontSize = if (compact) 7.sp else 10.sp,
                        color = Color.Gray,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The size text has no weight, so it is measured at full width first and the
                    // weighted date text gets whatever width remains, truncating with an ellipsis.
                    Text(
                        formatFileSize(sizeBytes),
                        fontSize = if (compact) 7.sp else 10.sp,
                        color = Color.Gray,
                        maxLines = 1
                    )
                }
                Text(
                    displayName,
                    fontSize = if (compact) 8.sp else 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = darkBrown,
                    modifier = Modifier.padding(top = if (compact) 2.dp else 4.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Uses the same isNotBlank test that chose footerHeight, so the reserved space and
                // the extra line appear together; changing one test without the other leaves a gap
                // or clips the footer.
                if (footerText.isNotBlank()) {
                    Text(
                        footerText,
                        fontSize = if (compact) 7.5.sp else 9.5.sp,
                        fontWeight = FontWeight.Black,
                        color = darkBrown,
                        modifier = Modifier.padding(top = 2.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The weighted spacer soaks up the leftover footer height, pushing the hint row to
                // the bottom edge whatever the number of text lines above it.
                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (compact) 18.dp else 24.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // softWrap false with Clip cuts a long translated hint at the row edge instead
                    // of wrapping it or adding an ellipsis, and the fixed lineHeight keeps it
                    // inside the 18dp or 24dp row.
                    Text(
                        I18n.t("import.card_details_hint"),
                        fontSize = if (compact) 8.sp else 11.sp,
                        lineHeight = if (compact) 10.sp else 13.sp,
                        color = brown,
                        softWrap = false,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
