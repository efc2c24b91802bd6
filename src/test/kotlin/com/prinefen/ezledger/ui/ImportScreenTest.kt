package com.prinefen.ezledger.ui

import android.app.AppOpsManager
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.MainActivity
import com.prinefen.ezledger.stubs.ShadowPdfProcessor
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.entity.FileDuplicateEntity
import com.prinefen.ezledger.ui.screens.imports.saveMaterialEdit
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class, qualifiers = "w400dp-h900dp", shadows = [ShadowPdfProcessor::class])
class ImportScreenTest {
    private lateinit var download: File

    // Files in the public Download folder, which the in-app picker walks directly.
    @get:Rule(order = 0)
    val files = object : ExternalResource() {
        override fun before() {
            ShadowEnvironment.addExternalDir("external")
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
            download = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }
            File(download, "memo.txt").writeText("lunch with client")
            File(download, "memo-copy.txt").writeText("lunch with client")
            File(download, "report.pdf").writeText("%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 200 100] >> endobj\n%%EOF\n")
            ZipOutputStream(File(download, "bundle.zip").outputStream()).use { it.putNextEntry(ZipEntry("inside/receipt.jpg")); it.write(1) }
            // Files whose previews can't be read: two deleted after import, and a first sheet past the 512 KiB preview cap.
            File(download, "gone.txt").writeText("moved away")
            File(download, "gone.eml").writeText("From: shop@example.com")
            ZipOutputStream(File(download, "big.xlsx").outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml"))
                zip.write(("<worksheet><sheetData>" + "<row><c><v>1</v></c></row>".repeat(30_000) + "</sheetData></worksheet>").toByteArray())
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    // Idles the main looper between checks: the preview's loaders post their results to it.
    private fun waitFor(text: String, inDialog: Boolean = false, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        compose.onAllNodes(if (inDialog) hasText(text) and hasAnyAncestor(isDialog()) else hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun preview(name: String, content: String) {
        compose.onNodeWithText(name).performScrollTo().performClick()
        waitFor(content, inDialog = true)
        compose.onNode(hasText("Back") and hasClickAction()).performClick()
    }

    @Test
    fun listsPicksHidesDuplicatesAndPreviewsFiles() {
        compose.onNodeWithText("English (United States)").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasText("Import") and hasClickAction()).assertExists() }.isSuccess }
        val repository = (compose.activity.application as EzLedgerApplication).container.repository
        runBlocking {
            repository.importUris(listOf("memo.txt", "memo-copy.txt", "gone.txt", "gone.eml", "big.xlsx").map { Uri.fromFile(File(download, it)) }, sync = false, suppressEmptyNotice = true)
            listOf("gone.txt", "gone.eml").forEach { File(download, it).delete() }
            val (memo, copy) = listOf("memo.txt", "memo-copy.txt").map { repository.mediaDao.getByUri(Uri.fromFile(File(download, it)).toString())!! }
            repository.fileDuplicateDao.upsertUnfenced(FileDuplicateEntity(memo.id, MediaKind.DOCUMENT, 17, duplicateGroupKey = "g", duplicateState = DuplicateState.KEEP, updatedAt = 1))
            repository.fileDuplicateDao.upsertUnfenced(FileDuplicateEntity(copy.id, MediaKind.DOCUMENT, 17, duplicateGroupKey = "g", duplicateState = DuplicateState.PENDING_REVIEW, updatedAt = 1))
        }
        compose.onNode(hasText("Import") and hasClickAction()).performClick()

        // The placed files are listed on their tab; hiding the duplicate takes it off the list.
        compose.onNode(hasText("Document") and hasClickAction()).performScrollTo().performClick()
        waitFor("memo-copy.txt")
        compose.onNodeWithText("memo.txt").assertExists()
        compose.onNodeWithText("Hide duplicate").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("memo-copy.txt")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("memo.txt").assertExists()

        // The seller and amount saved on a file without a receipt (the row's Edit dialog saves them so) show on its row.
        runBlocking { saveMaterialEdit(repository, repository.mediaDao.getByUri(Uri.fromFile(File(download, "memo.txt")).toString())!!.id, 4200, "Airport Taxi") }
        waitFor("Airport Taxi · 42.00", substring = true)

        // Rows whose thumbnails can't be read show a placeholder; the app stays up.
        waitFor("gone.txt")
        compose.onNode(hasText("Excel") and hasClickAction()).performScrollTo().performClick()
        waitFor("big.xlsx")
        compose.onNode(hasText("Email") and hasClickAction()).performScrollTo().performClick()
        waitFor("gone.eml")

        // Two files picked in the in-app picker join the import queue.
        compose.onNode(hasText("Import queue") and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("Import from phone").performClick()
        waitFor("bundle.zip")
        compose.onNodeWithText("bundle.zip").performClick()
        compose.onNodeWithText("report.pdf").performClick()
        compose.onNodeWithText("Import 2").performClick()
        waitFor("bundle.zip")
        waitFor("report.pdf")

        // The preview shows the text, the archive's entries and, for the PDF, its first page.
        preview("memo.txt", "lunch with client")
        preview("bundle.zip", "inside/receipt.jpg")
        compose.onNodeWithText("report.pdf").performScrollTo().performClick()
        waitFor("Type: application/pdf", inDialog = true)
        waitFor("Page 1 / 1", inDialog = true)
        compose.onNode(hasContentDescription("PDF first page") and hasAnyAncestor(isDialog())).assertExists()
        compose.onNodeWithText("Tap for details").performClick()
        waitFor("File type: PDF")
    }
}
