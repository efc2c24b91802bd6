package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored per-user setting, or null when there is no valid user or no entry for them.
internal class AiSmartRecognitionForUserFlow(
    private val upstream: Flow<Preferences>,
    private val userId: Long,
    private val appPreferences: AppPreferences
) : Flow<Boolean?> {
    /**
     * Emits once per upstream snapshot, so an unchanged value repeats whenever any other
     * preference is written.
     */
    override suspend fun collect(collector: FlowCollector<Boolean?>) {
        upstream.collect { prefs ->
            val value = if (userId <= 0L) {
                null
            } else {
                val raw = prefs[AppPreferences.Keys.AI_SMART_RECOGNITION_BY_USER]
                // A user without an entry gets null, not false.
                appPreferences.parseUserBooleanMap(raw)[userId]
            }
            collector.emit(value)
        }
    }
}
