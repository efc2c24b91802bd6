/*
 * Adapts a Preferences flow into a Flow<UserSettings>, handing the AppPreferences owner to each
 * new AppPreferencesSpecialInlinedMap8Collector so it can read the bootstrap locale.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppPreferencesSpecialInlinedMap8(private val source: Flow<Preferences>, private val owner: AppPreferences) : Flow<UserSettings> {
    override suspend fun collect(collector: FlowCollector<UserSettings>) {
        source.collect(AppPreferencesSpecialInlinedMap8Collector(collector, owner))
    }
}
