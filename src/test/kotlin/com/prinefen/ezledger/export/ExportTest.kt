package com.prinefen.ezledger.export

import android.util.Base64
import com.prinefen.ezledger.auth.AppAuthApi
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.RegistrationRequest
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.ReceiptListRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.domain.model.ExpenseAssociationDraft
import com.prinefen.ezledger.stubs.ShadowPdfDocument
import com.prinefen.ezledger.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class ExportTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun installTexts() = I18n.install(context)

    @Test fun expensePdfHoldsReceiptFields() = runBlocking {
        val media = MediaFileEntity(
            id = 7, identityHash = "h", uri = "content://none/7", displayName = "IMG_7.jpg", mimeType = "image/jpeg",
            kind = MediaKind.RECEIPT, sizeBytes = 1, sourceCreatedAt = 0, discoveredAt = 0, importedAt = 0,
        )
        val receipt = ReceiptEntity(
            id = 3, sourceMediaId = 7, receiptNumber = "R-3", receiptDate = 1_767_225_600_000, vendor = "Luigi Trattoria",
            amountMinor = 1250, currency = "USD", createdAt = 0, updatedAt = 0,
        )
        val file = ExpensePdfExporter.create(
            context, ReceiptListRow(receipt, media, 1), ExpenseAssociationDraft(project = "Harbor Build"), listOf(media), mapOf(7L to "Team lunch"),
        )
        val text = file.readText(Charsets.ISO_8859_1)
        listOf("%PDF", "Luigi Trattoria", "12.50", "Harbor Build", "Team lunch").forEach { assertTrue(it, it in text) }
        assertEquals(File(context.cacheDir, "expense_pdf/expense_3.pdf"), file)
    }

    @Test fun emailSenderPostsPdfForSignedInSessionOnly() = runBlocking {
        val server = StandInServer(Files.createTempDirectory("stand-in").toFile()).start()
        try {
            WpRuntimeConfigApi.clearCache()
            val pdf = File(context.cacheDir, "r.pdf").apply { writeBytes("%PDF-1.4 body".toByteArray()) }
            val session = AppAuthApi.register(RegistrationRequest("cy", "pw", "Cy", "Do", "", "cy@example.org"), AppLocaleSettings())
            val signedOut = EmailPdfSender.send("to@example.org", pdf, AppAuthSession()).exceptionOrNull()
            assertEquals(I18n.t("error.email_login_required"), signedOut?.message)
            assertEquals("Invalid email address", EmailPdfSender.send("to@example", pdf, session).exceptionOrNull()?.message)
            assertTrue(server.reportEmail.received().isEmpty())

            assertTrue(EmailPdfSender.send(" to@example.org ", pdf, session).isSuccess)
            val sent = JSONObject(server.reportEmail.received().single().readText())
            assertEquals("to@example.org", sent.getString("recipient"))
            assertArrayEquals(pdf.readBytes(), Base64.decode(sent.getString("pdf_base64"), Base64.DEFAULT))
        } finally {
            server.stop()
        }
    }
}
