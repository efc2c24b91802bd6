/*
 * Builds a DataStore preferences edit that starts a historical reprocess run by recording its
 * owner, generation and cutoff time.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Negative inputs are stored as 0, and each call resets the last media ID to 0.
 */
internal fun beginHistoricalReprocessEdit(
    ownerId: Long,
    generation: Long,
    cutoffTime: Long
): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.HISTORICAL_REPROCESS_OWNER_ID] = ownerId.coerceAtLeast(0L)
    this[AppPreferences.Keys.HISTORICAL_REPROCESS_GENERATION] = generation.coerceAtLeast(0L)
    this[AppPreferences.Keys.HISTORICAL_REPROCESS_CUTOFF] = cutoffTime.coerceAtLeast(0L)
    this[AppPreferences.Keys.HISTORICAL_REPROCESS_LAST_MEDIA_ID] = 0L
}
