/*
 * Wraps a file-association comparator and, only when that comparator reports a tie, orders by
 * updatedAt ascending, so the earlier-updated row sorts first.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.entity.FileAssociationEntity

private class UpdatedAtTieBreaker(
    private val comparator: Comparator<FileAssociationEntity>,
) : Comparator<FileAssociationEntity> {
    override fun compare(a: FileAssociationEntity, b: FileAssociationEntity): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        return compareValues(a.updatedAt, b.updatedAt)
    }
}
