package com.prinefen.ezledger.work

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.core.model.TextParseState
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * Each worker runs on rows the test inserts, built as WorkManager builds it (no work-testing artifact is served).
 * The follow-up work the workers enqueue is recorded by WorkManager but not run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class PipelineWorkersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val db get() = (context as EzLedgerApplication).container.database

    @Before fun initWorkManager() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().setExecutor { }.build())
        // The database outlives a test method: each starts from empty tables.
        db.clearAllTables()
    }

    private inline fun <reified W : CoroutineWorker> runWorker(): androidx.work.ListenableWorker.Result {
        val executor = java.util.concurrent.Executor { it.run() }
        val done = { SettableFuture.create<Void>().apply { set(null) } }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor), Configuration.Builder().build().workerFactory,
            ProgressUpdater { _, _, _ -> done() }, ForegroundUpdater { _, _, _ -> done() },
        )
        val worker = W::class.java.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(context, params)
        return runBlocking { worker.doWork() }
    }

    // A fixed name: createTempFile's random digits can read as a date stamp, which flags a timestamp watermark.
    private fun file(suffix: String, write: (File) -> Unit) = kotlin.io.path.createTempDirectory("work").toFile().resolve("work$suffix").also(write)

    private fun png(lines: List<String>) = file(".png") { out ->
        val bitmap = Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { textSize = 54f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 24f, 120f * (i + 0.8f), paint) }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private suspend fun media(file: File, kind: MediaKind, at: Long, dir: String = "DCIM/Camera/", mime: String = "image/png"): Long =
        db.mediaDao().insertIgnore(listOf(MediaFileEntity(
            identityHash = file.path, uri = Uri.fromFile(file).toString(), displayName = file.name, mimeType = mime,
            kind = kind, sizeBytes = file.length(), sourceCreatedAt = at, discoveredAt = at, importedAt = at,
            relativePath = dir, isImported = true))).single()

    private suspend fun task(mediaId: Long, type: TaskType) {
        val now = System.currentTimeMillis()
        db.processingTaskDao().enqueue(listOf(ProcessingTaskEntity(mediaId = mediaId, taskType = type, createdAt = now, updatedAt = now)))
    }

    @Test fun receiptPhotoIsClassifiedThenOcrFillsItsReceipt() = runBlocking {
        val image = png(listOf("WALMART", "123 Main St", "Date: 12/05/2026", "2 Milk 9.00", "SUBTOTAL 10.00", "TAX 0.80", "TOTAL 10.80", "VISA APPROVED"))
        val id = media(image, MediaKind.IMAGE, 1L)
        task(id, TaskType.CLASSIFY)
        runWorker<ClassificationWorker>()
        // The local classifier keeps a photo with financial text UNCERTAIN and hands it to OCR.
        assertEquals(CandidateState.UNCERTAIN, db.mediaDao().getById(id)!!.candidateState)
        assertEquals(ImageCategory.UNCLASSIFIED, db.imageAnalysisDao().get(id)!!.imageCategory)
        assertEquals(1, db.processingTaskDao().activeCount(TaskType.OCR))
        runWorker<OcrWorker>()
        val receipt = db.receiptDao().getBySourceMediaId(id)!!
        assertEquals("Walmart", receipt.vendor)
        assertEquals(1080L, receipt.amountMinor)
        assertEquals("2026-12-05", SimpleDateFormat("yyyy-MM-dd").format(Date(receipt.receiptDate)))
    }

    @Test fun textPdfIsParsedAndItsAnalysisStored() = runBlocking {
        val pdf = file(".pdf") {
            it.writeText("%PDF-1.4\n1 0 obj << >> stream\nBT (Invoice 4471 from Acme Supplies Limited) Tj T* (Total due 250.00 USD, payable by 2026-12-31) Tj ET\nendstream endobj\n%%EOF\n")
        }
        val id = media(pdf, MediaKind.PDF, 1L, "Documents/", "application/pdf")
        task(id, TaskType.DOCUMENT_PARSE)
        runWorker<DocumentParseWorker>()
        val analysis = db.documentAnalysisDao().get(id)!!
        assertEquals(TextParseState.SUCCESS, analysis.parseState)
        assertTrue(analysis.extractedText, "Acme Supplies" in analysis.extractedText)
        assertEquals(1, db.processingTaskDao().activeCount(TaskType.ACCOUNT_MAP))
    }

    @Test fun photosTakenNearAReceiptAreSuggested() = runBlocking {
        val at = 1_765_000_000_000L
        val receiptMedia = media(png(listOf("TOTAL 10.80")), MediaKind.IMAGE, at)
        val receiptId = db.receiptDao().insert(ReceiptEntity(sourceMediaId = receiptMedia, receiptNumber = "1",
            receiptDate = at, vendor = "Shop", amountMinor = 1080, createdAt = at, updatedAt = at))
        val photos = listOf(at - 5 * 60_000L, at + 7 * 60_000L, at + 3 * 24 * 3_600_000L).mapIndexed { i, taken ->
            media(png(listOf("photo $i")), MediaKind.IMAGE, taken).also {
                db.imageAnalysisDao().upsert(ImageAnalysisEntity(it, ImageCategory.PHOTO, "v$i", "c$i", duplicateState = DuplicateState.UNIQUE, updatedAt = at))
            }
        }
        task(receiptMedia, TaskType.ASSOCIATE)
        runWorker<AssociationWorker>()
        val suggested = db.associationDao().getForReceipt(receiptId)
        assertEquals(photos.take(2).toSet(), suggested.map { it.mediaId }.toSet())
        assertTrue(suggested.all { it.status == AssociationStatus.SUGGESTED })
    }

    @Test fun identicalFilesAreMarkedAsDuplicates() = runBlocking {
        val ids = (1..2).map { n -> media(file(".pdf") { it.writeText("%PDF-1.4 same bytes") }, MediaKind.PDF, n.toLong(), "Download/", "application/pdf") }
        runWorker<FileDuplicateWorker>()
        val rows = ids.map { db.fileDuplicateDao().get(it)!! }
        assertEquals(1, rows.map { it.duplicateGroupKey }.distinct().size)
        assertEquals(listOf(DuplicateState.PREFERRED, DuplicateState.DISCARDED), rows.map { it.duplicateState })
    }
}
