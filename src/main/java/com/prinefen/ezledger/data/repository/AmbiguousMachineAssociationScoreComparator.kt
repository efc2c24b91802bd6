/*
 * Sorts file associations by descending score, because compareValues receives b's score before
 * a's.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.entity.FileAssociationEntity

private class AmbiguousMachineAssociationScoreComparator : Comparator<FileAssociationEntity> {
    override fun compare(a: FileAssociationEntity, b: FileAssociationEntity): Int {
        return compareValues(b.score, a.score)
    }
}
