/*
 * Carries one query result row for the import list, with the media file's own columns read in flat
 * through Room's @Embedded beside receipt, association, manual-review, classification and
 * duplicate fields.
 */
package com.prinefen.ezledger.data.local

import androidx.room.Embedded
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

/**
 * The receipt fields are nullable, so a media row with no receipt values can still be read; the
 * other fields have defaults, so a row built in code may omit them, leaving documentType UNKNOWN
 * and primaryAccountingCategory "OTHER".
 */
data class ImportItemRow(
    @Embedded val media: MediaFileEntity,
    val receiptId: Long?,
    val vendor: String?,
    val amountMinor: Long?,
    val currency: String?,
    val receiptDate: Long?,
    val reviewState: ReviewState?,
    val newBadgeClearedAt: Long? = null,
    val associationCount: Int,
    val aiAssociationCount: Int = 0,
    val firstAssociationUri: String? = null,
    val firstAssociationName: String? = null,
    val firstAssociationKind: MediaKind? = null,
    val needsManual: Boolean = false,
    val manualReasonMask: Long = 0,
    val userCorrected: Boolean = false,
    val manualReviewResolvedBy: String = "",
    val documentType: DocumentType = DocumentType.UNKNOWN,
    val primaryAccountingCategory: String = "OTHER",
    val imageCategory: ImageCategory? = null,
    val duplicateState: DuplicateState? = null,
    val duplicateGroupKey: String? = null,
    val timestampWatermarkLikely: Boolean = false,
    val effectiveDate: Long = 0
)
