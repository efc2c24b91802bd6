package com.prinefen.ezledger.data.preferences

import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.AppUserProfile
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val preferences = AppPreferences(RuntimeEnvironment.getApplication())

    @Test fun settingsWrittenAreReadBack() = runBlocking {
        preferences.setLocaleSettings(AppLocaleSettings(languageCode = "en-US", regionCode = "GB", timeZoneId = "", selected = true))
        preferences.setAiSmartRecognitionEnabled(true)
        preferences.setAutoImportTypes("JPG|PDF")
        preferences.setAutoImportEnabled(true)
        preferences.setAutoAssociateEnabled(true)
        preferences.setAppAutoRotateEnabled(false)
        val settings = preferences.settings.first()
        assertEquals("en-US", settings.languageCode)
        assertEquals("GB", settings.regionCode)
        assertEquals("Europe/London", settings.timeZoneId)
        assertTrue(settings.languageSelected)
        assertTrue(settings.aiSmartRecognitionEnabled)
        assertEquals("JPG|PDF", settings.autoImportTypes)
        assertTrue(settings.autoImportEnabled && settings.autoAssociateEnabled)
        assertFalse(settings.appAutoRotateEnabled)
    }

    @Test fun signedInSessionIsKeptUntilCleared() = runBlocking {
        val user = AppUserProfile(id = 7, username = "ann", aiSmartRecognitionEnabled = false)
        preferences.saveAuthSession(AppAuthSession("token-1", user))
        val session = preferences.authSession.first()
        assertEquals(AppAuthSession("token-1", user), session)
        assertNull(session.user.autoImportTypes)
        preferences.clearAuthSession()
        assertFalse(preferences.authSession.first().isLoggedIn)
    }
}
