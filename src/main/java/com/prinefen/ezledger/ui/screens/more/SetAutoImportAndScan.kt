/*
 * Saves the auto-import setting and queues a scan only when it is switched on.
 */
package com.prinefen.ezledger.ui.screens.more

import android.content.Context
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.work.WorkScheduler

suspend fun setAutoImportAndScan(repository: EzLedgerRepository, enabled: Boolean, context: Context) {
    // The suspending save completes before the scan is queued.
    repository.setAutoImport(enabled)
    if (enabled) {
        WorkScheduler.enqueueScan(context)
    }
}
