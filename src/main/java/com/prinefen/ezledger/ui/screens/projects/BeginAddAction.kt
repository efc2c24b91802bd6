/*
 * Wraps add-entry setup in a no-argument callback for a UI event.
 */
package com.prinefen.ezledger.ui.screens.projects

import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.data.local.ProjectCustomerSummary

/**
 * The lambda captures the state holders themselves, so every call gives beginAdd the same live
 * objects.
 */
internal fun beginAddAction(
    editError: MutableState<String?>,
    editing: MutableState<ProjectCustomerSummary?>,
    draftName: MutableState<String>,
    draftStart: MutableState<Long>,
    draftEnd: MutableState<Long>,
    draftAdvisor: MutableState<String>,
    adding: MutableState<Boolean>
): () -> Unit = {
    beginAdd(editError, editing, draftName, draftStart, draftEnd, draftAdvisor, adding)
}
