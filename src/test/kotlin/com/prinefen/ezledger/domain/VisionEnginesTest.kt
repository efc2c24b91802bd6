package com.prinefen.ezledger.domain

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TextParseState
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.domain.ai.QuickReceiptClassifier
import com.prinefen.ezledger.domain.ai.ReceiptOcrEngine
import com.prinefen.ezledger.domain.document.LocalDocumentParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** Task listeners run on the main looper, so it runs on its own thread (INSTRUMENTATION_TEST). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class VisionEnginesTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun png(width: Int, height: Int, lines: List<String>, step: Float, draw: Canvas.() -> Unit = {}): String {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { textSize = step * 0.45f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 24f, step * (i + 0.8f), paint) }
        canvas.draw()
        val file = File.createTempFile("img", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    @Test fun receiptOcrReadsVendorDateAndTotal() = runBlocking {
        val receipt = png(
            900, 1100,
            listOf("WALMART", "123 Main St", "Date: 12/05/2026", "2 Milk 9.00", "SUBTOTAL 10.00", "TAX 0.80", "TOTAL 10.80", "VISA APPROVED"),
            120f,
        )
        val parsed = ReceiptOcrEngine(context).use { it.recognize(receipt, 0L, "receipt.png") }
        assertEquals("Walmart", parsed.vendor)
        assertEquals(1080L, parsed.amountMinor)
        assertEquals("2026-12-05", SimpleDateFormat("yyyy-MM-dd").format(Date(parsed.receiptDate)))
    }

    @Test fun classifierReadsQrCode() = runBlocking {
        val matrix = QRCodeWriter().encode("https://example.com/r/12345", BarcodeFormat.QR_CODE, 300, 300)
        val image = png(300, 340, listOf("TOTAL 10.80"), 40f) {
            val ink = Paint()
            for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
                if (matrix[x, y]) drawRect(x.toFloat(), 40f + y, x + 1f, 41f + y, ink)
            }
        }
        val result = QuickReceiptClassifier(context).use { it.classify(image) }
        assertTrue(result.labels.toString(), "qr:https://example.com/r/12345" in result.labels)
    }

    @Test fun documentParserReadsPdfTextLayer() = runBlocking {
        val pdf = File.createTempFile("doc", ".pdf").apply {
            writeText("%PDF-1.4\n1 0 obj << >> stream\nBT (Invoice 4471 from Acme Supplies Limited) Tj T* (Total due 250.00 USD, payable by 2026-12-31) Tj ET\nendstream endobj\n%%EOF\n")
        }
        val media = MediaFileEntity(
            identityHash = "h", uri = Uri.fromFile(pdf).toString(), displayName = "doc.pdf", mimeType = "application/pdf",
            kind = MediaKind.PDF, sizeBytes = pdf.length(), sourceCreatedAt = 0, discoveredAt = 0, importedAt = 0,
        )
        val result = LocalDocumentParser(context).extract(media)
        assertEquals(TextParseState.SUCCESS, result.state)
        assertEquals("Invoice 4471 from Acme Supplies Limited\nTotal due 250.00 USD, payable by 2026-12-31", result.text)
    }

    @Test fun documentParserReadsSpreadsheetSharedStrings() = runBlocking {
        val xlsx = File.createTempFile("sheet", ".xlsx")
        ZipOutputStream(xlsx.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("xl/sharedStrings.xml"))
            zip.write("<sst><si><t>Marriott Hotel lodging receipt</t></si><si><t>Total paid 312.40</t></si></sst>".toByteArray())
            zip.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml"))
            zip.write("<worksheet><sheetData><row><c t=\"s\"><v>0</v></c></row><row><c t=\"s\"><v>1</v></c></row></sheetData></worksheet>".toByteArray())
        }
        val media = MediaFileEntity(
            identityHash = "x", uri = Uri.fromFile(xlsx).toString(), displayName = "sheet.xlsx", kind = MediaKind.EXCEL,
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", sizeBytes = xlsx.length(),
            sourceCreatedAt = 0, discoveredAt = 0, importedAt = 0,
        )
        val text = LocalDocumentParser(context).extract(media).text
        listOf("Marriott Hotel lodging receipt", "Total paid 312.40").forEach { assertTrue(text, it in text) }
    }
}
