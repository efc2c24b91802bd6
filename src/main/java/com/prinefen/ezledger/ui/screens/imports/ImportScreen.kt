package com.prinefen.ezledger.ui.screens.imports

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.collectAsLazyPagingItems
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.components.AppFilePickerDialog
import com.prinefen.ezledger.ui.components.FilePreviewDialog
import com.prinefen.ezledger.ui.components.FileThumbnail
import com.prinefen.ezledger.util.formatFileSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** Tabs named by what a file is for (not by its format): importing there makes the file that type. */
internal val SemanticMaterialTabs = setOf(
    ImportTab.RECEIPT, ImportTab.BILL, ImportTab.ORDER, ImportTab.QUOTE, ImportTab.SCREENSHOT, ImportTab.WATERMARK,
)

/** Imported files per tab: preview, keep or hide duplicates, force a type, edit amount and seller, import more. */
@Composable
fun ImportScreen(
    repository: EzLedgerRepository,
    initialTab: ImportTab = ImportTab.IMPORT_QUEUE,
    onOpenReceipt: (Long) -> Unit = {},
    onOpenMaterial: (Long) -> Unit = {},
    openPicker: Boolean = false,
) {
    val context = LocalContext.current
    // The actions end in toasts, so they resume on the main thread after their IO work.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val selectedTabState = remember(initialTab) { mutableStateOf(initialTab) }
    val selectedTab = selectedTabState.value
    val pagingItems = remember(selectedTab) { repository.importItems(selectedTab) }.collectAsLazyPagingItems()
    val duplicateStateOverrides = remember { mutableStateMapOf<Long, DuplicateState>() }
    val resolvingDuplicateIds = remember { mutableStateOf(emptySet<Long>()) }
    val selectedImportQueueIds = remember(selectedTab) { mutableStateOf(emptySet<Long>()) }
    val previewMedia = remember { mutableStateOf<MediaFileEntity?>(null) }
    val changingFileType = remember { mutableStateOf(false) }
    val editingRow = remember { mutableStateOf<ImportItemRow?>(null) }
    val pickerOpen = remember { mutableStateOf(openPicker) }
    val listState = rememberLazyListState()
    val externalPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        uris.forEach { uri -> runCatching { context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
        if (uris.isNotEmpty()) scope.launch { importExternalFiles(repository, uris, selectedTab, context, pagingItems) }
    }
    LaunchedEffect(listState, pagingItems) {
        // The rows on screen get their pending work first and their missing sources checked.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? Long } }
            .distinctUntilChanged()
            .collectLatest { ids -> delay(500); if (ids.isNotEmpty()) boostVisibleAndReconcile(repository, ids) }
    }
    Column(Modifier.fillMaxSize()) {
        ScrollableTabRow(selectedTabIndex = selectedTab.ordinal, edgePadding = 0.dp) {
            ImportTab.entries.forEach { tab ->
                Tab(selected = tab == selectedTab, onClick = { selectedTabState.value = tab }, text = { Text(tab.label) })
            }
        }
        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                scope.launch { recordImportClick(context, selectedTab) }
                pickerOpen.value = true
            }) { Text(I18n.t("import.from_phone")) }
            OutlinedButton(onClick = { externalPicker.launch(arrayOf("*/*")) }) { Text(I18n.t("import.from_other_apps")) }
            if (selectedTab == ImportTab.IMPORT_QUEUE && selectedImportQueueIds.value.isNotEmpty()) {
                OutlinedButton(onClick = {
                    val ids = selectedImportQueueIds.value
                    scope.launch { generateReceiptsForQueue(ids, context, pagingItems, repository, selectedImportQueueIds) }
                }) { Text(I18n.t("import.generate_receipts")) }
            }
        }
        LazyColumn(Modifier.fillMaxSize(), listState) {
            items(pagingItems.itemCount, key = { index -> pagingItems.peek(index)?.media?.id ?: -index - 1L }) { index ->
                val row = pagingItems[index] ?: return@items
                val overrideState = duplicateStateOverrides[row.media.id]
                LaunchedEffect(row, overrideState) {
                    clearStaleDuplicateOverride(overrideState, row, duplicateStateOverrides, resolvingDuplicateIds)
                }
                // A duplicate the user hid leaves the list at once, before the stored state catches up.
                if (overrideState == DuplicateState.DISCARDED) return@items
                ImportRow(
                    row = row,
                    duplicateState = overrideState ?: row.duplicateState,
                    selectable = selectedTab == ImportTab.IMPORT_QUEUE,
                    selected = row.media.id in selectedImportQueueIds.value,
                    onSelect = { checked ->
                        selectedImportQueueIds.value = if (checked) selectedImportQueueIds.value + row.media.id else selectedImportQueueIds.value - row.media.id
                    },
                    onPreview = { previewMedia.value = row.media },
                    onEdit = { editingRow.value = row },
                    onResolveDuplicate = { keepOnlyThis ->
                        duplicateStateOverrides[row.media.id] = if (keepOnlyThis) DuplicateState.KEEP else DuplicateState.DISCARDED
                        resolvingDuplicateIds.value = resolvingDuplicateIds.value + row.media.id
                        scope.launch {
                            resolveDuplicateAndNotify(repository, context, selectedTab, pagingItems, duplicateStateOverrides, resolvingDuplicateIds, row, row.media.id, keepOnlyThis)
                        }
                    },
                )
            }
        }
    }
    if (pickerOpen.value) {
        AppFilePickerDialog(repository, selectedTab, onDismiss = { pickerOpen.value = false }) { uris ->
            pickerOpen.value = false
            scope.launch { confirmImport(selectedTab, repository, uris, context, pagingItems) }
        }
    }
    previewMedia.value?.let { media ->
        FilePreviewDialog(media, onDismiss = { previewMedia.value = null }) {
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                MaterialType.entries.forEach { type ->
                    TextButton(enabled = !changingFileType.value, onClick = {
                        changingFileType.value = true
                        scope.launch { changeFileType(false, {}, pagingItems, context, media, repository, type, previewMedia, changingFileType) }
                    }) { Text(type.label) }
                }
            }
            Button(onClick = {
                previewMedia.value = null
                scope.launch { openReceiptOrMaterial(onOpenReceipt, onOpenMaterial, media.id, repository) }
            }) { Text(I18n.t("import.card_details_hint")) }
        }
    }
    editingRow.value?.let { row ->
        AmountSellerDialog(row, onDismiss = { editingRow.value = null }) { amountMinor, seller ->
            editingRow.value = null
            scope.launch {
                val receiptId = row.receiptId
                if (receiptId != null && amountMinor != null) {
                    updateReceiptCardOnRow(repository, receiptId, row.receiptDate ?: row.media.sourceCreatedAt, amountMinor)
                    pagingItems.refresh()
                } else {
                    saveMaterialEditAndRefresh(pagingItems, repository, row.media.id, amountMinor, seller)
                }
            }
        }
    }
}

