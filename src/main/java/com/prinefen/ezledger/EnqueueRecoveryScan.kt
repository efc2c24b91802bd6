/*
 * Recovers local data for the current session, then queues a scan and a recovery job.
 */
package com.prinefen.ezledger

import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.work.WorkScheduler

internal suspend fun MainActivity.enqueueRecoveryScan(repository: EzLedgerRepository) {
    repository.recoverLocalDataForCurrentSession()
    WorkScheduler.enqueueScan(this)
    WorkScheduler.enqueueRecovery(this)
}
