/*
 * Orders ids left tied by an earlier comparator by the rank
 * syncDerivedDuplicateMaterialAttributesStateRank computes from the image and file state maps,
 * lower rank first.
 */
package com.prinefen.ezledger.data.repository

class StateRankTiebreaker(
    private val previous: java.util.Comparator<Long>,
    private val imageStates: Map<Long, ImageAttributeState>,
    private val fileStates: Map<Long, FileAttributeState>,
) : java.util.Comparator<Long> {
    override fun compare(a: Long, b: Long): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
            syncDerivedDuplicateMaterialAttributesStateRank(imageStates, fileStates, a),
            syncDerivedDuplicateMaterialAttributesStateRank(imageStates, fileStates, b),
        )
}
