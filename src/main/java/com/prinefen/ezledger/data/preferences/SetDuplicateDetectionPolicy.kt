package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

// Hours are clamped to between 1 hour and 8760 hours (one year).
internal fun MutablePreferences.setDuplicateDetectionPolicy(enabled: Boolean, hours: Int) { set(AppPreferences.Keys.DUPLICATE_TIME_WINDOW_ENABLED, enabled); set(AppPreferences.Keys.DUPLICATE_TIME_WINDOW_HOURS, hours.coerceIn(1, 8760)) }
