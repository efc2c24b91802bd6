/*
 * Picks one visible member per family of near-duplicate rows, gives every member one shared group
 * key, and discards the rest. Only rows whose key or state differ are rewritten, and each rewrite
 * is counted in changed. Non-preferred ids collect in hiddenIds and are detached in one call after
 * all families.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.data.local.DuplicateRepairRow
import kotlin.jvm.internal.Ref

internal class RepairNearDuplicateFamilies(
    private val families: List<List<Int>>,
    private val hiddenIds: LinkedHashSet<Long>,
    private val repository: EzLedgerRepository,
    private val now: Long,
    private val rows: List<DuplicateRepairRow>,
    private val changed: Ref.IntRef
) {
    suspend fun run(): Unit {
        for (family in families) {
            // Family entries are indices into rows, not media ids.
            val memberRows = family.map { memberIndex -> rows[memberIndex] }
            val explicitKeep = memberRows.filter { member -> member.duplicateState == DuplicateState.KEEP }
            // Families with several explicit keeps are left untouched.
            if (explicitKeep.size > 1) {
                continue
            }
            // A single KEEP member always wins; otherwise repairPreferenceOrder picks.
            val preferred = explicitKeep.firstOrNull()
                ?: memberRows.sortedWith(repairPreferenceOrder())
                    .first()
            // Reuse the most common existing group key, else derive one from the media id range.
            val groupKey = memberRows.map { member -> member.duplicateGroupKey }
                .filter { key -> key.isNotBlank() }
                .groupingBy { key -> key }
                .eachCount()
                .maxByOrNull { entry -> entry.value }
                ?.key
                ?: "dup-family-${memberRows.minOf { member -> member.mediaId }}-${memberRows.maxOf { member -> member.mediaId }}"
            // Example: keys "a", "a", "b" and blank give "a"; all blank keys with mediaIds 7 and
            // 12 give "dup-family-7-12".
            for (row in memberRows) {
                val desiredState = when {
                    row.mediaId == preferred.mediaId -> {
                        // An explicit KEEP is not downgraded to PREFERRED.
                        if (preferred.duplicateState == DuplicateState.KEEP) DuplicateState.KEEP else DuplicateState.PREFERRED
                    }
                    else -> DuplicateState.DISCARDED
                }
                // Skipping rows that already match keeps changed a count of real writes only.
                if (row.duplicateGroupKey != groupKey || row.duplicateState != desiredState) {
                    repository.imageAnalysisDao.repairDuplicateAssignmentUnfenced(
                        row.mediaId,
                        groupKey,
                        desiredState,
                        now
                    )
                    changed.element++
                }
                if (row.mediaId != preferred.mediaId) {
                    hiddenIds += row.mediaId
                }
            }
        }
        // Ids already in hiddenIds before run are detached too.
        if (hiddenIds.isNotEmpty()) {
            repository.detachHiddenMediaRows(
                hiddenIds,
                now
            )
        }
    }
}
