/*
 * Turns each stored preferences snapshot into an auth session: AuthSessionFlow wraps a Preferences
 * flow, reads the token and profile keys from every snapshot it collects, and emits one
 * AppAuthSession per snapshot. Missing strings become empty, a missing user id becomes 0 and a
 * missing status becomes "enabled". Nothing is read until a collector subscribes. The next
 * snapshot is handled only after the downstream emit returns.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.AppUserProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthSessionFlow(
    private val source: Flow<Preferences>
) : Flow<AppAuthSession> {
    override suspend fun collect(collector: FlowCollector<AppAuthSession>) {
        source.collect { preferences ->
            val token = preferences[AppPreferences.Keys.AUTH_TOKEN].orEmpty()
            // 0L stands for "no user stored", matching the empty token that comes from a missing
            // token key.
            val userId = preferences[AppPreferences.Keys.AUTH_USER_ID] ?: 0L
            val uid = preferences[AppPreferences.Keys.AUTH_UID].orEmpty()
            val profile = AppUserProfile(
                id = userId,
                uid = uid,
                username = preferences[AppPreferences.Keys.AUTH_USERNAME].orEmpty(),
                firstName = preferences[AppPreferences.Keys.AUTH_FIRST_NAME].orEmpty(),
                lastName = preferences[AppPreferences.Keys.AUTH_LAST_NAME].orEmpty(),
                phone = preferences[AppPreferences.Keys.AUTH_PHONE].orEmpty(),
                email = preferences[AppPreferences.Keys.AUTH_EMAIL].orEmpty(),
                status = preferences[AppPreferences.Keys.AUTH_STATUS] ?: "enabled",
                lastLoginAt = preferences[AppPreferences.Keys.AUTH_LAST_LOGIN].orEmpty(),
                lastLoginLocation = preferences[AppPreferences.Keys.AUTH_LAST_LOCATION].orEmpty(),
                preferredLanguage = preferences[AppPreferences.Keys.AUTH_LANGUAGE].orEmpty(),
                regionCode = preferences[AppPreferences.Keys.AUTH_REGION].orEmpty(),
                timeZoneId = preferences[AppPreferences.Keys.AUTH_TIME_ZONE].orEmpty(),
                ocrLanguageMode = preferences[AppPreferences.Keys.AUTH_OCR_LANGUAGE_MODE].orEmpty(),
                aiSmartRecognitionEnabled =
                    if (preferences[AppPreferences.Keys.AUTH_AI_SMART_RECOGNITION_PRESENT] == true) {
                        // The present flag separates "never stored", which gives null, from
                        // "stored". If the flag is true but the value key is absent, the result is
                        // false rather than null.
                        preferences[AppPreferences.Keys.AUTH_AI_SMART_RECOGNITION] ?: false
                    } else {
                        null
                    },
                autoImportTypes =
                    if (preferences[AppPreferences.Keys.AUTH_AUTO_IMPORT_TYPES_PRESENT] == true) {
                        // The same presence rule applies here. An unset flag gives null, so
                        // callers can tell "never configured" apart from a stored empty set, and a
                        // set flag with no value gives an empty set.
                        preferences[AppPreferences.Keys.AUTH_AUTO_IMPORT_TYPES].orEmpty()
                    } else {
                        null
                    },
                certifications = preferences[AppPreferences.Keys.AUTH_CERTIFICATIONS].orEmpty(),
                cpaCertified = preferences[AppPreferences.Keys.AUTH_CPA_CERTIFIED] ?: false
            )
            // A session is emitted for every snapshot, even when none of the auth keys changed,
            // because no deduplication happens here.
            collector.emit(
                AppAuthSession(
                    token = token,
                    user = profile
                )
            )
        }
    }
}
