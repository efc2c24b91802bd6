/*
 * Draws one suggested-association card. The media preview fills the card. A checkbox in the
 * top-end corner adds or removes the media's id in the shared selection set. A translucent strip
 * along the bottom shows a localized label and the row's association score.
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
import com.prinefen.ezledger.data.local.AssociationMediaRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.ui.theme.brown

@Composable
internal fun ColumnScope.AssociationCardContent(
    media: MediaFileEntity,
    checked: Boolean,
    selected: MutableState<Set<Long>>,
    row: AssociationMediaRow,
) {
    Box(Modifier.fillMaxSize()) {
        AssociationPreview(media, Modifier.fillMaxSize())
        // Keying on checked rebuilds the action whenever the box flips. Otherwise it would keep
        // the old checked value and toggle the wrong way.
        val toggleSelection = remember(selected, checked, media) {
            ToggleSelectionAction(checked, media, selected)
        }
        AssociationCheckBox(
            checked = checked,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(1.dp),
            onClick = toggleSelection
        )
        // The label and score are joined by a middle dot, so a score of 87 reads as the label then
        // "· 87". The 88% white backing keeps the 9sp text readable over the preview.
        Text(
            "${I18n.t("association.high_suggested")} · ${row.associationScore}",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.White.copy(alpha = .88f))
                .padding(3.dp),
            color = brown,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
