package com.prinefen.ezledger.work

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.prinefen.ezledger.AppIntake
import com.prinefen.ezledger.EzLedgerApplication
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A receipt photo and a QR image shared to MainActivity, run through the app's own WorkManager with AI off. */
class SharedReceiptPhotoAccountingTest : AppIntake() {
    private fun row(sql: String) = (app as EzLedgerApplication).container.database.openHelper.readableDatabase.query(sql)
        .use { c -> if (c.moveToFirst()) (0 until c.columnCount).map { c.getString(it) } else emptyList() }

    @Test fun sharedReceiptPhotoIsMappedToAccountingCodes() {
        val qr = QRCodeWriter().encode("https://example.org/pay/4471", BarcodeFormat.QR_CODE, 600, 600)
        val qrImage = File(dir, "qr.png").apply {
            val bitmap = Bitmap.createBitmap(IntArray(600 * 600) { if (qr[it % 600, it / 600]) Color.BLACK else Color.WHITE }, 600, 600, Bitmap.Config.ARGB_8888)
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        launch(receipt("harbor.png", harborCafe), Uri.fromFile(qrImage)) {
            val codes = "SELECT d.quickBooksAccount, d.xeroAccount, d.zohoBooksAccount FROM document_analysis d " +
                "JOIN processing_task t ON t.mediaId = d.mediaId AND t.taskType = 'ACCOUNT_MAP' AND t.state = 'DONE'"
            waitUntil(60) { row(codes).isNotEmpty() }
            // The cafe receipt's OCR category (meals) picks the codes.
            assertEquals(listOf("Meals and Entertainment", "Entertainment", "Meals and Entertainment"), row(codes))
            // The classifier's labels for the QR image are kept.
            assertTrue(row("SELECT localVisualLabels FROM document_analysis d JOIN media_file m ON m.id = d.mediaId WHERE m.displayName = 'qr.png'")
                .single().split('|').contains("qr:https://example.org/pay/4471"))
        }
    }
}
