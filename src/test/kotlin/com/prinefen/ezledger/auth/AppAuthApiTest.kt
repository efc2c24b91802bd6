package com.prinefen.ezledger.auth

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.stubs.StandInServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppAuthApiTest {
    private val server = StandInServer(Files.createTempDirectory("stand-in").toFile())
    private val locale = AppLocaleSettings(languageCode = "en-US", regionCode = "US")

    @Before fun start() { server.start() }
    @After fun stop() = server.stop()

    @Test fun registerLoginUpdateLogout() = runBlocking {
        val request = RegistrationRequest("ann", "pw1", "Ann", "Lee", "555", "ann@example.org")
        val registered = AppAuthApi.register(request, locale)
        assertTrue(registered.isLoggedIn)
        assertEquals("en-US", registered.user.preferredLanguage)

        val refused = runCatching { AppAuthApi.passwordLogin("ann", "wrong", locale) }.exceptionOrNull()
        assertEquals("Wrong password", refused?.message)

        val session = AppAuthApi.passwordLogin("ann@example.org", "pw1", locale)
        assertEquals("Lee", session.user.lastName)
        AppAuthApi.requestCode("email", "ann@example.org")
        val byCode = AppAuthApi.codeLogin("email", "ann@example.org", server.account.issuedCodes.getValue("ann@example.org"), locale)
        assertTrue(byCode.isLoggedIn)

        val updated = AppAuthApi.updateProfile(session.token, session.user.copy(firstName = "Anna"))
        assertEquals("Anna", updated.firstName)
        val relocated = AppAuthApi.updateLocale(session.token, locale.copy(regionCode = "GB"))
        assertEquals("GB", relocated.regionCode)
        assertEquals("Anna", AppAuthApi.me(session.token).firstName)

        AppAuthApi.logout(session.token)
        assertFalse(runCatching { AppAuthApi.me(session.token) }.isSuccess)
    }
}
