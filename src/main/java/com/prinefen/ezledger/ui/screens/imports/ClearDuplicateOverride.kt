/*
 * Removes a row's local duplicate-state override once it matches the state stored on the row, so
 * the row shows its stored state again.
 */
package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.data.local.ImportItemRow

internal fun clearDuplicateOverride(
    overrideState: DuplicateState?,
    row: ImportItemRow,
    duplicateStateOverrides: SnapshotStateMap<Long, DuplicateState>,
    resolvingDuplicateIdsDelegate: MutableState<Set<Long>>
) {
    // A row whose media id is still in the resolving set keeps its override, even when the two
    // states already match.
    if (overrideState != null && overrideState == row.duplicateState &&
        row.media.id !in resolvingDuplicateIdsDelegate.value
    ) {
        duplicateStateOverrides.remove(row.media.id)
    }
}
