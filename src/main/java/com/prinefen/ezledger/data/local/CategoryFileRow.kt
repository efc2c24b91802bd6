/*
 * Immutable record that combines one media file's location, size and kind with an optional receipt
 * link, amounts, dates and classification, privacy and duplicate attributes. It holds data only
 * and has no behaviour.
 */
package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.ContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.PrivacyLevel

/**
 * Only receiptId, receiptNumber and currency are nullable, so a row can describe media with no
 * receipt attached. Data-class equality compares all twenty fields.
 */
data class CategoryFileRow(
    val mediaId: Long,
    val receiptId: Long?,
    val receiptNumber: String?,
    val uri: String,
    val displayName: String,
    val kind: MediaKind,
    val sizeBytes: Long,
    val materialType: String,
    val documentType: DocumentType,
    val contentType: ContentType,
    val localVisualLabels: String,
    val businessCategoryCode: String,
    val amountMinor: Long,
    val currency: String?,
    val eventDate: Long,
    val classificationSource: ClassificationSource,
    val classificationConfidence: Int,
    val privacyLevel: PrivacyLevel,
    val duplicateState: DuplicateState,
    val isDuplicate: Boolean,
)
