/*
 * Applies the startup data policy, then queues a scan once that suspend call returns.
 */
package com.prinefen.ezledger

import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.work.WorkScheduler

internal suspend fun MainActivity.enqueueStartupScan(repository: EzLedgerRepository) {
    repository.prepareStartupDataPolicy()
    WorkScheduler.enqueueScan(this)
}
