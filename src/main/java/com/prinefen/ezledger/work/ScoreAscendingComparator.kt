/*
 * Orders file associations by score, lowest first; equal scores compare equal.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.entity.FileAssociationEntity

private class ScoreAscendingComparator : Comparator<FileAssociationEntity> {
    override fun compare(a: FileAssociationEntity, b: FileAssociationEntity): Int =
        compareValues(a.score, b.score)
}
