/*
 * Converts each entry of a legacy JSON array into database rows, then links manually matched files
 * to receipts. The run method walks the array once. For each entry that is not deleted, it inserts
 * or reuses a media row and upserts metadata and analysis rows keyed by that media id. Receipt
 * entries also get a receipt row and a queue row. Maps from uri to id, filled during the loop, let
 * associations be resolved only after every entry has been seen, so a match may point at a receipt
 * that appears later in the array. Parsing of dates, amounts and accuracy is left to the worker.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.i18n.CurrencyResolver
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TextParseState
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.dao.upsertAll
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.MonetaryQueueEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.scanner.FileTypeClassifier
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.util.FileNumbering

import java.util.Locale

import org.json.JSONArray

/**
 * Imports the legacy JSON records into media, metadata, analysis, receipt,
 * queue and association rows.
 */
class LegacyMigrationBlock(
    private val db: AppDatabase,
    private val array: JSONArray,
    private val worker: LegacyMigrationWorker,
    private val localeSettings: AppLocaleSettings
) {
    suspend fun run() {
        val mediaDao = db.mediaDao()
        val queueDao = db.monetaryQueueDao()
        val receiptDao = db.receiptDao()
        val assocDao = db.associationDao()
        val metaDao = db.fileMetadataDao()
        val analysisDao = db.documentAnalysisDao()

        // Map each legacy uri string to the id of its new media or receipt row; a later entry with
        // the same uri overwrites the earlier id.
        val uriToMedia = mutableMapOf<String, Long>()
        val uriToReceipt = mutableMapOf<String, Long>()
        val deferredAssociations = mutableListOf<Pair<String, String>>()
        // Holds receipts whose legacy status was UPLOADED, plus the media ids that became
        // receipts; the latter are never linked as attachments.
        val archivedReceiptIds = mutableSetOf<Long>()
        val receiptMediaIds = mutableSetOf<Long>()
        val total = array.length()

        for (index in 0 until total) {
            // Elements that are not JSON objects, and entries flagged as deleted, produce no rows
            // at all.
            val item = array.optJSONObject(index) ?: continue
            if (item.optBoolean("isDeleted", false)) continue

            val uri = item.optString("uriString")
            // A missing name falls back to the index, so entry 3 without a name becomes
            // "legacy_3".
            val name = item.optString("name", "legacy_$index")
            val mime = item.optString("mimeType")
            val size = item.optLong("sizeBytes", 0)
            val imported = item.optLong("importedAtMillis", System.currentTimeMillis())
            // A missing, zero or negative source time falls back to the import time; for example,
            // sourceCreatedAtMillis 0 with importedAtMillis 5000 gives created 5000.
            val created = item.optLong("sourceCreatedAtMillis", imported).takeIf { it > 0 } ?: imported
            val category = item.optString("category")
            val isReceipt = category.equals("RECEIPT", ignoreCase = true)
            // Receipt entries are always treated as images, whatever their name or mime type say.
            val kind = if (isReceipt) MediaKind.IMAGE else FileTypeClassifier.classify(name, mime)
            val hash = MediaStoreScanner.identityHash(uri, name, size, created)

            // Receipts start as likely receipts, other images wait for candidate detection, and
            // non-images are not applicable.
            val candidate = when {
                isReceipt -> CandidateState.LIKELY_RECEIPT
                kind == MediaKind.IMAGE -> CandidateState.PENDING
                else -> CandidateState.NOT_APPLICABLE
            }
            val ocrState = if (isReceipt) OcrState.SUCCESS else OcrState.NOT_REQUIRED

            val mediaEntity = MediaFileEntity(
                identityHash = hash,
                uri = uri,
                displayName = name,
                mimeType = mime,
                kind = kind,
                sizeBytes = size,
                sourceCreatedAt = created,
                discoveredAt = imported,
                importedAt = imported,
                isImported = true,
                candidateState = candidate,
                ocrState = ocrState,
                ocrAccuracy = worker.extractAccuracy(item.optString("ocrStatus"))
            )
            // Fall back to the existing row when the insert was ignored.
            val inserted = mediaDao.insertIgnore(listOf(mediaEntity)).firstOrNull { id -> id > 0 }
                ?: mediaDao.getByUri(uri)?.id ?: continue
            // An entry reaches this point only with an id, either newly inserted or found by uri;
            // otherwise the continue above skips it entirely.
            uriToMedia[uri] = inserted

            // The extension is the text after the last dot, lowercased, so "Scan.PDF" gives "pdf"
            // and a name without a dot gives an empty string; created fills both time fields.
            metaDao.upsert(
                FileMetadataEntity(
                    inserted,
                    name.substringAfterLast('.', "").lowercase(Locale.US),
                    mime,
                    size,
                    created,
                    created,
                    updatedAt = imported
                )
            )
            // Confidence is carried over only for receipts, and the category code comes from
            // subjectText, defaulting to "OTHER".
            analysisDao.upsert(
                DocumentAnalysisEntity(
                    mediaId = inserted,
                    parseState = if (FileTypeClassifier.isLocallyParseable(kind)) TextParseState.PENDING else TextParseState.NOT_REQUIRED,
                    documentType = if (isReceipt) DocumentType.RECEIPT else DocumentType.UNKNOWN,
                    extractedText = item.optString("ocrText"),
                    confidence = if (isReceipt) worker.extractAccuracy(item.optString("ocrStatus")) else 0,
                    userCategoryCode = BusinessText.primaryAccountingCategoryCode(item.optString("subjectText", "OTHER")),
                    updatedAt = imported
                )
            )

            if (isReceipt) {
                // The worker receives the created time as the fallback for a missing or unreadable
                // receipt date.
                val receiptDate = worker.parseLegacyDate(item.optString("receiptDate"), created, localeSettings)
                // UPLOADED decides the review state, the completion time and whether the receipt
                // is checked for archiving after the loop.
                val uploaded = item.optString("status").equals("UPLOADED", ignoreCase = true)
                val recordedAt = System.currentTimeMillis()
                val rawCurrency = item.optString("currency").trim()
                val ocrText = item.optString("ocrText")
                // The first non-blank of the three address keys is used, or an empty string when
                // all are blank.
                val address = listOf(
                    item.optString("merchantAddress"),
                    item.optString("purchaseAddress"),
                    item.optString("address")
                ).firstOrNull { value -> value.isNotBlank() }.orEmpty()
                // Blank parts are dropped before joining, so an empty raw currency with OCR text
                // "TOTAL 12.00" sends just "TOTAL 12.00"; the raw currency is also passed as the
                // current code.
                val currency = CurrencyResolver.resolve(
                    text = listOf(rawCurrency, ocrText).filter { value -> value.isNotBlank() }.joinToString("\n"),
                    merchantAddress = address,
                    regionCode = localeSettings.regionCode,
                    currentCode = rawCurrency
                ).code
                val receipt = ReceiptEntity(
                    sourceMediaId = inserted,
                    receiptNumber = FileNumbering.canonical("", inserted),
                    receiptDate = receiptDate,
                    vendor = item.optString("payee", ""),
                    amountMinor = worker.parseMinor(item.optString("amount")),
                    currency = currency,
                    paymentMethod = item.optString("paymentMethod"),
                    cardLast4 = item.optString("cardLast4"),
                    subject = BusinessText.subjectCode(item.optString("subjectText", "OTHER")),
                    reviewState = if (uploaded) ReviewState.COMPLETED else ReviewState.NEEDS_CONFIRMATION,
                    ocrText = ocrText,
                    ocrAccuracy = worker.extractAccuracy(item.optString("ocrStatus")),
                    createdAt = imported,
                    updatedAt = recordedAt,
                    completedAt = if (uploaded) recordedAt else null
                )
                // A non-positive insert result falls back to the receipt already stored for this
                // media; if neither exists, the entry gets no receipt mapping, queue row or
                // archive mark.
                val receiptId = receiptDao.insert(receipt).takeIf { value -> value > 0 }
                    ?: receiptDao.getBySourceMediaId(inserted)?.id
                if (receiptId != null) {
                    uriToReceipt[uri] = receiptId
                    receiptMediaIds += inserted
                    queueDao.insertIgnore(
                        MonetaryQueueEntity(
                            mediaId = inserted,
                            enteredAt = imported,
                            source = "MIGRATION",
                            updatedAt = recordedAt
                        )
                    )
                    if (uploaded) archivedReceiptIds += receiptId
                }
            }

            // Record association for deferred processing once all receipts are known
            val assocUri = item.optString("manualMatchedReceiptUri")
            // The "__unmatched__" marker and blank values mean no manual match.
            if (assocUri.isNotBlank() && assocUri != "__unmatched__") {
                deferredAssociations.add(Pair(uri, assocUri))
            }
        }

        // One timestamp is shared by every association and completion mark written below.
        val now = System.currentTimeMillis()

        // Link manually matched media to their receipts, skipping media that are receipts themselves
        val associations = deferredAssociations.mapNotNull { (mediaUri, receiptUri) ->
            val mediaId = uriToMedia[mediaUri] ?: return@mapNotNull null
            // A pair is dropped when either uri did not end up with a row, such as a deleted or
            // skipped entry.
            val receiptId = uriToReceipt[receiptUri] ?: return@mapNotNull null
            // A media row that is itself a receipt is never attached to another receipt.
            if (mediaId in receiptMediaIds) return@mapNotNull null
            // Migrated matches become user-confirmed associations with the full score of 100.
            FileAssociationEntity(
                receiptId = receiptId,
                mediaId = mediaId,
                status = AssociationStatus.CONFIRMED,
                score = 100,
                reason = "MIGRATED_V01",
                createdAt = now,
                updatedAt = now,
                confirmedBy = "USER",
                createdBy = "USER",
                aiReviewStatus = "NOT_REVIEWED"
            )
        }
        assocDao.upsertAll(associations)

        // This must run after upsertAll, because the confirmed count includes the associations
        // just written; an uploaded receipt with no confirmed link stays unmarked.
        archivedReceiptIds.forEach { localId ->
            if (assocDao.confirmedCount(localId) > 0) {
                receiptDao.markMigratedCompleted(localId, now)
            }
        }

    }
}
