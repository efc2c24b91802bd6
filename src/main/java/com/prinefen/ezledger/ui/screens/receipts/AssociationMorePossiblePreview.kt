/*
 * Draws one selectable media thumbnail labelled with the "association.more_possible" caption. It
 * stacks a full-size preview, a checkbox in the top-right corner and a caption band along the
 * bottom. Tapping the checkbox runs ToggleSelectionOnClick, which adds this media's id to the
 * shared selected set or removes it. Whether it adds or removes depends on the checked argument,
 * not on the set's contents.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

@Composable
internal fun ColumnScope.AssociationMorePossiblePreview(
    media: MediaFileEntity,
    checked: Boolean,
    selected: MutableState<Set<Long>>
) {
    // Children are drawn in order, so the checkbox and the caption are painted over the preview.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AssociationPreview(media = media, modifier = Modifier.fillMaxSize())
        AssociationCheckBox(
            checked = checked,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(1.dp),
            onClick = remember(selected, checked, media) {
                // Keying remember on checked builds a new handler each time checked flips; a
                // cached one would keep its old checked value and repeat the same add or remove.
                ToggleSelectionOnClick(checked, media, selected)
            }
        )
        // The 0.88 alpha white band keeps the small gray caption readable over whatever image is
        // underneath.
        Text(
            text = I18n.t("association.more_possible"),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.88f))
                .padding(3.dp),
            color = Color.Gray,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
