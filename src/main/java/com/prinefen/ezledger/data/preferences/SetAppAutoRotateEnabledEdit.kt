/*
 * Returns an edit that stores the given flag under the app auto-rotate key, replacing any prior
 * value.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAppAutoRotateEnabledEdit(enabled: Boolean): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.APP_AUTO_ROTATE] = enabled
}
