package com.prinefen.ezledger.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.MainActivity
import com.prinefen.ezledger.core.i18n.LocalizedFormatters
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.stubs.ShadowOsRename
import com.prinefen.ezledger.stubs.ShadowPdfDocument
import com.prinefen.ezledger.ui.screens.journals.startOfDay
import com.prinefen.ezledger.util.JournalTimelineProjection
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

// One database for the whole class (AppDatabase is a singleton): the tests use days of their own.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class, shadows = [ShadowPdfDocument::class, ShadowOsRename::class], qualifiers = "w1000dp-h2400dp")
class JournalScreensTest {
    @get:Rule(order = 0)
    val externalStorage = object : ExternalResource() {
        override fun before() { ShadowEnvironment.addExternalDir("external") }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val repository get() = (compose.activity.application as EzLedgerApplication).container.repository

    /** Noon of the given day of the current month. */
    private fun day(dayOfMonth: Int): Long =
        Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, dayOfMonth); set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis

    private fun media(name: String, time: Long): Long = io {
        mediaDao.insertIgnore(listOf(MediaFileEntity(identityHash = name, uri = "content://media/$name", displayName = "$name.jpg",
            mimeType = "image/jpeg", kind = MediaKind.IMAGE, sizeBytes = 10, sourceCreatedAt = time, discoveredAt = time, importedAt = time,
            isImported = true))).single()
    }

    /** The first launch asks for the language; the choice outlives a test in this JVM. */
    private fun englishFirst() {
        if (compose.onAllNodesWithText("English (United States)").fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithText("English (United States)").performClick()
            compose.onNodeWithText("Save").performClick()
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Journal").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Journal").onFirst().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Family journal").fetchSemanticsNodes().isNotEmpty() }
    }

    // Off the test thread: a blocking loop here would pick up the screen's coroutines (and their toasts).
    private fun <T> io(block: suspend EzLedgerRepository.() -> T): T = repository.let { runBlocking(Dispatchers.IO) { it.block() } }

    private fun label(time: Long) = LocalizedFormatters.dateWithWeekday(time)

    private fun saveAndWait() {
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Save").fetchSemanticsNodes().isEmpty() }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun monthTableOpensDayThatIsSavedSwitchedAndExportedAsPdf() {
        val second = day(2)
        media("harbor", second)
        media("garden", day(3))
        englishFirst()
        // Each import's day shows its photo in the month table, labelled with the day the photo was made on.
        listOf(second, day(3)).forEach {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(label(it)) and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.onNode(hasText(label(second)) and hasClickAction()).performClick()
        waitFor("harbor.jpg")
        compose.onAllNodesWithText("garden.jpg").assertCountEquals(0)

        compose.onNode(hasSetTextAction() and hasText("Journal name")).performTextInput("Harbor walk")
        compose.onNodeWithText("Save").performClick()
        // Saved: editing is over (Save off) and saving too (Create PDF on).
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Save") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasText("Create PDF") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("Harbor walk", io { journalDao.getJournal("FAMILY", startOfDay(second))?.title })
        compose.onNodeWithText("Business journal").performClick()
        compose.waitUntil(10_000) { io { journalDetail(second, "BUSINESS").first().rows.size == 1 } }
        assertEquals("Harbor walk", io { journalDao.getJournal("BUSINESS", startOfDay(second))?.title })
        waitFor("harbor.jpg")

        compose.onNodeWithText("Create PDF").performClick()
        waitFor("Share PDF")
        val pdf = File(compose.activity.getExternalFilesDir(null), "journal_reports").listFiles()!!.single { it.name.endsWith("-001.pdf") }
        assertTrue(pdf.name.startsWith("DIARY_BU_"))
        val text = pdf.readText(Charsets.UTF_8)
        // The day's entry, as its timeline event.
        val event = io { JournalTimelineProjection.timelineEvent(journalDetail(second, "BUSINESS").first().rows.single()) }
        listOf("%PDF", "Harbor walk", event).forEach { assertTrue(it, it.isNotBlank() && it in text) }
        compose.onNodeWithText("Share PDF").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.prinefen.ezledger.fileprovider", uri.authority)
        assertEquals(pdf.name, uri.lastPathSegment)
    }

    @Test fun directoryAddsEditsAndDeletesProject() {
        englishFirst()
        compose.onNode(hasText("More") and hasClickAction()).performClick()
        compose.onNodeWithText("Projects").performClick()
        compose.onNodeWithText("Add").performClick()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Harbor Build")
        compose.onNode(hasSetTextAction() and hasText("Start date (yyyy-MM-dd)")).performTextInput("2026-03-01")
        compose.onNode(hasSetTextAction() and hasText("Advisor")).performTextInput("Ana")
        saveAndWait()
        waitFor("2026-03-01")
        compose.onNodeWithText("Ana").assertExists()

        compose.onNodeWithText("Edit").performClick()
        compose.onNode(hasSetTextAction() and hasText("Harbor Build")).performTextReplacement("Pier Harbor Build")
        saveAndWait()
        waitFor("Pier Harbor Build")
        compose.onNodeWithText("Ana").assertExists()

        compose.onNodeWithText("Delete").performClick()
        compose.onAllNodesWithText("Delete")[1].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Pier Harbor Build").fetchSemanticsNodes().isEmpty() }
        assertTrue(io { projectSummaries().first() }.isEmpty())
    }
}
