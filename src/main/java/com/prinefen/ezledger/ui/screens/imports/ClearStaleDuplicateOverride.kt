/*
 * Removes a row's duplicate-state override once the row loaded from paging already reports that
 * same state, so the override no longer changes what is shown.
 */
package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.data.local.ImportItemRow

internal fun clearStaleDuplicateOverride(
    overrideState: DuplicateState?,
    row: ImportItemRow,
    duplicateStateOverrides: SnapshotStateMap<Long, DuplicateState>,
    resolvingDuplicateIds: MutableState<Set<Long>>
) {
    if (overrideState != null &&
        overrideState == row.duplicateState &&
        row.media.id !in resolvingDuplicateIds.value
    ) {
        duplicateStateOverrides.remove(row.media.id)
    }
}
