/*
 * Reclassifies one media item as an ordinary, non-receipt document at the user's request. For
 * images, it first clears the receipt mark and sets the image category to OTHER. It then writes a
 * document analysis row typed OTHER, with manual review resolved by the user. Finally it records a
 * feedback row, and the function returns whatever that insert returns.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.entity.ClassificationFeedbackEntity
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

internal suspend fun EzLedgerRepository.forceAsOrdinaryBlock(media: MediaFileEntity, mediaId: Long, now: Long): Long {
        if (media.kind == MediaKind.IMAGE) {
            // Only image media get the receipt mark cleared and an image category, so other kinds
            // go straight to the document analysis step.
            mediaDao.markNotReceipt(mediaId, media.ocrAccuracy)
            // If an image analysis row exists, only its category is updated; otherwise a new row
            // with category OTHER is inserted.
            imageAnalysisDao.get(mediaId)?.let {
                imageAnalysisDao.updateCategory(mediaId, ImageCategory.OTHER, now)
            } ?: imageAnalysisDao.upsert(
                ImageAnalysisEntity(
                    mediaId = mediaId,
                    imageCategory = ImageCategory.OTHER,
                    updatedAt = now
                )
            )
        }
        // The previous row is read before the upsert so the feedback can record the old type and
        // category.
        val current = documentAnalysisDao.get(mediaId)
        // Bit 1 of the lock mask is set and the other bits are kept: a mask of 4 becomes 5, and a
        // missing row starts from 0 and becomes 1.
        val repaired = (current ?: DocumentAnalysisEntity(
            mediaId = mediaId,
            updatedAt = now
        )).copy(
            documentType = DocumentType.OTHER,
            needsManual = false,
            userCorrected = true,
            userAiLockMask = (current?.userAiLockMask ?: 0L) or 1L,
            manualReviewResolvedBy = "USER",
            manualReviewResolvedAt = now,
            updatedAt = now
        )
        documentAnalysisDao.upsert(repaired)
        // Missing old values are recorded as empty strings. The new category keeps the user's
        // existing code and falls back to "OTHER" only when it is absent.
        return classificationFeedbackDao.insert(
            ClassificationFeedbackEntity(
                mediaId = mediaId,
                oldDocumentType = current?.documentType?.name ?: "",
                newDocumentType = "OTHER",
                oldCategoryCode = current?.userCategoryCode ?: "",
                newCategoryCode = current?.userCategoryCode ?: "OTHER",
                source = "USER_FORCE_ORDINARY",
                createdAt = now
            )
        )
    }
