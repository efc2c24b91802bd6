package com.prinefen.ezledger.work

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.MainActivity
import com.prinefen.ezledger.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowEnvironment

/** A receipt photo and a QR image shared to MainActivity, run through the app's own WorkManager with AI off. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SharedReceiptPhotoAccountingTest {
    private val server = StandInServer(Files.createTempDirectory("stand-in").toFile())
    private val app get() = RuntimeEnvironment.getApplication() as EzLedgerApplication
    private val dir = Files.createTempDirectory("share").toFile()

    @get:Rule val compose = createEmptyComposeRule()

    @Before fun start() {
        server.start()
        ShadowEnvironment.addExternalDir("external")
    }
    @After fun stop() = server.stop()

    private fun png(name: String, bitmap: Bitmap) = File(dir, name).also { out ->
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun row(sql: String) = app.container.database.openHelper.readableDatabase.query(sql)
        .use { c -> if (c.moveToFirst()) (0 until c.columnCount).map { c.getString(it) } else emptyList() }

    @Test fun sharedReceiptPhotoIsMappedToAccountingCodes() {
        val receipt = Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
            val paint = Paint().apply { textSize = 54f; isAntiAlias = true }
            listOf("HARBOR CAFE", "12 Pier Road", "Date: 12/10/2026", "Latte 4.50", "Sandwich 14.25", "TOTAL 18.75", "VISA APPROVED")
                .forEachIndexed { i, line -> canvas.drawText(line, 24f, 120f * (i + 0.8f), paint) }
        }
        val qr = QRCodeWriter().encode("https://example.org/pay/4471", BarcodeFormat.QR_CODE, 600, 600)
        val files = listOf(png("harbor.png", receipt),
            png("qr.png", Bitmap.createBitmap(IntArray(600 * 600) { if (qr[it % 600, it / 600]) Color.BLACK else Color.WHITE }, 600, 600, Bitmap.Config.ARGB_8888)))
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { Uri.fromFile(it) }))
        ActivityScenario.launch<MainActivity>(share).use {
            compose.onNodeWithText("English (United States)").performClick()
            compose.onNodeWithText("Save").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("More")).fetchSemanticsNodes().isNotEmpty() }
            val codes = "SELECT d.quickBooksAccount, d.xeroAccount, d.zohoBooksAccount FROM document_analysis d " +
                "JOIN processing_task t ON t.mediaId = d.mediaId AND t.taskType = 'ACCOUNT_MAP' AND t.state = 'DONE'"
            repeat(120) { if (row(codes).isEmpty()) Thread.sleep(500) }
            // The cafe receipt's OCR category (meals) picks the codes.
            assertEquals(listOf("Meals and Entertainment", "Entertainment", "Meals and Entertainment"), row(codes))
            // The classifier's labels for the QR image are kept.
            assertTrue(row("SELECT localVisualLabels FROM document_analysis d JOIN media_file m ON m.id = d.mediaId WHERE m.displayName = 'qr.png'")
                .single().split('|').contains("qr:https://example.org/pay/4471"))
        }
    }
}
