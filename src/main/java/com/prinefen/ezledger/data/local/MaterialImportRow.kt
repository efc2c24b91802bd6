/*
 * Carries one result row from a Room query: @Embedded flattens the columns of a media file entity
 * into the row, and each other field is filled from the query column of the same name.
 */
package com.prinefen.ezledger.data.local

import androidx.room.Embedded
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

/**
 * receiptId and imageCategory are nullable, so a row may lack either; physicalSourceType and
 * manualReviewResolvedBy take their defaults when a constructor call omits them.
 */
data class MaterialImportRow(
    @Embedded val media: MediaFileEntity,
    val receiptId: Long?,
    val physicalSourceType: String = "OTHER",
    val materialType: String,
    val amountMinor: Long,
    val currency: String,
    val categoryCode: String,
    val seller: String,
    val payee: String,
    val contacts: String,
    val documentDate: Long,
    val fileName: String,
    val note: String,
    val associationCount: Int,
    val needsManual: Boolean,
    val userCorrected: Boolean,
    val manualReviewedAt: Long,
    val manualReviewResolvedBy: String = "",
    val confidence: Int,
    val documentType: DocumentType,
    val imageCategory: ImageCategory?,
    val duplicateState: DuplicateState,
    val duplicateGroupKey: String,
    val effectiveDate: Long,
)
