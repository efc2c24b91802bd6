/*
 * Returns an edit that stores the given flag under the auto-associate key, replacing any prior
 * value.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAutoAssociateEnabledEdit(enabled: Boolean): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.AUTO_ASSOCIATE] = enabled
}
