package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity

/**
 * Ties left by previous fall back to ascending mediaId, giving a fixed order.
 */
internal class ResolveDuplicateThenBy(
    private val previous: Comparator<ImageAnalysisEntity>
) : Comparator<ImageAnalysisEntity> {
    override fun compare(a: ImageAnalysisEntity, b: ImageAnalysisEntity) = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.mediaId, b.mediaId)
}
