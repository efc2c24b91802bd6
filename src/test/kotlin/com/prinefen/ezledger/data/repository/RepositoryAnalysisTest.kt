package com.prinefen.ezledger.data.repository

import androidx.exifinterface.media.ExifInterface
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.core.model.TextParseState
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.dao.upsertAll
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.domain.model.ParsedReceipt
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoryAnalysisTest {
    private val ctx = RuntimeEnvironment.getApplication().also { I18n.install(it) }
    private val db = AppDatabase.getInstance(ctx)
    private val repo = EzLedgerRepository(ctx, db, AppPreferences(ctx), MediaStoreScanner(ctx))

    private suspend fun media(uri: String, kind: MediaKind = MediaKind.IMAGE): MediaFileEntity {
        val id = db.mediaDao().insertIgnore(listOf(MediaFileEntity(identityHash = uri, uri = uri, displayName = "a.jpg",
            mimeType = "image/jpeg", kind = kind, sizeBytes = 10, sourceCreatedAt = 1, discoveredAt = 1, importedAt = 1,
            isImported = true))).single()
        return db.mediaDao().getById(id)!!
    }

    private fun parsed(vendor: String, amountMinor: Long) = ParsedReceipt(receiptDate = 1_700_000_000_000, vendor = vendor,
        amountMinor = amountMinor, currency = "USD", taxMinor = null, subtotalMinor = null, paymentMethod = "", cardLast4 = "",
        invoiceNumber = "", merchantAddress = "", subject = "", accuracy = 90, ocrText = "TOTAL", isReceipt = true)

    @Test fun ocrResultCreatesThenUpdatesTheReceipt() = runBlocking {
        val m = media("file:///r1.jpg")
        val id = repo.saveOcrResult(m, parsed("Cafe", 1250))!!
        assertEquals(id, repo.saveOcrResult(m, parsed("Cafe Nero", 1500)))
        val r = db.receiptDao().getBySourceMediaId(m.id)!!
        assertEquals(listOf("Cafe Nero", 1500L, "USD", 1_700_000_000_000L), listOf(r.vendor, r.amountMinor, r.currency, r.receiptDate))
    }

    @Test fun documentParseIsCommittedAndAFailureIsRecorded() = runBlocking {
        val m = media("file:///d1.pdf", MediaKind.PDF)
        repo.commitDocumentParseAnalysis(m, DocumentAnalysisEntity(mediaId = m.id, parseState = TextParseState.SUCCESS,
            documentType = DocumentType.INVOICE, updatedAt = 1))
        repo.recordDocumentParseFailure(m, IllegalStateException("broken pdf"))
        assertEquals(DocumentType.INVOICE, db.documentAnalysisDao().get(m.id)!!.documentType)
        val rows = db.openHelper.readableDatabase.query("SELECT status, error FROM analysis_revision WHERE mediaId = ? ORDER BY id",
            arrayOf<Any?>(m.id)).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) + ":" + c.getString(1)) } }
        assertEquals(listOf("COMMITTED:", "FAILED:broken pdf"), rows)
    }

    @Test fun cloudAiTaskIsQueuedAndClaimed() = runBlocking {
        val m = media("file:///c1.jpg")
        repo.enqueueCloudAi(m.id)
        assertEquals(listOf(m.id), db.processingTaskDao().claim(TaskType.CLOUD_AI, 5, 60_000L).map { it.mediaId })
    }

    @Test fun evidenceRequeuesAssociationOfNearbyReceiptsOnly() = runBlocking {
        val photo = media("file:///n0.jpg")
        val near = media("file:///n1.jpg")
        val far = media("file:///n2.jpg")
        repo.saveOcrResult(near, parsed("Near", 100).copy(receiptDate = 1 + 60_000))
        repo.saveOcrResult(far, parsed("Far", 100).copy(receiptDate = 1 + 30L * 24 * 3600 * 1000))
        assertEquals(1, repo.requeueNearbyReceiptAssociationsForEvidence(photo.id, onlyUnlinkedReceipts = false, scheduleWorker = false))
        assertEquals(listOf(1, 0), listOf(near, far).map { db.processingTaskDao().activeCountForMedia(it.id, TaskType.ASSOCIATE) })
    }

    @Test fun hiddenDuplicateLosesItsReceiptLinksAndWork() = runBlocking {
        val hidden = media("file:///h1.jpg")
        val evidence = media("file:///h2.jpg")
        val receiptId = repo.saveOcrResult(hidden, parsed("Shop", 100))!!
        db.associationDao().upsertAll(listOf(FileAssociationEntity(receiptId = receiptId, mediaId = evidence.id,
            status = AssociationStatus.CONFIRMED, score = 90, reason = "TIME", createdAt = 1, updatedAt = 1)))
        db.processingTaskDao().enqueue(listOf(ProcessingTaskEntity(mediaId = hidden.id, taskType = TaskType.ASSOCIATE, createdAt = 1, updatedAt = 1)))
        repo.detachHiddenMedia(listOf(hidden.id))
        assertNull(db.receiptDao().getBySourceMediaId(hidden.id))
        assertEquals(0, db.associationDao().getForReceipt(receiptId).size)
        assertEquals(0, db.processingTaskDao().activeCountForMedia(hidden.id, TaskType.ASSOCIATE))
    }

    @Test fun exifRefreshReadsDateAndPlace() = runBlocking {
        val file = File(ctx.cacheDir, "exif.jpg").apply { writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09")
            setLatLong(22.25, 114.5)
            saveAttributes()
        }
        val m = media("file://${file.path}")
        assertTrue(repo.refreshImageExifMetadata(m.id, false))
        val meta = db.fileMetadataDao().get(m.id)!!
        assertEquals(SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2024:05:06 07:08:09")!!.time, meta.exifTakenAt)
        assertEquals(22.25, meta.exifLatitude!!, 1e-4)
        assertEquals(114.5, meta.exifLongitude!!, 1e-4)
        assertEquals("EXIF_GPS", meta.geoSource)
    }
}
