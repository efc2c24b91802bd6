/*
 * Ranks FileDuplicateEntity values by duplicate state alone: KEEP before PREFERRED before every
 * other state. Equal ranks compare as 0, leaving ties to a wrapper such as
 * ResolveFileDuplicateThenBy.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.data.local.entity.FileDuplicateEntity

internal class ResolveFileDuplicateStateComparator() : Comparator<FileDuplicateEntity> {
    override fun compare(a: FileDuplicateEntity, b: FileDuplicateEntity) = compareValues(
        when (a.duplicateState) {
            DuplicateState.KEEP -> 0
            DuplicateState.PREFERRED -> 1
            else -> 2
        },
        when (b.duplicateState) {
            DuplicateState.KEEP -> 0
            DuplicateState.PREFERRED -> 1
            else -> 2
        }
    )
}
