/*
 * Applies the material type currently held in a Compose state to one media item through the
 * repository.
 */
package com.prinefen.ezledger.ui.screens.materials

import androidx.compose.runtime.MutableState

import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun forceMaterialType(
    repository: EzLedgerRepository,
    mediaId: Long,
    selectedTypeDelegate: MutableState<MaterialType>,
) {
    // The state is read once before the suspending call, so the value saved is the one selected at
    // this moment.
    val type = selectedTypeDelegate.value
    repository.forceAsMaterialType(mediaId, type)
}
