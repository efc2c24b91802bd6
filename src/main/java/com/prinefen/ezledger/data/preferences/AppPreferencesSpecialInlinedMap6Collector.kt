package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AppPreferencesSpecialInlinedMap6Collector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPreferences.Keys.EXIF_METADATA_BACKFILL_VERSION] ?: 0)
    }
}
