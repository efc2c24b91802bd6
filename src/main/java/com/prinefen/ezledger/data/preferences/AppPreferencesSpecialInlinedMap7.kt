/*
 * Adapts a Preferences flow into a flow of id sets, starting a fresh source collection with a new
 * AppPreferencesSpecialInlinedMap7Collector on every collect.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppPreferencesSpecialInlinedMap7(private val source: Flow<Preferences>) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        source.collect(AppPreferencesSpecialInlinedMap7Collector(collector))
    }
}
