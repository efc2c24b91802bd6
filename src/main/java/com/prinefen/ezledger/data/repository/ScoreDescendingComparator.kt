/*
 * Orders file associations by score, highest first, by passing b before a to compareValues.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.entity.FileAssociationEntity

private class ScoreDescendingComparator() : Comparator<FileAssociationEntity> {

    override fun compare(a: FileAssociationEntity, b: FileAssociationEntity): Int =
        compareValues(b.score, a.score)


}
