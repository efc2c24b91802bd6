/*
 * Turns each preferences snapshot from the source flow into a duplicate detection policy, reading
 * both settings afresh on every emission. A missing enabled flag reads as off.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DuplicateDetectionPolicyFlow(
    private val source: Flow<Preferences>
) : Flow<DuplicateDetectionPolicy> {
    override suspend fun collect(collector: FlowCollector<DuplicateDetectionPolicy>) {
        // Nothing is filtered, so every upstream emission yields a policy, even when neither key
        // changed.
        source.collect { preferences ->
            val enabled = preferences[AppPreferences.Keys.DUPLICATE_TIME_WINDOW_ENABLED] ?: false
            // Defaults to 48 hours, kept between 1 hour and 8760 hours (one year)
            val hours = (
                preferences[AppPreferences.Keys.DUPLICATE_TIME_WINDOW_HOURS]
                    ?: 48
            ).coerceIn(
                1,
                8760
            )
            // The window is clamped before emitting: a stored 0 becomes 1 and a stored 10000
            // becomes 8760.
            collector.emit(
                DuplicateDetectionPolicy(
                    timeWindowEnabled = enabled,
                    timeWindowHours = hours
                )
            )
        }
    }
}
