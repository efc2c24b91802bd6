/*
 * Rebuilds a historical reprocess state from five stored long values on every preferences
 * emission.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HistoricalReprocessStateFlow(
    private val source: Flow<Preferences>
) : Flow<HistoricalReprocessState> {
    override suspend fun collect(collector: FlowCollector<HistoricalReprocessState>) {
        // Each field falls back to 0L on its own, so a partly written set still gives a full
        // state, such as generation 3 with last staged media id 0.
        source.collect { preferences ->
            val state = HistoricalReprocessState(
                ownerId = preferences[AppPreferences.Keys.HISTORICAL_REPROCESS_OWNER_ID] ?: 0L,
                generation = preferences[AppPreferences.Keys.HISTORICAL_REPROCESS_GENERATION] ?: 0L,
                cutoffTime = preferences[AppPreferences.Keys.HISTORICAL_REPROCESS_CUTOFF] ?: 0L,
                lastStagedMediaId = preferences[AppPreferences.Keys.HISTORICAL_REPROCESS_LAST_MEDIA_ID] ?: 0L,
                completedGeneration = preferences[AppPreferences.Keys.HISTORICAL_REPROCESS_COMPLETED_GENERATION] ?: 0L
            )
            // One state is emitted per upstream snapshot, with no skipping of identical states.
            collector.emit(state)
        }
    }
}
