/*
 * Builds an edit that marks a generation as completed only when the stored owner and generation
 * still match the arguments, with missing keys read as 0.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun completeHistoricalReprocessStagingEdit(
    ownerId: Long,
    generation: Long
): suspend MutablePreferences.() -> Unit = {
    if ((this[AppPreferences.Keys.HISTORICAL_REPROCESS_OWNER_ID] ?: 0L) == ownerId &&
        (this[AppPreferences.Keys.HISTORICAL_REPROCESS_GENERATION] ?: 0L) == generation
    ) {
        this[AppPreferences.Keys.HISTORICAL_REPROCESS_COMPLETED_GENERATION] = generation.coerceAtLeast(0L)
    }
}
