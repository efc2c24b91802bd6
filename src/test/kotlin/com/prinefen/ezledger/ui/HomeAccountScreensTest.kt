package com.prinefen.ezledger.ui

import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.MainActivity
import com.prinefen.ezledger.auth.RegistrationRequest
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.stubs.StandInServer
import com.prinefen.ezledger.ui.navigation.EzLedgerApp
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class)
class HomeAccountScreensTest {
    // Robolectric has no external storage volume unless given one; Environment.isExternalStorageManager reads it.
    @get:Rule(order = 0)
    val externalStorage = object : ExternalResource() {
        override fun before() { ShadowEnvironment.addExternalDir("external") }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass fun startServer() {
            server = StandInServer(Files.createTempDirectory("stand-in").toFile()).start()
        }

        @JvmStatic @AfterClass fun stopServer() = server.stop()
    }

    private val repository get() = (compose.activity.application as EzLedgerApplication).container.repository

    // The screens scroll, so each control is scrolled into view first.
    // A button stays disabled while the sign-in before it still recovers the account's data.
    private fun button(label: String): SemanticsNodeInteraction {
        val matcher = hasText(label) and hasClickAction() and isEnabled()
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(matcher).performScrollTo()
    }
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo()
    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction())

    // The screens' coroutines resume through the main looper, which waitUntil alone does not run.
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess
    }

    private fun waitForToast(text: String) {
        runCatching { compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == text } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    // The language is asked once per process: the settings store outlives a test.
    private fun enterApp() {
        val language = hasText("English (United States)")
        compose.waitUntil(10_000) { compose.onAllNodes(language or hasText("More")).fetchSemanticsNodes().isNotEmpty() }
        if (compose.onAllNodes(language).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(language).performClick()
            tab("Save").performClick()
        }
        waitFor("More")
    }

    @Test
    fun accountRegistersSignsInAndOutAndSavesSettings() {
        enterApp()
        tab("More").performClick()
        button("Account").performClick()
        button("Register").performClick()
        field("Username").performTextInput("ann")
        field("Email").performTextInput("ann@example.org")
        button("Create account").performClick()
        waitForToast("Username and password are required")
        field("Password").performTextInput("pw1")
        button("Create account").performClick()
        waitFor("Save profile")
        button("Sign out").performClick()
        waitFor("Sign in")
        field("Username or email").performTextInput("ann@example.org")
        button("Sign in").performClick()
        waitForToast("Wrong password")
        field("Password").performTextInput("pw1")
        button("Sign in").performClick()
        waitFor("Save profile")

        button("Smart recognition").performClick()
        // AI recognition starts off; the one switch on the page turns it on.
        compose.onNode(isToggleable()).performClick()
        button("English (United States)").performClick()
        button("Save").performClick()
        waitFor("Save profile")
        button("Import types").performClick()
        button("PDF").performClick()
        button("Save").performClick()
        waitFor("Save profile")
        val settings = runBlocking { repository.settings.first() }
        assertEquals("en-US" to "PDF", settings.ocrLanguageMode to settings.autoImportTypes)
        assertTrue(settings.aiSmartRecognitionEnabled)
        // The account on the server was given the same choice, and the page opens with what was saved.
        assertEquals("PDF", repository.authSession.value.user.autoImportTypes)
        button("Smart recognition").performClick()
        compose.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun homeCountsImportedFilesAndImportsSelectedTypes() {
        enterApp()
        val dir = compose.activity.filesDir
        val photo = File(dir, "shared.jpg").apply { writeBytes(ByteArray(20_000)) }
        val pdf = File(dir, "bill.pdf").apply { writeText("%PDF-1.4") }
        assertEquals(2, runBlocking { repository.importUris(listOf(Uri.fromFile(photo), Uri.fromFile(pdf)), false) })
        waitFor("Imported: 2")
        // The account test may have saved PDF as an import type already in this process.
        if (compose.onAllNodes(hasText("PDF") and isSelected()).fetchSemanticsNodes().isEmpty()) button("PDF").performClick()
        button("Import selected types").performClick()
        // Both files are in already, and the scan finds nothing new on the device.
        waitForToast("No new files")
        // Then the import screen opens on the chosen type's tab.
        waitFor("bill.pdf")
        compose.onNodeWithText("Import from phone").assertExists()
    }

    @Test
    fun importNeedingSignInIsRequestedOnceSignedIn() {
        enterApp()
        server.runtimeConfig.config["device"] = JSONObject().put("import_auth", JSONObject().put("force_user_auth", true))
        WpRuntimeConfigApi.clearCache()
        try {
            runBlocking {
                repository.registerAppUser(RegistrationRequest("bo", "pw2", "Bo", "Li", "", "bo@example.org"))
                repository.logoutAppUser(repository.authSession.value)
            }
            // What MainActivity is handed (its import then runs as RepositoryImportTest shows).
            var requested: Pair<Set<MediaKind>, Boolean>? = null
            compose.activity.setContent { EzLedgerApp(repository, {}) { kinds, explicit -> requested = kinds to explicit } }
            if (compose.onAllNodes(hasText("PDF") and isSelected()).fetchSemanticsNodes().isEmpty()) button("PDF").performClick()
            button("Import selected types").performClick()
            // Signed out, the import waits on the sign-in page and is requested once signed in.
            waitFor("Username or email")
            field("Username or email").performTextInput("bo")
            field("Password").performTextInput("pw2")
            assertEquals(null, requested)
            button("Sign in").performClick()
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); requested != null }
            assertEquals(setOf(MediaKind.PDF) to true, requested)
        } finally {
            server.runtimeConfig.config["device"] = JSONObject().put("import_auth", JSONObject().put("force_user_auth", false))
            WpRuntimeConfigApi.clearCache()
        }
    }
}
