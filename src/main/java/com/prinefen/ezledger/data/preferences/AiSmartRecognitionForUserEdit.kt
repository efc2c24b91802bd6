/*
 * Returns a DataStore edit block that always sets the global AI smart recognition flag; for a
 * positive userId it also writes the same value into the encoded per-user map.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

// Writes the global flag and, for a valid user, also the per-user entry.
internal fun aiSmartRecognitionForUserEdit(
    enabled: Boolean,
    userId: Long,
    appPreferences: AppPreferences
): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.Keys.AI_SMART_RECOGNITION] = enabled
    if (userId > 0L) {
        val raw = prefs[AppPreferences.Keys.AI_SMART_RECOGNITION_BY_USER]
        // The parsed map is copied into a mutable one so the other users' stored entries survive
        // the re-encode.
        val parsed = appPreferences.parseUserBooleanMap(raw).toMutableMap()
        parsed[userId] = enabled
        prefs[AppPreferences.Keys.AI_SMART_RECOGNITION_BY_USER] = appPreferences.encodeUserBooleanMap(parsed)
    }
}
