package com.prinefen.ezledger.ui.components

import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.domain.model.ScannedMedia

/** Adds or removes the file's uri from the selection set. */
internal class SelectionToggle(
    private val checked: Boolean,
    private val media: ScannedMedia,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Writes a new set so the state changes; re-adding a present uri changes nothing.
        selected.value =
            if (checked) selected.value - media.uri
            else selected.value + media.uri
    }

}
