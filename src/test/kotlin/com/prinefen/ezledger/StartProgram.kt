package com.prinefen.ezledger

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.stubs.StandInServer
import java.io.File
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowEnvironment

/**
 * Starts the program (README, "Start the program"): the app on a fresh install, with the stand-in server running.
 * Writes a PNG of each screen it shows to target/start/ and prints its texts: the first-launch language screen, then,
 * with the language of -Dlanguage chosen (en-US unless given), the main screen. -Dshare=/path/file opens the app with
 * that file shared to it (a SEND intent). Not a test: surefire runs it only in the "start" profile.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class, qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The main looper runs on its own thread, as on a device: the app's workers wait on tasks whose listeners run there.
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class StartProgram {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // A stand-in already serving port 443 serves this run as well.
        val server = runCatching { StandInServer(File("target/stand-in")).start() }.getOrNull()
        ShadowEnvironment.addExternalDir("external")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("share").orEmpty().ifBlank { null }?.let {
            intent.setAction(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(it).absoluteFile))
        }
        val language = System.getProperty("language").orEmpty().ifBlank { "en-US" }
        try {
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                fun show(name: String) {
                    compose.waitForIdle()
                    val file = File("target/start/$name.png").apply { parentFile.mkdirs() }
                    scenario.onActivity { activity ->
                        val view = activity.window.decorView
                        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(bitmap))
                        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                    println("== ${file.path}\n" + texts.joinToString("\n"))
                }
                compose.waitUntil(30_000) { exists(I18n.t("language.choose")) }
                show("1-first-launch")
                compose.onNodeWithText(Locale.forLanguageTag(language).let { it.getDisplayName(it) }).performClick()
                compose.onNodeWithText(I18n.t("language.save")).performClick()
                compose.waitUntil(30_000) { exists(I18n.t("nav.more"), clickable = true) }
                show("2-main")
            }
        } finally {
            server?.stop()
        }
    }

    private fun exists(text: String, clickable: Boolean = false) =
        compose.onAllNodes(if (clickable) hasText(text) and hasClickAction() else hasText(text)).fetchSemanticsNodes().isNotEmpty()
}
