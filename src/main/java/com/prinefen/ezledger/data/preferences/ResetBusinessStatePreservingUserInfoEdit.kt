package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Clears only the business-state preferences; all other preferences, including the user's
 * profile fields, are left untouched.
 */
internal fun resetBusinessStatePreservingUserInfoEdit(): suspend MutablePreferences.() -> Unit = {
    remove(AppPreferences.Keys.MIGRATION_COMPLETED)
    remove(AppPreferences.Keys.OCR_ENGINE_VERSION)
    remove(AppPreferences.Keys.EXIF_METADATA_BACKFILL_VERSION)
    remove(AppPreferences.Keys.IMPORT_CONSENT_USER_IDS)
    remove(AppPreferences.Keys.BUSINESS_DATA_OWNER_ID)
}
