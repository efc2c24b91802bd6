/*
 * Moves the stored historical reprocess cursor inside a preferences edit, only when the caller's
 * run still matches.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun updateHistoricalReprocessCursorIfCurrent(
    prefs: MutablePreferences,
    ownerId: Long,
    generation: Long,
    lastMediaId: Long
) {
    // Missing keys count as 0, and a different owner or generation leaves the cursor untouched.
    if ((prefs[AppPreferences.Keys.HISTORICAL_REPROCESS_OWNER_ID] ?: 0L) != ownerId) return
    if ((prefs[AppPreferences.Keys.HISTORICAL_REPROCESS_GENERATION] ?: 0L) != generation) return
    // Negative ids are stored as 0.
    prefs[AppPreferences.Keys.HISTORICAL_REPROCESS_LAST_MEDIA_ID] = lastMediaId.coerceAtLeast(0L)
}
