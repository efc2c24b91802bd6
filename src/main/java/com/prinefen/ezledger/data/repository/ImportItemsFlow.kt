/*
 * Turns a paged stream of import query rows into display rows, mapping each page as it passes
 * through. The class implements Flow directly, so every collection collects the wrapped flow
 * again. It also normalizes blank, zero and review-timestamp fields along the way.
 */
package com.prinefen.ezledger.data.repository

import androidx.paging.PagingData
import androidx.paging.map
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.MaterialImportRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ImportItemsFlow(
    private val flow: Flow<PagingData<MaterialImportRow>>
) : Flow<PagingData<ImportItemRow>> {
    /**
     * Upstream pages are emitted one mapped page at a time, in the same order.
     */
    override suspend fun collect(collector: FlowCollector<PagingData<ImportItemRow>>) {
        // A positive manualReviewedAt forces userCorrected to true and resolvedBy to "USER". For
        // example, manualReviewedAt 5 with userCorrected false yields true. A blank file name
        // keeps the media's display name. A document date of 0 or less becomes null, a blank group
        // key becomes null and a blank category becomes "OTHER". lastExportedAt is always null.
        flow.collect { page ->
            collector.emit(page.map { row ->
                ImportItemRow(
                    media = row.media.copy(
                        displayName = row.fileName.ifBlank { row.media.displayName }
                    ),
                    receiptId = row.receiptId,
                    seller = row.seller,
                    amountMinor = row.amountMinor,
                    currency = row.currency,
                    receiptCreatedAt = row.documentDate.takeIf { it > 0L },
                    flowGroupCount = row.associationCount,
                    needsManual = row.needsManual,
                    userCorrected = row.userCorrected || row.manualReviewedAt > 0L,
                    manualReviewResolvedBy =
                        if (row.manualReviewedAt > 0L) "USER" else row.manualReviewResolvedBy,
                    documentType = row.documentType,
                    categoryCode = row.categoryCode
                        .ifBlank { "OTHER" },
                    imageCategory = row.imageCategory,
                    duplicateState = row.duplicateState,
                    duplicateGroupKey = row.duplicateGroupKey.takeIf { it.isNotBlank() },
                    lastExportedAt = null,
                    effectiveDocumentDate = row.effectiveDate
                )
            })
        }
    }
}