@Composable
private fun ImportRow(
    row: ImportItemRow,
    duplicateState: DuplicateState?,
    selectable: Boolean,
    selected: Boolean,
    onSelect: (Boolean) -> Unit,
    onPreview: () -> Unit,
    onEdit: () -> Unit,
    onResolveDuplicate: (keepOnlyThis: Boolean) -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp).clickable(onClick = onPreview)) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (selectable) Checkbox(selected, onSelect)
            FileThumbnail(row.media.uri, row.media.displayName, row.media.kind, Modifier.size(56.dp))
            Column(Modifier.padding(start = 8.dp).weight(1f)) {
                Text(row.media.displayName, maxLines = 2)
                val amount = row.amountMinor?.let { "%.2f %s".format(it / 100.0, row.currency.orEmpty()) }
                Text(listOfNotNull(row.vendor?.takeIf { it.isNotBlank() }, amount, formatFileSize(row.media.sizeBytes)).joinToString(" · "), fontSize = 12.sp)
                if (duplicateState == DuplicateState.PENDING_REVIEW) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { onResolveDuplicate(true) }) { Text(I18n.t("duplicate.keep_only_this")) }
                        TextButton(onClick = { onResolveDuplicate(false) }) { Text(I18n.t("duplicate.hide")) }
                    }
                }
            }
            TextButton(onClick = onEdit) { Text(I18n.t("import.edit_amount_seller")) }
        }
    }
}

@Composable
private fun AmountSellerDialog(row: ImportItemRow, onDismiss: () -> Unit, onSave: (amountMinor: Long?, seller: String?) -> Unit) {
    val amount = remember(row) { mutableStateOf(row.amountMinor?.let { "%.2f".format(it / 100.0) }.orEmpty()) }
    val seller = remember(row) { mutableStateOf(row.vendor.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(row.media.displayName) },
        text = {
            Column {
                OutlinedTextField(amount.value, { amount.value = it }, label = { Text(I18n.t("import.amount")) }, singleLine = true)
                OutlinedTextField(seller.value, { seller.value = it }, label = { Text(I18n.t("import.seller")) }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = {
                val minor = amount.value.trim().toBigDecimalOrNull()?.movePointRight(2)?.toLong()
                onSave(minor, seller.value.trim().ifBlank { null })
            }) { Text(I18n.t("language.save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(I18n.t("common.cancel")) } },
    )
}
