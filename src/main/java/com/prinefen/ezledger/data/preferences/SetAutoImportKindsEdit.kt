/*
 * Returns an edit that stores the string unchanged under the auto-import kinds key, replacing any
 * prior value.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAutoImportKindsEdit(value: String): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.AUTO_IMPORT_KINDS] = value
}
