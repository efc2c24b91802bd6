/*
 * Imports the intent the activity started with, then passes each later intent from the activity's
 * incomingIntents flow to the same import path through IncomingIntentCollector.
 */
package com.prinefen.ezledger

import android.content.Intent

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal class IntentCollectionTask(
    private val initialIntent: Intent?,
    private val activity: MainActivity,
    private val repository: EzLedgerRepository
) {
    suspend fun execute() {
        // A plain launcher intent carries nothing to import
        initialIntent?.takeUnless { it.action == Intent.ACTION_MAIN }?.let {
            activity.importIntent(it, repository)
        }
        // collect suspends until the flow completes or the coroutine is cancelled, so code placed
        // after it would not run before then.
        activity.incomingIntents.collect(
            IncomingIntentCollector(
                activity = activity,
                repository = repository
            )
        )
    }
}
