/*
 * Stores the given auto import types string unchanged, replacing any earlier value.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAutoImportTypes(value: String) { set(AppPreferences.Keys.AUTO_IMPORT_TYPES, value) }
