/*
 * Builds a DataStore edit that copies an AppAuthSession into preferences: the token plus each user
 * profile field under its own AUTH_ key. Two nullable user fields, smart recognition and
 * auto-import types, are either written together with a companion _PRESENT flag set to true or
 * removed along with that flag.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.prinefen.ezledger.auth.AppAuthSession

/**
 * Every field except the two nullable ones is assigned unconditionally, so each call overwrites
 * whatever an earlier session stored under those keys.
 */
internal fun saveAuthSessionEdit(session: AppAuthSession): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.AUTH_TOKEN] = session.token
    this[AppPreferences.Keys.AUTH_USER_ID] = session.user.id
    this[AppPreferences.Keys.AUTH_UID] = session.user.uid
    this[AppPreferences.Keys.AUTH_USERNAME] = session.user.username
    this[AppPreferences.Keys.AUTH_FIRST_NAME] = session.user.firstName
    this[AppPreferences.Keys.AUTH_LAST_NAME] = session.user.lastName
    this[AppPreferences.Keys.AUTH_PHONE] = session.user.phone
    this[AppPreferences.Keys.AUTH_EMAIL] = session.user.email
    this[AppPreferences.Keys.AUTH_STATUS] = session.user.status
    this[AppPreferences.Keys.AUTH_LAST_LOGIN] = session.user.lastLoginAt
    this[AppPreferences.Keys.AUTH_LAST_LOCATION] = session.user.lastLoginLocation
    this[AppPreferences.Keys.AUTH_LANGUAGE] = session.user.preferredLanguage
    this[AppPreferences.Keys.AUTH_REGION] = session.user.regionCode
    this[AppPreferences.Keys.AUTH_TIME_ZONE] = session.user.timeZoneId
    this[AppPreferences.Keys.AUTH_OCR_LANGUAGE_MODE] = session.user.ocrLanguageMode
    val smartRecognition = session.user.aiSmartRecognitionEnabled
    if (smartRecognition == null) {
        // When the value is null, both the value and its flag are removed, so no smart recognition
        // setting from an earlier session is left behind.
        remove(AppPreferences.Keys.AUTH_AI_SMART_RECOGNITION)
        remove(AppPreferences.Keys.AUTH_AI_SMART_RECOGNITION_PRESENT)
    } else {
        // The value and its flag are written as a pair, and the stored flag is only ever true.
        this[AppPreferences.Keys.AUTH_AI_SMART_RECOGNITION] = smartRecognition
        this[AppPreferences.Keys.AUTH_AI_SMART_RECOGNITION_PRESENT] = true
    }
    val importTypes = session.user.autoImportTypes
    if (importTypes == null) {
        // Null handling here matches smart recognition: both keys are removed.
        remove(AppPreferences.Keys.AUTH_AUTO_IMPORT_TYPES)
        remove(AppPreferences.Keys.AUTH_AUTO_IMPORT_TYPES_PRESENT)
    } else {
        this[AppPreferences.Keys.AUTH_AUTO_IMPORT_TYPES] = importTypes
        this[AppPreferences.Keys.AUTH_AUTO_IMPORT_TYPES_PRESENT] = true
    }
    this[AppPreferences.Keys.AUTH_CERTIFICATIONS] = session.user.certifications
    this[AppPreferences.Keys.AUTH_CPA_CERTIFIED] = session.user.cpaCertified
}
