/*
 * Submits the selected import-queue ids for receipt candidate generation and reports how many were
 * submitted and skipped. It then clears the selection and reloads the list.
 */
package com.prinefen.ezledger.ui.screens.imports

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.paging.compose.LazyPagingItems
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateReceiptsForQueue(
    ids: Set<Long>,
    context: Context,
    pagingItems: LazyPagingItems<ImportItemRow>,
    repository: EzLedgerRepository,
    selectedImportQueueIds: MutableState<Set<Long>>,
) {
    val queued = withContext(Dispatchers.IO) {
        repository.generateReceiptCandidatesFromImportQueue(ids)
    }
    // Skipped is the gap between the ids requested and the ids queued, floored at zero. For
    // example, 5 ids with 3 queued gives 2 skipped and the partial message.
    val skipped = (ids.size - queued).coerceAtLeast(0)
    Toast.makeText(
        context,
        if (skipped == 0) {
            I18n.t("import.generate_receipt_submitted", "count" to queued)
        } else {
            I18n.t("import.generate_receipt_partial", "count" to queued, "skipped" to skipped)
        },
        Toast.LENGTH_LONG,
    ).show()
    selectedImportQueueIds.value = emptySet()
    pagingItems.refresh()
}
