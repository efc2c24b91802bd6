/*
 * Maps each preferences snapshot to the business data owner id, emitting 0 when none is stored.
 * Equal ids are emitted again because nothing filters repeats.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserIdFlow(
    private val source: Flow<Preferences>
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect { preferences ->
            collector.emit(preferences[AppPreferences.Keys.BUSINESS_DATA_OWNER_ID] ?: 0L)
        }
    }
}
