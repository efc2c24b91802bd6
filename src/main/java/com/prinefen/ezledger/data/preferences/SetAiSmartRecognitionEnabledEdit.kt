/*
 * Returns an edit that stores the given flag under the AI smart recognition key, overwriting any
 * earlier value.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAiSmartRecognitionEnabledEdit(enabled: Boolean): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.AI_SMART_RECOGNITION] = enabled
}
