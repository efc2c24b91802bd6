package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.RegistrationRequest
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositorySessionTest {
    private val server = StandInServer(Files.createTempDirectory("stand-in").toFile())
    private lateinit var repository: EzLedgerRepository

    @Before fun start() {
        server.start()
        val context = RuntimeEnvironment.getApplication()
        I18n.install(context)
        repository = EzLedgerRepository(context, AppDatabase.getInstance(context), AppPreferences(context), MediaStoreScanner(context))
    }

    @After fun stop() = server.stop()

    private suspend fun session(until: (AppAuthSession) -> Boolean) = withTimeout(5_000) { repository.authSession.first(until) }

    private suspend fun register() = repository.registerAppUser(RegistrationRequest("ann", "pw1", "Ann", "Lee", "555", "ann@example.org"))

    @Test fun choosingALanguageMarksItSelectedAndSwitchesTexts() = runBlocking {
        File(server.dir, "i18n/pack").apply { mkdirs() }.resolve("en-US.json")
            .writeText("""{"version": 12, "strings": {"account.only_remote": "From the pack"}}""")
        repository.setLanguage(AppLocaleSettings(languageCode = "zh-CN"))
        assertEquals("返回", I18n.t("common.back"))
        repository.setLanguage(AppLocaleSettings(languageCode = "en-US", regionCode = "GB", timeZoneId = ""))
        val settings = repository.settings.first()
        assertTrue(settings.languageSelected)
        assertEquals("en-US" to "Europe/London", settings.languageCode to settings.timeZoneId)
        assertEquals("Back", I18n.t("common.back"))
        assertEquals("From the pack", I18n.t("account.only_remote"))
    }

    @Test fun loginProfileUpdateAndLogoutChangeTheSession() = runBlocking {
        register()
        session { it.isLoggedIn }
        repository.logoutAppUser(repository.authSession.value)
        session { !it.isLoggedIn }
        assertTrue(runCatching { repository.loginAppUser("ann", "wrong") }.isFailure)
        assertFalse(repository.ensureAppSessionActive())
        assertFalse(session { true }.isLoggedIn)

        repository.loginAppUser(" ann@example.org ", "pw1")
        val signedIn = session { it.isLoggedIn }
        assertEquals("Lee", signedIn.user.lastName)
        // Signing in ran the recovery through to its last step, the diagnostics report.
        assertTrue(server.runtimeLog.received().any { it.optString("event_type") == "login_recovery" })
        repository.updateAppUser(signedIn, signedIn.user.copy(firstName = "Anna"))
        assertEquals(signedIn.token, session { it.user.firstName == "Anna" }.token)
        assertTrue(repository.ensureAppSessionActive())

        repository.logoutAppUser(repository.authSession.value)
        session { !it.isLoggedIn }
        assertTrue(runCatching { repository.updateAppUser(signedIn, signedIn.user) }.isFailure)
    }

    @Test fun savedSettingsAreReadBackAndCopiedToTheAccount() = runBlocking {
        register()
        session { it.isLoggedIn }
        repository.saveSmartRecognitionSettings("zh", true)
        repository.saveImportTypeSettings(setOf(MaterialType.PDF, MaterialType.RECEIPT))
        repository.saveAppAutoRotateSetting(true)
        repository.setAutoImport(true)
        repository.setAutoAssociate(false)
        val settings = repository.settings.first()
        assertEquals("zh", settings.ocrLanguageMode)
        assertTrue(settings.aiSmartRecognitionEnabled && settings.appAutoRotateEnabled && settings.autoImportEnabled)
        assertFalse(settings.autoAssociateEnabled)
        assertEquals("RECEIPT|PDF", settings.autoImportTypes)
        val account = session { it.user.autoImportTypes != null }.user
        assertEquals("RECEIPT|PDF" to "zh", account.autoImportTypes to account.ocrLanguageMode)
    }
}
