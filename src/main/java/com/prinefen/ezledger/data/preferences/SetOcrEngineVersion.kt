/*
 * Stores the given OCR engine version, overwriting any earlier value with no range check.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setOcrEngineVersion(version: Int) { set(AppPreferences.Keys.OCR_ENGINE_VERSION, version) }
