/*
 * Saves the auto-associate setting and, only when it is turned on, queues association work.
 */
package com.prinefen.ezledger.ui.screens.more

import android.content.Context
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.work.WorkScheduler

suspend fun setAutoAssociateAndQueue(repository: EzLedgerRepository, enabled: Boolean, context: Context) {
    repository.setAutoAssociate(enabled)
    // Turning it off only saves the flag; nothing here cancels work already queued.
    if (enabled) {
        WorkScheduler.enqueueAssociation(context)
    }
}
