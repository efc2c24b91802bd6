/*
 * Draws one grid cell for a scanned media item as a card styled by whether its URI is in a
 * passed-in selection set held in MutableState. Clicks go to a SelectionToggle built from the
 * current state, and FileCardContent draws the card body.
 */
package com.prinefen.ezledger.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.prinefen.ezledger.domain.model.ScannedMedia
import com.prinefen.ezledger.ui.theme.brown

internal class MediaItemContent(
    private val items: List<ScannedMedia>,
    private val selectedDelegate: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val media = items[index]
        // Reading selectedDelegate.value during composition makes this cell recompose when the
        // selection set is replaced.
        val selected = selectedDelegate.value.contains(media.uri)
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(selectedDelegate, selected, media) {
                        SelectionToggle(selected, media, selectedDelegate)
                    }
                ),
            shape = RoundedCornerShape(13.dp),
            colors = CardDefaults.cardColors(if (selected) Color(0xFFFFF0E1) else Color.White),
            border = BorderStroke(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) brown else Color(0xFFE2D8CF)
            )
        ) {
            FileCardContent(media, selected)(this)
        }
    }
}
