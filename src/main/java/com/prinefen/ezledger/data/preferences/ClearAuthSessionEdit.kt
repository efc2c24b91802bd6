/*
 * Defines one DataStore edit that clears the stored auth session by removing the token and the
 * user's identity, profile, locale and feature-setting keys.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Both the value keys and their _PRESENT companion keys are removed. Removing a key that is absent
 * does nothing. A new AUTH_ key is only cleared if it is added to this list.
 */
internal val clearAuthSessionEdit: suspend MutablePreferences.() -> Unit = {
    remove(AppPreferences.Keys.AUTH_TOKEN)
    remove(AppPreferences.Keys.AUTH_USER_ID)
    remove(AppPreferences.Keys.AUTH_UID)
    remove(AppPreferences.Keys.AUTH_USERNAME)
    remove(AppPreferences.Keys.AUTH_FIRST_NAME)
    remove(AppPreferences.Keys.AUTH_LAST_NAME)
    remove(AppPreferences.Keys.AUTH_PHONE)
    remove(AppPreferences.Keys.AUTH_EMAIL)
    remove(AppPreferences.Keys.AUTH_STATUS)
    remove(AppPreferences.Keys.AUTH_LAST_LOGIN)
    remove(AppPreferences.Keys.AUTH_LAST_LOCATION)
    remove(AppPreferences.Keys.AUTH_LANGUAGE)
    remove(AppPreferences.Keys.AUTH_REGION)
    remove(AppPreferences.Keys.AUTH_TIME_ZONE)
    remove(AppPreferences.Keys.AUTH_OCR_LANGUAGE_MODE)
    remove(AppPreferences.Keys.AUTH_AI_SMART_RECOGNITION)
    remove(AppPreferences.Keys.AUTH_AI_SMART_RECOGNITION_PRESENT)
    remove(AppPreferences.Keys.AUTH_AUTO_IMPORT_TYPES)
    remove(AppPreferences.Keys.AUTH_AUTO_IMPORT_TYPES_PRESENT)
    remove(AppPreferences.Keys.AUTH_CERTIFICATIONS)
    remove(AppPreferences.Keys.AUTH_CPA_CERTIFIED)
}
