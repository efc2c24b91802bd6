package com.prinefen.ezledger.data.repository

import kotlinx.coroutines.yield

/**
 * Retries the recognized-receipt path for each missing receipt id and counts the ids
 * that produced a receipt record, yielding every 16 items.
 */
internal suspend fun EzLedgerRepository.repairMissingReceipts(
    missingReceiptIds: List<Long>
): Int {
    var repaired = 0
    missingReceiptIds.forEachIndexed { index, id ->
        val result = runCatching {
            ensureRecognizedReceiptRecord(id)
        }
        // A thrown exception or a null result counts as not repaired, and the loop moves on to the
        // next id.
        if (result.getOrNull() != null) repaired += 1
        if ((index + 1) % 16 == 0) yield()
    }
    return repaired
}
