/*
 * Shows a picker for choosing which media items to link to a receipt, then saves that choice. The
 * composable keeps two pieces of local state: the chosen ids and a saving flag. It filters the
 * candidates and sorts them against the receipt date, then lays them out in a snapping horizontal
 * row whose card width follows previewCount. Each card's check box adds or removes its id. The
 * Done button sends a snapshot of the ids to the repository on a main-thread coroutine, shows a
 * toast with the result and calls onSaved only when the save succeeds.
 */
package com.prinefen.ezledger.ui.screens.receipts

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.ui.theme.forest
import com.prinefen.ezledger.util.formatDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun SelectObjectPickerContent(
    uiState: SelectObjectUiState,
    receiptDate: String,
    receiptId: Long,
    previewCount: Int,
    onPreviewCountChange: (Int) -> Unit,
    onSaved: () -> Unit,
    receiptSourcePreview: @Composable (Modifier) -> Unit,
    repository: EzLedgerRepository,
    bottomInset: Dp
) {
    val context = LocalContext.current
    // The scope runs on the main dispatcher, so the state writes and Toast calls after the
    // suspending save happen on the UI thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val listState = rememberLazyListState()
    // This is keyed on nothing, so later changes to uiState.selectedObjects do not reset the
    // user's edits while this composable stays in the composition.
    var selected by remember { mutableStateOf(uiState.selectedObjects) }
    var saving by remember { mutableStateOf(false) }
    // The date is parsed again only when receiptDate changes, not on every recomposition.
    val targetDateMillis = remember(receiptDate) {
        parseDateMillis(receiptDate)
    }
    // Only items that pass isSelectableForManualAssociation are shown. They are ordered by
    // associationTimeComparator using the parsed receipt time and each item's sourceCreatedAt. The
    // result is recomputed only when the candidate list or the target time changes.
    val manualCandidates = remember(uiState.manualCandidates, targetDateMillis) {
        uiState.manualCandidates
            .filter { it.isSelectableForManualAssociation }
            .sortedWith(
                associationTimeComparator(
                    targetTime = targetDateMillis,
                    timeOf = { it.sourceCreatedAt }
                )
            )
    }
    // A non-null message adds the banner below and shrinks both the source preview (142dp to
    // 118dp) and the row (202dp to 178dp). Together that frees 48dp for the banner.
    val equipmentBusyMessage = associationEquipmentBusyMessage()

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 5.dp)
    ) {
        val gap = 5.dp
        // Clamping to at least 1 keeps the width division below away from zero and the gap count
        // from going negative.
        val visibleColumns = previewCount.coerceAtLeast(1)
        // maxWidth is measured inside the 5dp side padding. For example, 360dp with 3 columns
        // gives (360 - 2*5) / 3 ≈ 116.7dp per card. With 5 columns it gives (360 - 20) / 5 = 68dp,
        // which is raised to 96dp, so fewer cards fit and the row scrolls.
        val itemWidth = remember(maxWidth, visibleColumns) {
            ((maxWidth - (gap * (visibleColumns - 1))) / visibleColumns).coerceAtLeast(96.dp)
        }
        // Snapping makes a fling settle on an item boundary instead of stopping partway through a
        // card.
        val snapBehavior = rememberSnapFlingBehavior(lazyListState = listState)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 5.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            receiptSourcePreview(
                Modifier
                    .fillMaxWidth()
                    .height(equipmentBusyMessage?.let { 118.dp } ?: 142.dp)
            )

            if (equipmentBusyMessage != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = forest.copy(alpha = 0.10f),
                    contentColor = forest
                ) {
                    Text(
                        text = equipmentBusyMessage,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // This pill shows the clamped column count, so it reads 1 even when previewCount is
            // zero or negative.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 20.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface,
                contentColor = forest,
                shadowElevation = 3.dp
            ) {
                Text(
                    text = "$visibleColumns",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    maxLines = 1
                )
            }

            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(equipmentBusyMessage?.let { 178.dp } ?: 202.dp)
                    .selectCenteredPreviewScroll(previewCount.coerceAtLeast(1)),
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
                flingBehavior = snapBehavior
            ) {
                // Keys follow the item id, so check state and scroll position stay with each item
                // when the sorted list changes. Ids must be unique here, because LazyRow rejects
                // duplicate keys.
                items(manualCandidates, key = { "manual-${it.id}" }) { media ->
                    val checked = media.id in selected
                    Card(
                        modifier = Modifier.size(width = itemWidth, height = 126.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.elevatedCardColors(containerColor = Color.White),
                        border = BorderStroke(
                            1.dp,
                            if (checked) forest else forest.copy(alpha = 0.22f)
                        )
                    ) {
                        Column {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(82.dp)
                                    .background(cream),
                                contentAlignment = Alignment.Center
                            ) {
                                AssociationPreview(media = media, modifier = Modifier.fillMaxSize())
                                AssociationCheckBox(
                                    checked = checked,
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(1.dp),
                                    onClick = {
                                        selected = if (checked) {
                                            // Assigning a new collection, rather than changing one
                                            // in place, is what makes the state change trigger
                                            // recomposition. The checked guard means an id is only
                                            // added when it is absent.
                                            selected - media.id
                                        } else {
                                            selected + media.id
                                        }
                                    }
                                )
                            }
                            Column(
                                modifier = Modifier.padding(horizontal = 5.dp, vertical = 5.dp)
                            ) {
                                Text(
                                    text = media.displayName,
                                    maxLines = 1,
                                    fontSize = 8.sp,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    color = darkBrown
                                )
                                Text(
                                    text = "${media.kind.displayName} · ${formatDate(media.sourceCreatedAt)}",
                                    maxLines = 1,
                                    fontSize = 7.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    color = Color.Gray
                                )
                            }
                        }
                    }
                }
            }

            // The weighted spacer takes whatever height is left, keeping the preview, banner,
            // badge and row packed at the top.
            Spacer(modifier = Modifier.weight(1f))
        }

        // The button floats over the bottom-end corner of the box rather than taking part in the
        // column layout.
        ExtendedFloatingActionButton(
            onClick = {
                if (saving) return@ExtendedFloatingActionButton
                saving = true
                val selectionSnapshot = selected
                scope.launch {
                    // Null when saving failed and the failure has already been reported.
                    val savedCount = try {
                        // Whatever the call returns becomes savedCount, which is formatted as the
                        // count in the success toast.
                        repository.replaceSelectedObjects(receiptId, selectionSnapshot)
                    } catch (exception: CancellationException) {
                        // The saving flag is cleared before the exception is rethrown, so
                        // cancellation still propagates to the coroutine machinery without leaving
                        // the button blocked.
                        saving = false
                        throw exception
                    } catch (exception: Exception) {
                        // Any other failure re-enables the button, is logged with the receipt id
                        // and is reported with a long toast. The expression then yields null, so
                        // the success branch is skipped.
                        saving = false
                        Log.e("EzLedgerAssociation", "Manual association save failed for receipt=$receiptId", exception)
                        Toast.makeText(
                            context,
                            I18n.t("association.save_failed"),
                            Toast.LENGTH_LONG
                        ).show()
                        null
                    }
                    if (savedCount != null) {
                        // The flag is reset before onSaved runs, so the button is usable again if
                        // the screen stays visible.
                        saving = false
                        Toast.makeText(
                            context,
                            I18n.t("association.saved_count", "count" to savedCount),
                            Toast.LENGTH_SHORT
                        ).show()
                        // Leaving or refreshing the screen is left to the caller, and it happens
                        // only after a successful save.
                        onSaved()
                    }
                }
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 6.dp, bottom = floatingActionBottomInset(bottomInset, fallbackInset = 10.dp)),
            containerColor = forest,
            contentColor = Color.White
        ) {
            // The label is looked up through I18n rather than hard-coded.
            Text(I18n.t("action.done"))
        }
    }
}
