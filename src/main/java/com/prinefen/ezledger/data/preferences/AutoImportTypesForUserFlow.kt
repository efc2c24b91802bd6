package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored per-user setting, or null when there is no valid user or no entry for them.
internal class AutoImportTypesForUserFlow(
    private val upstream: Flow<Preferences>,
    private val userId: Long,
    private val appPreferences: AppPreferences
) : Flow<String?> {
    /**
     * One emission per upstream snapshot; unrelated preference writes re-emit the same value.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { prefs ->
            val value = if (userId <= 0L) {
                null
            } else {
                val raw = prefs[AppPreferences.Keys.AUTO_IMPORT_TYPES_BY_USER]
                // A user without an entry gets null, distinct from any stored string.
                appPreferences.parseUserStringMap(raw)[userId]
            }
            collector.emit(value)
        }
    }
}
