/*
 * Turns each Preferences snapshot into the set of stored import-consent user ids and passes that
 * set downstream.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AppPreferencesSpecialInlinedMap7Collector(private val downstream: FlowCollector<Set<Long>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Stored as '|'-separated ids; unparsable and non-positive entries are dropped.
        val raw = value[AppPreferences.Keys.IMPORT_CONSENT_USER_IDS].orEmpty()
        // For example, "12|x||-3|12" yields {12}; a missing key becomes "", which splits into one
        // blank entry and so gives an empty set.
        val result = raw.split('|').mapNotNull { it.toLongOrNull() }.filter { it > 0L }.toSet()
        downstream.emit(result)
    }
}
