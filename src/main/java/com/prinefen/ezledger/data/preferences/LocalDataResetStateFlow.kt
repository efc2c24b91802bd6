/*
 * Passes the preferences flow to a LocalResetStateCollector wrapping the downstream collector, so
 * that collector decides what each snapshot emits.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocalDataResetStateFlow(
    private val source: Flow<Preferences>
) : Flow<LocalDataResetState> {
    override suspend fun collect(collector: FlowCollector<LocalDataResetState>) {
        source.collect(LocalResetStateCollector(collector))
    }
}
