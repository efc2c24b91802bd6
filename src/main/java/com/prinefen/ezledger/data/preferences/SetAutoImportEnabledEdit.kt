/*
 * Returns an edit that stores the given flag under the auto-import key, replacing any prior value.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAutoImportEnabledEdit(enabled: Boolean): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.AUTO_IMPORT] = enabled
}
