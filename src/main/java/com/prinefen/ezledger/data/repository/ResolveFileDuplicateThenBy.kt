package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.entity.FileDuplicateEntity

/**
 * Ties left by previous fall back to ascending mediaId, giving a fixed order.
 */
internal class ResolveFileDuplicateThenBy(
    private val previous: Comparator<FileDuplicateEntity>
) : Comparator<FileDuplicateEntity> {
    override fun compare(a: FileDuplicateEntity, b: FileDuplicateEntity) = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.mediaId, b.mediaId)
}
