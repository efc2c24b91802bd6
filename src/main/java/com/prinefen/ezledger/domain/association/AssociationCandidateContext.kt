/*
 * Bundles one media file with its optional analysis and metadata, plus derived category,
 * duplicate, capture-time, location and watermark values, into a single value; only media is
 * required, and every other field is nullable or defaulted.
 */
package com.prinefen.ezledger.domain.association

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity

/**
 * As a data class, equality, hashCode and copy() cover every field, so two contexts for the same
 * media differ whenever any resolved value differs.
 */
data class AssociationCandidateContext(
    val media: MediaFileEntity,
    val analysis: DocumentAnalysisEntity?,
    val metadata: FileMetadataEntity?,
    val imageCategory: ImageCategory? = null,
    val duplicateState: DuplicateState? = null,
    val timestampWatermarkLikely: Boolean = false,
    val duplicateGroupKey: String = "",
    val resolvedTakenAt: Long? = null,
    val resolvedCaptureTimeSource: String? = null,
    val resolvedLatitude: Double? = null,
    val resolvedLongitude: Double? = null,
    val watermarkEvidence: WatermarkEvidenceEntity? = null,
    val fallbackWatermarkEvidence: WatermarkEvidenceEntity? = null,
)
