/*
 * Bundles a receipt and its media file with optional document analysis, file metadata and existing
 * expense association, plus an optional fallback watermark time and purchase coordinates that
 * default to null.
 */
package com.prinefen.ezledger.domain.association

import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ExpenseAssociationEntity
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity

data class AssociationSourceContext(
    val receipt: ReceiptEntity,
    val media: MediaFileEntity,
    val analysis: DocumentAnalysisEntity?,
    val metadata: FileMetadataEntity?,
    val expense: ExpenseAssociationEntity?,
    val fallbackWatermarkTime: Long? = null,
    val purchaseLatitude: Double? = null,
    val purchaseLongitude: Double? = null
)
