package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import com.prinefen.ezledger.data.local.entity.EventRecordEntity
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.PipelineStateEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The database is one instance for the whole class: the repairs see it empty only when they run first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class RepositoryJournalTest {
    private val context = RuntimeEnvironment.getApplication().also { I18n.install(it) }
    private val db = AppDatabase.getInstance(context)
    private val repository = EzLedgerRepository(context, db, AppPreferences(context), MediaStoreScanner(context))

    private fun at(month: Int, day: Int): Long =
        Calendar.getInstance().apply { clear(); set(2026, month - 1, day, 12, 0) }.timeInMillis

    private suspend fun media(name: String, time: Long, kind: MediaKind = MediaKind.IMAGE): Long =
        db.mediaDao().insertIgnore(listOf(MediaFileEntity(identityHash = name, uri = "content://media/$name", displayName = "$name.jpg",
            mimeType = "image/jpeg", kind = kind, sizeBytes = 10, sourceCreatedAt = time, discoveredAt = time, importedAt = time,
            isImported = true))).single()

    private suspend fun receipt(name: String, time: Long, amountMinor: Long): Long =
        db.receiptDao().insert(ReceiptEntity(sourceMediaId = media(name, time), receiptNumber = name, receiptDate = time,
            vendor = "Shop", amountMinor = amountMinor, currency = "USD", createdAt = time, updatedAt = time))

    @Test fun repairBatchesReportChangesOnEmptyThenFilledDatabase() = runBlocking {
        suspend fun repairs() = listOf(repository.repairMissingJournalContextsBatch(80).toLong(), repository.repairJournalLocationEvidenceBatch(240),
            repository.repairScreenshotJournalEvidenceBatch(40).toLong(), repository.repairWatermarkDuplicateCaptureEvidenceBatch(40).toLong(),
            repository.repairReceiptFieldDictionaries().toLong(), repository.repairDocumentArchiveActivities().toLong(),
            repository.reconcileJournalProjectionCleanup().toLong())
        assertEquals(List(7) { 0L }, repairs())
        val time = at(1, 10)
        receipt("archived", time, 100)
        media("notes", time, MediaKind.PDF)
        val screenshot = media("shot", time)
        db.pipelineStateDao().upsert(PipelineStateEntity(mediaId = screenshot, sourceType = "SCREENSHOT", geoCity = "Austin", locationSource = "OCR_MERCHANT"))
        db.journalDao().upsertEvent(EventRecordEntity(eventUid = "orphan", activityContent = "", eventDate = time, createdAt = time, updatedAt = time))
        val original = media("original", time)
        val copy = media("copy", time)
        db.fileMetadataDao().upsert(FileMetadataEntity(mediaId = original, extension = "jpg", detectedMimeType = "image/jpeg", sizeBytes = 10,
            createdAt = time, modifiedAt = time, exifLatitude = 30.27, exifLongitude = -97.74))
        db.imageAnalysisDao().upsert(ImageAnalysisEntity(mediaId = original, imageCategory = ImageCategory.PHOTO, duplicateGroupKey = "g",
            duplicateState = DuplicateState.DISCARDED, updatedAt = time))
        db.imageAnalysisDao().upsert(ImageAnalysisEntity(mediaId = copy, imageCategory = ImageCategory.PHOTO, duplicateGroupKey = "g",
            duplicateState = DuplicateState.PREFERRED, timestampWatermarkLikely = true, updatedAt = time))
        db.pipelineStateDao().upsert(PipelineStateEntity(mediaId = copy, geoAddress = "500 Congress Ave, Austin, TX", locationSource = "EXIF_GPS"))
        db.watermarkEvidenceDao().upsert(WatermarkEvidenceEntity(mediaId = copy, locationText = "500 Congress Ave, Austin, TX"))
        listOf("Costco", "costco").forEach { db.customOptionDao().insertUnfenced(CustomOptionEntity(optionType = "MERCHANT", value = it, createdAt = time)) }
        // Journal and event for the receipt, the PDF, the screenshot and the copy (the discarded original is left out);
        // the copy's footer; the screenshot; the original's address; one dictionary twin; the PDF's activity; the orphan event.
        assertEquals(listOf(4L, 1L, 1L, 1L, 1L, 1L, 1L), repairs())
        assertEquals("", db.pipelineStateDao().get(screenshot)!!.geoCity)
        assertEquals(db.watermarkEvidenceDao().get(copy)!!.resolvedLocation, db.pipelineStateDao().get(original)!!.geoAddress)
        // Every batch finds its work done, so the workers stop rescheduling.
        assertEquals(List(7) { 0L }, repairs())
    }

    @Test fun savedJournalDetailsReadBack() = runBlocking {
        val day = at(4, 2)
        receipt("saved", day, 700)
        repository.saveJournalDetails(day, "FAMILY", "Picnic", "Ann", "Sunny Austin")
        repository.saveJournalDetails(day, "FAMILY", "Picnic at the lake", "Ann, Bo", "Cloudy Austin")
        val journal = db.journalDao().getJournal("FAMILY", repository.startOfLocalDay(day))!!
        assertEquals(listOf("Picnic at the lake", "Ann, Bo", "Cloudy Austin"), listOf(journal.title, journal.participants, journal.weatherLocation))
        assertEquals(journal.id, repository.journalMonth(at(4, 1), "FAMILY").first().single().journalId)
    }

    @Test fun switchDuringBackgroundRepairMovesEveryRowOfTheDay() = runBlocking {
        val day = at(6, 10)
        val ids = (1..40).map { media("pier$it", day + it) }
        // The workers' repair runs over the just-imported files while the day is switched.
        val repair = async(Dispatchers.IO) { repository.repairMissingJournalContextsBatch(80) }
        while (ids.none { db.journalDao().getMediaContext(it) != null }) delay(1)
        repository.changeJournalType(day, "FAMILY", "BUSINESS")
        repair.await()
        val business = db.journalDao().getJournal("BUSINESS", repository.startOfLocalDay(day))!!.id
        assertEquals(ids.map { "BUSINESS" to business }, ids.map { db.journalDao().getMediaContext(it)!!.let { c -> c.journalType to c.journalId } })
    }

    @Test fun switchedDayMovesToTheOtherJournalType() = runBlocking {
        val day = at(5, 6)
        receipt("moved", day, 900)
        repository.saveJournalDetails(day, "FAMILY", "Site visit", "", "")
        repository.changeJournalType(day, "FAMILY", "BUSINESS")
        val month = at(5, 1)
        assertEquals(0, repository.journalMonth(month, "FAMILY").first().single().receiptCount)
        val business = repository.journalMonth(month, "BUSINESS").first().single()
        assertEquals(1 to 900L, business.receiptCount to business.totalMinor)
        assertEquals(business.journalId, db.journalDao().getJournal("BUSINESS", business.date)!!.id)
        repository.changeJournalType(day, "BUSINESS", "FAMILY")
        assertEquals(1, repository.journalMonth(month, "FAMILY").first().single().receiptCount)
    }

    @Test fun twoDaysOfMediaAndReceiptsSummarizeInJournalMonth() = runBlocking {
        receipt("lunch", at(3, 5), 1250)
        media("park", at(3, 5) + 60_000)
        receipt("fuel", at(3, 9), 500)
        media("clip", at(3, 9), MediaKind.VIDEO)
        val days = repository.journalMonth(at(3, 1), "FAMILY").first()
        assertEquals(listOf(repository.startOfLocalDay(at(3, 5)), repository.startOfLocalDay(at(3, 9))), days.map { it.date })
        assertEquals(listOf(listOf(1, 1, 0), listOf(1, 0, 1)), days.map { listOf(it.receiptCount, it.phonePhotoCount, it.videoCount) })
        assertEquals(listOf(mapOf("USD" to 1250L), mapOf("USD" to 500L)), days.map { it.currencyTotals })
        assertEquals(days, repository.cachedJournalMonth(at(3, 1), "FAMILY"))
    }
}
