/*
 * Adapts beginEdit into a one-argument callback that takes the summary chosen for editing.
 */
package com.prinefen.ezledger.ui.screens.projects

import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.data.local.ProjectCustomerSummary

/**
 * The summary is passed as the last argument; every other input is fixed when this callback is
 * created.
 */
internal fun beginEditAction(
    metadata: Map<Long, DirectoryMeta>,
    editError: MutableState<String?>,
    editing: MutableState<ProjectCustomerSummary?>,
    draftName: MutableState<String>,
    draftStart: MutableState<Long>,
    draftEnd: MutableState<Long>,
    draftAdvisor: MutableState<String>
): (ProjectCustomerSummary) -> Unit = { summary ->
    beginEdit(metadata, editError, editing, draftName, draftStart, draftEnd, draftAdvisor, summary)
}
