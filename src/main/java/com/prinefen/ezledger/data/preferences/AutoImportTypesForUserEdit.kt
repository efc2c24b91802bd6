/*
 * Returns a DataStore edit block that always stores the auto-import types string globally; for a
 * positive userId it also writes the same value into the encoded per-user map.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

// Writes the global value and, for a valid user, also the per-user entry.
internal fun autoImportTypesForUserEdit(
    value: String,
    userId: Long,
    appPreferences: AppPreferences
): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.Keys.AUTO_IMPORT_TYPES] = value
    if (userId > 0L) {
        val raw = prefs[AppPreferences.Keys.AUTO_IMPORT_TYPES_BY_USER]
        val parsed = appPreferences.parseUserStringMap(raw).toMutableMap()
        // Replaces only this user's entry; the other users' values from the parsed map are written
        // back unchanged.
        parsed[userId] = value
        prefs[AppPreferences.Keys.AUTO_IMPORT_TYPES_BY_USER] = appPreferences.encodeUserStringMap(parsed)
    }
}
