package com.prinefen.ezledger.data.local.entity

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory

/**
 * One row per image in image_analysis; hashes and group key default empty and duplicateState
 * NOT_CHECKED until the duplicate pass has run.
 */
data class ImageAnalysisEntity(
    val mediaId: Long,
    val imageCategory: ImageCategory,
    val visualHash: String = "",
    val contentHash: String = "",
    val duplicateGroupKey: String = "",
    val duplicateState: DuplicateState = DuplicateState.NOT_CHECKED,
    val timestampWatermarkLikely: Boolean = false,
    val qualityScore: Int = 0,
    val updatedAt: Long,
)
