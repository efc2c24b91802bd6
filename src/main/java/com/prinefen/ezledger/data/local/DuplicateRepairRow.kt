/*
 * Immutable per-media snapshot of hashes, grouping key, duplicate state and score fields, carried
 * as plain data.
 */
package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory

/**
 * All eleven fields are non-null, and equality compares every one.
 */
data class DuplicateRepairRow(
    val mediaId: Long,
    val sourceCreatedAt: Long,
    val relativePath: String,
    val imageCategory: ImageCategory,
    val visualHash: String,
    val contentHash: String,
    val duplicateGroupKey: String,
    val duplicateState: DuplicateState,
    val timestampWatermarkLikely: Boolean,
    val qualityScore: Int,
    val businessDocumentRank: Int,
)
