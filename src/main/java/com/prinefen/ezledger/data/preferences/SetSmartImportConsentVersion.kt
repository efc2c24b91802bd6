/*
 * Stores the given smart import consent version, replacing any previous one unchecked.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSmartImportConsentVersion(version: Int) { set(AppPreferences.Keys.SMART_IMPORT_CONSENT_VERSION, version) }
