/*
 * Adapts a Preferences flow into a Flow<Int>; each collect call collects the source anew through
 * an AppPreferencesSpecialInlinedMap6Collector that wraps the caller's collector.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppPreferencesSpecialInlinedMap6(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(AppPreferencesSpecialInlinedMap6Collector(collector))
    }
}
