/*
 * Queues the deferred startup work for the activity through WorkScheduler.
 */
package com.prinefen.ezledger

import com.prinefen.ezledger.work.WorkScheduler

internal class DeferredStartupTask(
    private val activity: MainActivity
) {
    fun execute() {
        WorkScheduler.enqueueDeferredStartup(activity)
    }
}
