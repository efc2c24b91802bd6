/*
 * Recovers local data for the current session, then queues a scan and a recovery job for the
 * activity through WorkScheduler.
 */
package com.prinefen.ezledger

import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.work.WorkScheduler

internal class AllFilesAccessTask(
    private val repository: EzLedgerRepository,
    private val activity: MainActivity
) {
    suspend fun execute() {
        // This call is not wrapped in runCatching, so if it throws, neither job below is queued.
        repository.recoverLocalDataForCurrentSession()
        WorkScheduler.enqueueScan(activity, true, true)
        WorkScheduler.enqueueRecovery(activity)
    }
}
