package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

// Consent user IDs are stored as a sorted, '|'-separated list of positive IDs.
internal fun grantImportConsentEdit(userId: Long): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.IMPORT_CONSENT_USER_IDS] = (this[AppPreferences.Keys.IMPORT_CONSENT_USER_IDS] ?: "")
        .split('|')
        .mapNotNull { candidate -> candidate.toLongOrNull() }
        .filter { candidate -> candidate > 0L }
        .toMutableSet()
        .apply { add(userId) }
        .sorted()
        .joinToString("|")
}
