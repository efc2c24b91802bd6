package com.prinefen.ezledger.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.MainActivity
import com.prinefen.ezledger.auth.RegistrationRequest
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.stubs.ShadowPdfDocument
import com.prinefen.ezledger.stubs.StandInServer
import com.prinefen.ezledger.ui.screens.materials.MaterialDetailScreen
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class, shadows = [ShadowPdfDocument::class])
class ReceiptScreensTest {
    @get:Rule(order = 0)
    val externalStorage = object : ExternalResource() {
        override fun before() { ShadowEnvironment.addExternalDir("external") }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val repository get() = (compose.activity.application as EzLedgerApplication).container.repository

    private fun media(id: Long, name: String, kind: MediaKind) = MediaFileEntity(
        id = id, identityHash = "h$id", uri = "content://none/$id", displayName = name, mimeType = "image/jpeg", kind = kind,
        sizeBytes = 1, sourceCreatedAt = 1_767_225_600_000, discoveredAt = 0, importedAt = 0, isImported = true,
    )

    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    private fun field(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).run {
        if (label != "Email address") performScrollTo()
        performTextReplacement(value)
    }
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A fresh install asks for the language first (the choice outlives a test in the same JVM). */
    private fun chooseEnglish() {
        if (compose.onAllNodesWithText("English (United States)").fetchSemanticsNodes().isEmpty()) return
        compose.onNodeWithText("English (United States)").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Receipts") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun receiptEditedLinkedExportedAndEmailed() {
        chooseEnglish()
        val server = StandInServer(Files.createTempDirectory("stand-in").toFile()).start()
        try {
            WpRuntimeConfigApi.clearCache()
            val receiptId = runBlocking {
                repository.mediaDao.insertIgnore(listOf(media(1, "IMG_1.jpg", MediaKind.RECEIPT), media(2, "IMG_2.jpg", MediaKind.IMAGE)))
                repository.registerAppUser(RegistrationRequest("cy", "pw", "Cy", "Do", "", "cy@example.org"))
                repository.receiptDao.insert(
                    ReceiptEntity(sourceMediaId = 1, receiptNumber = "R-1", receiptDate = 1_767_225_600_000, vendor = "Old Shop",
                        amountMinor = 100, currency = "USD", createdAt = 0, updatedAt = 0)
                )
                repository.receiptDao.getBySourceMediaId(1)!!.id
            }
            compose.onNode(hasSetTextAction() and hasText("Search receipts")).performTextInput("Old Shop")
            compose.onNode(hasSetTextAction() and hasText("Old Shop")).performImeAction()
            // The search runs on the receipts list, which holds the query in its own field.
            val found = hasText("Old Shop") and hasClickAction() and !hasSetTextAction()
            compose.waitUntil(10_000) { compose.onAllNodes(found).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(found).performClick()
            waitFor("Vendor")
            field("Vendor", "Harbor Cafe")
            field("Amount", "18.75")
            button("Save")
            compose.waitUntil(10_000) { runBlocking { repository.receiptDao.getBySourceMediaId(1)!!.vendor == "Harbor Cafe" } }
            assertEquals(1875L, runBlocking { repository.receiptDao.getBySourceMediaId(1)!!.amountMinor })

            button("Link files")
            waitFor("IMG_2.jpg")
            compose.onNode(isToggleable()).performClick()
            tap("Done")
            waitFor("Unlink")
            assertEquals(listOf(2L), runBlocking { repository.associationDao.getForReceipt(receiptId).map { it.mediaId } })
            button("Unlink")
            compose.onAllNodesWithText("Unlink").onLast().performClick()
            compose.waitUntil(10_000) { runBlocking { repository.associationDao.getForReceipt(receiptId).isEmpty() } }

            button("Export PDF")
            waitFor("Email PDF")
            val text = File(compose.activity.cacheDir, "expense_pdf/expense_$receiptId.pdf").readText(Charsets.ISO_8859_1)
            listOf("Harbor Cafe", "18.75").forEach { assertTrue(it, it in text) }
            button("Email PDF")
            field("Email address", "to@example")
            tap("Send")
            waitFor("Invalid email address")
            assertTrue(server.reportEmail.received().isEmpty())
            field("Email address", "to@example.org")
            tap("Send")
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Send").fetchSemanticsNodes().isEmpty() } // closes once sent
            assertEquals("to@example.org", JSONObject(server.reportEmail.received().single().readText()).optString("recipient"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun materialDetailsSavedAndTypeChanged() {
        chooseEnglish()
        runBlocking { repository.mediaDao.insertIgnore(listOf(media(5, "scan.pdf", MediaKind.PDF).copy(isImported = false))) }
        compose.runOnUiThread { compose.activity.setContent { MaterialDetailScreen(repository, 5) {} } }
        waitFor("Vendor")
        field("Vendor", "Acme Supply")
        field("Amount", "42.00")
        button("Save")
        compose.waitUntil(10_000) { runBlocking { repository.materialAttributeDao.get(5)?.seller == "Acme Supply" } }
        assertEquals(4200L, runBlocking { repository.materialAttributeDao.get(5)!!.amountMinor })
        button("File type: PDF")
        button("Bill")
        compose.waitUntil(10_000) { runBlocking { repository.resolveMaterialType(5) == MaterialType.BILL } }
    }
}
