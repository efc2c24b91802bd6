/*
 * Callback that flips one media id in the shared selection set.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.runtime.MutableState

import com.prinefen.ezledger.data.local.entity.MediaFileEntity

internal class ToggleSelectionAction(
    private val checked: Boolean,
    private val media: MediaFileEntity,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        // Whether to add or remove follows the checked value captured at construction. For
        // example, with checked false and id 5, {3} becomes {3, 5}.
        selected.value = if (checked) selected.value - media.id else selected.value + media.id
    }
}
