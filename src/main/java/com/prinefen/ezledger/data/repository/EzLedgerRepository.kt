package com.prinefen.ezledger.data.repository

import android.content.Context
import com.prinefen.ezledger.core.model.CloudAiState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.JournalDaySummary
import com.prinefen.ezledger.data.local.JournalDetailData
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.data.local.entity.EventRecordEntity
import com.prinefen.ezledger.data.local.entity.JournalRecordEntity
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.PipelineStateEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity
import com.prinefen.ezledger.data.local.isJournalPhotoVisible
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.ui.screens.journals.nextLocalDay
import com.prinefen.ezledger.ui.screens.journals.startOfDay
import com.prinefen.ezledger.util.FieldOptionNormalizer
import com.prinefen.ezledger.util.JournalScreenshotPolicy
import com.prinefen.ezledger.util.JournalTimelineProjection
import com.prinefen.ezledger.util.WatermarkEvidenceResolver
import java.util.Calendar
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn

/**
 * The one door to the app's data: the screens and the workers read and write through it. Member
 * bodies that stand in their own files beside this one (extension functions, flows, collectors)
 * are this class's own code and are called from here.
 */
class EzLedgerRepository(
    val context: Context,
    val database: AppDatabase,
    val preferences: AppPreferences,
    val mediaStoreScanner: MediaStoreScanner,
) {
    val mediaDao = database.mediaDao()
    val receiptDao = database.receiptDao()
    val associationDao = database.associationDao()
    val expenseAssociationDao = database.expenseAssociationDao()
    val imageAnalysisDao = database.imageAnalysisDao()
    val documentAnalysisDao = database.documentAnalysisDao()
    val fileMetadataDao = database.fileMetadataDao()
    val watermarkEvidenceDao = database.watermarkEvidenceDao()
    val journalDao = database.journalDao()
    val customOptionDao = database.customOptionDao()
    val classificationFeedbackDao = database.classificationFeedbackDao()
    val mediaChangeQueueDao = database.mediaChangeQueueDao()
    val scanDao = database.scanSessionDao()
    val taskDao = database.processingTaskDao()

    // ---- A/B. Settings, language, account and session ----

    // ---- end of A/B ----

    // ---- C. Scanning, import and the dashboard ----

    // ---- end of C ----

    // ---- D. Analysis results and the pipeline ----

    // ---- end of D ----

    // ---- E. Receipts, materials, associations and the projects/customers directory ----

    // ---- end of E ----

    // ---- F. Journals ----

    /** Month snapshots in insertion order, so the oldest are dropped first (JournalMonthFlow). */
    val journalMonthSnapshotCache: MutableMap<String, List<JournalDaySummary>> =
        Collections.synchronizedMap(LinkedHashMap())
    val journalDetailSnapshotCache: MutableMap<String, JournalDetailData> = ConcurrentHashMap()
    private val journalTimelineCache = ConcurrentHashMap<String, List<JournalSourceRow>>()

    fun journalMonthSnapshotKey(start: Long, journalType: String): String = "$journalType:$start"

    fun journalCacheKey(date: Long, journalType: String): String = "$journalType:$date"

    fun cacheJournalTimeline(date: Long, journalType: String, rows: List<JournalSourceRow>) {
        journalTimelineCache[journalCacheKey(date, journalType)] = rows
    }

    /** A row without a BUSINESS context belongs to the family journal. */
    fun journalTypeFor(row: JournalSourceRow): String =
        if (row.journalType.equals("BUSINESS", ignoreCase = true)) "BUSINESS" else "FAMILY"

    fun effectiveEventDate(row: JournalSourceRow): Long = JournalTimelineProjection.effectiveTime(row)

    fun startOfLocalDay(at: Long): Long = startOfDay(at)

    fun journalMonth(monthStart: Long, journalType: String): Flow<List<JournalDaySummary>> {
        val monthEnd = Calendar.getInstance().apply { timeInMillis = monthStart; add(Calendar.MONTH, 1) }.timeInMillis
        return JournalMonthFlow(journalDao.observeSourceRowsBetween(monthStart, monthEnd), this, monthStart, journalType)
            .flowOn(Dispatchers.Default)
    }

    fun cachedJournalMonth(monthStart: Long, journalType: String): List<JournalDaySummary> =
        journalMonthSnapshotCache[journalMonthSnapshotKey(monthStart, journalType)].orEmpty()

    /** Counts the day's rows of journalType; receipts count once each, totals are kept per currency. */
    fun summarizeJournalDay(date: Long, journalType: String, rows: List<JournalSourceRow>): JournalDaySummary {
        val items = JournalTimelineProjection.canonicalRows(rows.filter { journalTypeFor(it) == journalType })
        val receipts = items.filter { it.materialType == "RECEIPT" && it.receiptId != null }.distinctBy { it.receiptId }
        val currencyTotals = receipts.filter { (it.amountMinor ?: 0L) != 0L }
            .groupBy { it.currency.orEmpty() }
            .mapValues { (_, group) -> group.sumOf { it.amountMinor ?: 0L } }
        return JournalDaySummary(
            date = date,
            journalType = journalType,
            journalId = items.firstNotNullOfOrNull { it.journalId },
            activityCount = JournalTimelineProjection.eventGroups(items).size,
            totalMinor = currencyTotals.values.sum(),
            currencyTotals = currencyTotals,
            placeCount = JournalTimelineProjection.journalLocationGroups(items).count { it.displayAddress.isNotBlank() },
            phonePhotoCount = items.count { it.materialType == "PHOTO" && it.isJournalPhotoVisible(false) },
            screenshotCount = items.count(JournalTimelineProjection::isScreenshot),
            otherFileCount = items.count { it.materialType !in setOf("RECEIPT", "BILL", "QUOTE", "PHOTO", "SCREENSHOT", "VIDEO") },
            videoCount = items.count { it.kind == MediaKind.VIDEO },
            receiptCount = receipts.size,
            unlinkedCount = receipts.count { it.associationCount == 0 },
        )
    }

    /** Recomputes the per-day caches of both journal types for the days in [start, endExclusive). */
    suspend fun refreshJournalRange(start: Long, endExclusive: Long) {
        val rows = journalDao.getSourceRowsBetween(start, endExclusive)
        rows.map { startOfLocalDay(effectiveEventDate(it)) }.distinct().forEach { date ->
            listOf("FAMILY", "BUSINESS").forEach { type -> JournalDetailFlow(this, flowOf(rows), date, type).first() }
        }
    }

    /** Saves the day's journal record, creating it on first save, and links the day's rows of that type to it. */
    suspend fun saveJournalDetails(day: Long, journalType: String, title: String, participants: String, weatherLocation: String) {
        val date = startOfLocalDay(day)
        val now = System.currentTimeMillis()
        val journalId = ensureJournal(journalType, date, now)
        journalDao.updateJournalDetails(journalType, date, title.trim(), participants.trim(), weatherLocation.trim(), now)
        updateJournalDayContexts(date, journalType, journalType, journalId)
    }

    private suspend fun ensureJournal(journalType: String, date: Long, now: Long): Long =
        journalDao.getJournal(journalType, date)?.id ?: journalDao.upsertJournal(
            JournalRecordEntity(journalUid = "$journalType-$date", journalType = journalType, journalDate = date, title = "", createdAt = now, updatedAt = now)
        )

    /** Moves the day's rows of previousJournalType, and its journal record, to targetType. */
    suspend fun changeJournalType(day: Long, previousJournalType: String, targetType: String) {
        if (previousJournalType == targetType) return
        val date = startOfLocalDay(day)
        val targetJournalId = journalDao.getJournal(targetType, date)?.id
            ?: journalDao.getJournal(previousJournalType, date)?.let {
                journalDao.upsertJournal(it.copy(journalUid = "$targetType-$date", journalType = targetType, updatedAt = System.currentTimeMillis()))
            }
        updateJournalDayContexts(date, previousJournalType, targetType, targetJournalId)
    }

    /** Gives the contexts of the day's rows of journalType (created where missing) targetType and journalId. */
    private suspend fun updateJournalDayContexts(date: Long, journalType: String, targetType: String, journalId: Long?) {
        val now = System.currentTimeMillis()
        journalDao.getSourceRowsBetween(date, nextLocalDay(date))
            .filter { journalTypeFor(it) == journalType && startOfLocalDay(effectiveEventDate(it)) == date }
            .forEach { row ->
                val media = journalDao.getMediaContext(row.mediaId) ?: MediaLinkContextEntity(mediaId = row.mediaId, updatedAt = now)
                journalDao.upsertMediaContext(media.copy(journalType = targetType, journalId = journalId, updatedAt = now))
                row.receiptId?.let { receiptId ->
                    val receipt = journalDao.getReceiptContext(receiptId) ?: ReceiptLinkContextEntity(receiptId = receiptId, updatedAt = now)
                    journalDao.upsertReceiptContext(receipt.copy(journalType = targetType, journalId = journalId, updatedAt = now))
                }
            }
    }

    /**
     * Gives imported files and receipts whose context lacks an event or a journal both: the day's
     * journal of the row's type and an event of its own. Returns how many were repaired.
     */
    suspend fun repairMissingJournalContextsBatch(batchSize: Int): Int {
        val mediaIds = journalDao.mediaIdsMissingJournalContext(batchSize).toSet()
        val receiptIds = if (mediaIds.size < batchSize) journalDao.receiptIdsMissingJournalContext(batchSize - mediaIds.size).toSet() else emptySet()
        if (mediaIds.isEmpty() && receiptIds.isEmpty()) return 0
        val now = System.currentTimeMillis()
        var repaired = 0
        for (row in journalDao.getSourceRowsBetween(0L, Long.MAX_VALUE)) {
            val receiptId = row.receiptId?.takeIf { it in receiptIds }
            if (row.mediaId !in mediaIds && receiptId == null) continue
            val at = effectiveEventDate(row)
            val type = journalTypeFor(row)
            val journalId = ensureJournal(type, startOfLocalDay(at), now)
            val eventId = row.eventId ?: journalDao.getEventByUid("media-${row.mediaId}")?.id ?: journalDao.upsertEvent(
                EventRecordEntity(eventUid = "media-${row.mediaId}", activityContent = "", eventDate = startOfLocalDay(at), eventAt = at, createdAt = now, updatedAt = now)
            )
            if (receiptId != null) {
                val context = journalDao.getReceiptContext(receiptId) ?: ReceiptLinkContextEntity(receiptId = receiptId, journalType = type, updatedAt = now)
                journalDao.upsertReceiptContext(context.copy(eventId = eventId, journalId = journalId, updatedAt = now))
            } else {
                val context = journalDao.getMediaContext(row.mediaId) ?: MediaLinkContextEntity(mediaId = row.mediaId, journalType = type, updatedAt = now)
                journalDao.upsertMediaContext(context.copy(eventId = eventId, journalId = journalId, updatedAt = now))
            }
            repaired++
        }
        return repaired
    }

    /** Resolves watermark footer locations that have no resolved location yet; returns how many were stored. */
    suspend fun repairJournalLocationEvidenceBatch(batchSize: Int): Long {
        var repaired = 0L
        for (row in journalDao.getSourceRowsBetween(0L, Long.MAX_VALUE)) {
            if (repaired >= batchSize) break
            val footer = row.watermarkLocationText.orEmpty()
            if (footer.isBlank() || !row.watermarkResolvedLocation.isNullOrBlank()) continue
            val resolved = WatermarkEvidenceResolver.resolveLocation(
                watermark = footer,
                nativeAddresses = listOfNotNull(row.pipelineGeoAddress, row.pipelineGeoCity, row.eventGeoAddress, row.eventGeoCity)
            ).display
            val evidence = watermarkEvidenceDao.get(row.mediaId) ?: continue
            if (resolved.isBlank()) continue
            watermarkEvidenceDao.upsert(evidence.copy(resolvedLocation = resolved, updatedAt = System.currentTimeMillis()))
            repaired++
        }
        return repaired
    }

    /**
     * Puts screenshots that still carry a capture date or an automatic location back to their file
     * date without a location, in their pipeline state and their events. Returns how many were repaired.
     */
    suspend fun repairScreenshotJournalEvidenceBatch(limit: Int): Int {
        val now = System.currentTimeMillis()
        val pipelineStateDao = database.pipelineStateDao()
        val ids = journalDao.screenshotEvidenceRepairIds(limit).distinct()
        ids.forEach { mediaId ->
            val media = mediaDao.getById(mediaId) ?: return@forEach
            val metadata = fileMetadataDao.get(mediaId)
            val state = pipelineStateDao.get(mediaId) ?: PipelineStateEntity(mediaId = mediaId, sourceType = "SCREENSHOT")
            val userLocation = state.locationSource == "USER"
            pipelineStateDao.upsert(
                state.copy(
                    sourceDate = JournalScreenshotPolicy.archiveDate(media.sourceCreatedAt, metadata?.createdAt ?: 0L, metadata?.modifiedAt ?: 0L, media.discoveredAt),
                    sourceDateSource = JournalScreenshotPolicy.TIME_SOURCE,
                    geoCity = if (userLocation) state.geoCity else "",
                    geoAddress = if (userLocation) state.geoAddress else "",
                    ocrAddress = if (userLocation) state.ocrAddress else "",
                    locationSource = if (userLocation) state.locationSource else "NONE",
                    updatedAt = now
                )
            )
            journalDao.sanitizeScreenshotEvents(mediaId, now)
        }
        return ids.size
    }

    /**
     * Gives originals of watermarked copies the copy's footer location as their capture address;
     * returns how many were given one.
     */
    suspend fun repairWatermarkDuplicateCaptureEvidenceBatch(limit: Int): Int {
        val pipelineStateDao = database.pipelineStateDao()
        var repaired = 0
        var after = 0L
        while (repaired < limit) {
            val ids = journalDao.watermarkHiddenOriginalIdsNeedingCaptureAddress(after, limit)
            if (ids.isEmpty()) break
            after = ids.last()
            for (id in ids) {
                val groupKey = imageAnalysisDao.get(id)?.duplicateGroupKey.orEmpty()
                val footer = imageAnalysisDao.groupMembers(groupKey)
                    .filter { it.mediaId != id && it.timestampWatermarkLikely }
                    .firstNotNullOfOrNull { copy ->
                        watermarkEvidenceDao.get(copy.mediaId)?.let { it.resolvedLocation.ifBlank { it.locationText } }?.takeIf(String::isNotBlank)
                    } ?: continue
                val state = pipelineStateDao.get(id) ?: PipelineStateEntity(mediaId = id)
                pipelineStateDao.upsert(
                    state.copy(
                        geoAddress = footer.take(240),
                        locationSource = "WATERMARK_OCR",
                        locationSemantic = "CAPTURE_LOCATION",
                        updatedAt = System.currentTimeMillis()
                    )
                )
                if (++repaired >= limit) break
            }
        }
        return repaired
    }

    /** Merges receipt field dictionary entries that normalise to the same value; returns the rows changed. */
    suspend fun repairReceiptFieldDictionaries(): Int =
        FieldOptionNormalizer.dictionaryTypes.sumOf { customOptionDao.deduplicateType(it) }

    suspend fun repairDocumentArchiveActivities(): Int =
        journalDao.repairUnrecognizedDocumentActivities(JournalTimelineProjection.DOCUMENT_ARCHIVE_EVENT)

    /** Drops orphaned events and automatic screenshot locations; returns the rows changed. */
    suspend fun reconcileJournalProjectionCleanup(): Int =
        journalDao.deleteOrphanGeneratedEvents() + journalDao.clearAutoScreenshotLocations(System.currentTimeMillis())

    /** Asks cloud AI about photos whose journal event is still unrecognized; returns how many were asked about. */
    suspend fun enqueueJournalQualityAiReview(): Int {
        if (!preferences.settings.first().aiSmartRecognitionEnabled) return 0
        var queued = 0
        journalDao.getSourceRowsBetween(0L, Long.MAX_VALUE)
            .filter { it.kind == MediaKind.IMAGE && !JournalTimelineProjection.isScreenshot(it) }
            .filter { JournalTimelineProjection.timelineEvent(it) == JournalTimelineProjection.UNRECOGNIZED_EVENT }
            .forEach { row ->
                val analysis = documentAnalysisDao.get(row.mediaId) ?: return@forEach
                if (analysis.cloudState != CloudAiState.NOT_REQUESTED || analysis.userAiLockMask != 0L) return@forEach
                documentAnalysisDao.markCloudPending(row.mediaId)
                queued++
            }
        return queued
    }

    // ---- end of F ----
}
