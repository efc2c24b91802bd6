package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity

/**
 * Ties from thisBy fall back to ascending mediaId, giving a fixed order.
 */
internal class ResolveDuplicateThenBy(
    private val thisBy: Comparator<ImageAnalysisEntity>
) : Comparator<ImageAnalysisEntity> {
    override fun compare(a: ImageAnalysisEntity, b: ImageAnalysisEntity) = thisBy.compare(a, b).takeIf { it != 0 } ?: compareValues(a.mediaId, b.mediaId)
}
