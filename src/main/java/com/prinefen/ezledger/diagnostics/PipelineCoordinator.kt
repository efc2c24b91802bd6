/*
 * Builds and saves one pipeline state row per media item from its media record, file metadata,
 * document and image analysis, receipt date, and the row saved before. refresh reads all of these,
 * settles source type, event time and its label, local date, GPS and location fields, then upserts
 * the whole row. recordResolvedLocation and recordEmbeddedDocumentType patch a saved row. When no
 * row exists yet, they call refresh to create one and read it back. If there is still no row, they
 * return without writing. Screenshots lose location data unless the user supplied it.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.PipelineStateEntity
import com.prinefen.ezledger.domain.classification.SourceEvidenceClassifier
import com.prinefen.ezledger.util.JournalScreenshotPolicy
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

class PipelineCoordinator(context: Context) {

    private val db = AppDatabase.getInstance(context.applicationContext)

    suspend fun refresh(
        mediaId: Long,
        stage: String,
        reason: String = "",
        classificationReason: String = ""
    ) {
        // If the media row is missing, nothing is written. Every other lookup may return null, and
        // each later branch treats null as absent.
        val media = db.mediaDao().getById(mediaId) ?: return
        val metadata = db.fileMetadataDao().get(mediaId)
        val documentAnalysis = db.documentAnalysisDao().get(mediaId)
        val imageAnalysis = db.imageAnalysisDao().get(mediaId)
        val old = db.pipelineStateDao().get(mediaId)

        val observedSourceType = SourceEvidenceClassifier.sourceType(media, metadata)
        // A known earlier source type wins, except when a generic image type can be narrowed down.
        val sourceType = when {
            // A null old row makes old?.sourceType null, so this branch catches it; that is why
            // old!! in the else branch cannot fail.
            old?.sourceType.isNullOrBlank() || old?.sourceType == "UNKNOWN" -> observedSourceType
            // Example: an old DOWNLOAD_IMAGE with an observed SCREENSHOT becomes SCREENSHOT, while
            // an old CAMERA_PHOTO with an observed SCREENSHOT stays CAMERA_PHOTO.
            old?.sourceType in setOf("IMAGE_OTHER", "DOWNLOAD_IMAGE") &&
                observedSourceType in setOf("CAMERA_PHOTO", "SCREENSHOT") -> observedSourceType
            else -> old!!.sourceType
        }
        val manualMaterialType = db.materialAttributeDao().get(mediaId)?.materialTypeOverride
        // This check uses the merged source type, not the freshly observed one, so a kept earlier
        // type can decide screenshot identity.
        val screenshotIdentity = JournalScreenshotPolicy.isScreenshot(
            materialType = manualMaterialType,
            imageCategory = imageAnalysis?.imageCategory?.name,
            sourceType = sourceType,
            path = media.relativePath,
            displayName = media.displayName
        )
        val semanticType = SourceEvidenceClassifier.semanticType(documentAnalysis, imageAnalysis)
        val receiptEpoch = db.receiptDao().getBySourceMediaId(mediaId)
            ?.receiptDate
            ?.takeIf { it > 0L }
        val isCaptureMedia = media.kind == MediaKind.IMAGE || media.kind == MediaKind.RECEIPT || media.kind == MediaKind.VIDEO

        // The receipt date only counts as the event time for receipts, bills and quotes.
        val receiptDateEligible = semanticType in setOf(
            "RECEIPT", "BILL", "QUOTE"
        ) && receiptEpoch != null

        // Zero or negative timestamps count as absent. Capture media try EXIF, source-created,
        // file-created and then file-modified times before any receipt date. Other media try the
        // receipt date first and then the same chain. Example: an IMAGE with exifTakenAt 0,
        // sourceCreatedAt 0 and createdAt 5000 gets 5000 even when a receipt date exists.
        val eventAt = when {
            screenshotIdentity -> JournalScreenshotPolicy.archiveDate(
                media.sourceCreatedAt,
                metadata?.createdAt ?: 0L,
                metadata?.modifiedAt ?: 0L,
                media.discoveredAt
            )
            isCaptureMedia && (metadata?.exifTakenAt ?: 0L) > 0L -> metadata?.exifTakenAt ?: 0L
            isCaptureMedia && media.sourceCreatedAt > 0L -> media.sourceCreatedAt
            isCaptureMedia && (metadata?.createdAt ?: 0L) > 0L -> metadata?.createdAt ?: 0L
            isCaptureMedia && (metadata?.modifiedAt ?: 0L) > 0L -> metadata?.modifiedAt ?: 0L
            // The !! holds because receiptDateEligible already requires receiptEpoch to be
            // non-null.
            receiptDateEligible -> receiptEpoch!!
            (metadata?.exifTakenAt ?: 0L) > 0L -> metadata?.exifTakenAt ?: 0L
            media.sourceCreatedAt > 0L -> media.sourceCreatedAt
            (metadata?.createdAt ?: 0L) > 0L -> metadata?.createdAt ?: 0L
            (metadata?.modifiedAt ?: 0L) > 0L -> metadata?.modifiedAt ?: 0L
            else -> 0L
        }
        // These branches must stay in the same order as eventAt's, so that the label names the
        // timestamp that was actually chosen. Reordering only one of them mislabels the date.
        val eventSource = when {
            screenshotIdentity -> "SCREENSHOT_FILE_DATE"
            // The metadata's own captureTimeSource is used unless it is null or "UNKNOWN".
            isCaptureMedia && (metadata?.exifTakenAt ?: 0L) > 0L -> metadata?.captureTimeSource?.takeIf { it != "UNKNOWN" } ?: "CAPTURE_METADATA"
            isCaptureMedia && media.sourceCreatedAt > 0L -> "MEDIA_SOURCE_CREATED"
            isCaptureMedia && (metadata?.createdAt ?: 0L) > 0L -> "FILE_CREATED"
            isCaptureMedia && (metadata?.modifiedAt ?: 0L) > 0L -> "FILE_MODIFIED"
            receiptDateEligible -> "RECEIPT_DATE"
            (metadata?.exifTakenAt ?: 0L) > 0L -> metadata?.captureTimeSource?.takeIf { it != "UNKNOWN" } ?: "CAPTURE_METADATA"
            media.sourceCreatedAt > 0L -> "MEDIA_SOURCE_CREATED"
            (metadata?.createdAt ?: 0L) > 0L -> "FILE_CREATED"
            (metadata?.modifiedAt ?: 0L) > 0L -> "FILE_MODIFIED"
            else -> "UNKNOWN"
        }
        // runCatching falls back to the system zone if the configured zone id is invalid, or if
        // reading the settings throws.
        val configuredZone = runCatching { ZoneId.of(I18n.localeSettings().timeZoneId) }.getOrDefault(ZoneId.systemDefault())
        // The date is an ISO yyyy-MM-dd string in the chosen zone. With no usable timestamp it
        // stays empty, not an epoch-zero date.
        val eventDate = if (eventAt > 0L) {
            Instant.ofEpochMilli(eventAt).atZone(configuredZone).toLocalDate().toString()
        } else {
            ""
        }

        // Both coordinates must be present; a latitude without a longitude counts as no GPS.
        val gpsPresent = !screenshotIdentity && metadata?.exifLatitude != null && metadata.exifLongitude != null
        // Example: GPS present with geoSource "NONE" or null yields "EXIF_GPS".
        val observedGeoSource = when {
            !gpsPresent -> "NONE"
            else -> metadata?.geoSource?.takeIf { it != "NONE" } ?: "EXIF_GPS"
        }

        val freshEmbedded = SourceEvidenceClassifier.embeddedDocumentType(sourceType, semanticType, documentAnalysis)
        val embeddedDocumentType = when {
            // A newly detected embedded type always replaces the stored one.
            freshEmbedded != "UNKNOWN" -> freshEmbedded
            // Screenshots keep an earlier embedded document type when no new one is found.
            semanticType == "SCREENSHOT" && !old?.embeddedDocumentType.isNullOrBlank() -> old!!.embeddedDocumentType
            else -> "UNKNOWN"
        }

        // Text fields are cut to fixed lengths before saving. City, address and OCR address are
        // only carried over or cleared here, never set. A blank reason keeps the stored reason,
        // and confidence falls back from document analysis to the old row and then to 0.
        val entity = PipelineStateEntity(
            mediaId = mediaId,
            sourceType = sourceType,
            semanticType = semanticType,
            embeddedDocumentType = embeddedDocumentType,
            stage = stage.take(40),
            stageReason = reason.take(500),
            sourceDate = eventAt.coerceAtLeast(0L),
            sourceDateSource = eventSource,
            latitude = metadata?.takeIf { !screenshotIdentity }?.exifLatitude,
            longitude = metadata?.takeIf { !screenshotIdentity }?.exifLongitude,
            geoCity = when {
                // A screenshot clears location text unless the stored location came from the user.
                screenshotIdentity && old?.locationSource != "USER" -> ""
                else -> old?.geoCity.orEmpty()
            },
            geoAddress = when {
                screenshotIdentity && old?.locationSource != "USER" -> ""
                else -> old?.geoAddress.orEmpty()
            },
            ocrAddress = when {
                screenshotIdentity && old?.locationSource != "USER" -> ""
                else -> old?.ocrAddress.orEmpty()
            },
            locationSource = when {
                screenshotIdentity && old?.locationSource != "USER" -> "NONE"
                // On non-screenshots, fresh GPS replaces the stored location source, even one
                // marked USER.
                gpsPresent -> observedGeoSource
                else -> old?.locationSource ?: "NONE"
            },
            locationSemantic = when {
                screenshotIdentity && old?.locationSource != "USER" -> "NONE"
                gpsPresent -> "CAPTURE_LOCATION"
                else -> old?.locationSemantic ?: "NONE"
            },
            eventLocalDate = eventDate,
            classificationReason = classificationReason.take(1000).ifBlank { old?.classificationReason.orEmpty() },
            classificationConfidence = documentAnalysis?.classificationConfidence
                ?: old?.classificationConfidence
                ?: 0,
            updatedAt = System.currentTimeMillis()
        )
        // The upsert writes every field, so a value not merged above is lost.
        db.pipelineStateDao().upsert(entity)
    }

    suspend fun recordResolvedLocation(
        mediaId: Long,
        city: String,
        address: String = "",
        ocrAddress: String = "",
        source: String,
        semantic: String
    ) {
        // A row is created only when none exists, and here its stage is METADATA_READY. If refresh
        // wrote nothing, for example because the media is missing, the method returns.
        val old = db.pipelineStateDao().get(mediaId) ?: run {
            refresh(mediaId, "METADATA_READY", "location-evidence")
            db.pipelineStateDao().get(mediaId) ?: return
        }
        // The media may be null here, so path and name fall back to empty strings for the
        // screenshot test.
        val media = db.mediaDao().getById(mediaId)
        // Screenshots only keep a location the user entered.
        val screenshot = JournalScreenshotPolicy.isScreenshot(
            materialType = db.materialAttributeDao().get(mediaId)?.materialTypeOverride,
            imageCategory = db.imageAnalysisDao().get(mediaId)?.imageCategory?.name,
            sourceType = old.sourceType,
            path = media?.relativePath.orEmpty(),
            displayName = media?.displayName.orEmpty()
        ) && source != "USER"
        // copy keeps every other field of the stored row. Screenshot detection here uses the
        // stored sourceType rather than recomputing it.
        db.pipelineStateDao().upsert(old.copy(
            geoCity = if (screenshot) "" else city.trim().take(120),
            geoAddress = if (screenshot) "" else address.trim().take(240),
            ocrAddress = if (screenshot) "" else ocrAddress.trim().take(240),
            locationSource = if (screenshot) "NONE" else source.take(40),
            locationSemantic = if (screenshot) "NONE" else semantic.take(40),
            updatedAt = System.currentTimeMillis()
        ))
    }

    suspend fun recordEmbeddedDocumentType(mediaId: Long, documentType: String) {
        // Example: " receipt " becomes "RECEIPT"; any other type returns before the database is
        // touched.
        val normalized = documentType.trim().uppercase(Locale.ROOT)
        if (normalized !in setOf("RECEIPT", "BILL", "QUOTE")) return
        val old = db.pipelineStateDao().get(mediaId) ?: run {
            // A missing row is first built with stage OCR_COMPLETE, whose computed embedded type
            // is then overwritten below.
            refresh(mediaId, "OCR_COMPLETE", "embedded-document-evidence")
            db.pipelineStateDao().get(mediaId) ?: return
        }
        // This write skips the screenshot and freshness rules that refresh applies, so a later
        // refresh may replace the value.
        db.pipelineStateDao().upsert(
            old.copy(
                embeddedDocumentType = normalized,
                updatedAt = System.currentTimeMillis()
            )
        )
    }
}
