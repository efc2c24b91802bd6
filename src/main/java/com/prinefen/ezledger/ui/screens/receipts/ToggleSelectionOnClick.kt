/*
 * Click handler that flips one media id in the shared selection set, deciding from the checked
 * value captured at construction.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.runtime.MutableState

import com.prinefen.ezledger.data.local.entity.MediaFileEntity

internal class ToggleSelectionOnClick(
    private val checked: Boolean,
    private val media: MediaFileEntity,
    private val selected: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        // Assigning a new set updates the state. For example, checked true with id 7 turns {3, 7}
        // into {3}; unchecked adds 7, and adding an existing id changes nothing.
        selected.value =
            if (checked) selected.value - media.id
            else selected.value + media.id
    }
}
