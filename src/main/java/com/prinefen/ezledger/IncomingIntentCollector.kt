/*
 * Forwards each intent emitted by a flow to the activity's importIntent, together with the
 * repository this collector was built with.
 */
package com.prinefen.ezledger

import android.content.Intent

import com.prinefen.ezledger.data.repository.EzLedgerRepository

import kotlinx.coroutines.flow.FlowCollector

internal class IncomingIntentCollector(
    private val activity: MainActivity,
    private val repository: EzLedgerRepository
) : FlowCollector<Intent> {
    override suspend fun emit(value: Intent) {
        activity.importIntent(value, repository)
    }
}
