/*
 * Changes one media file's material type on the IO dispatcher and reports the result. On success
 * it clears the pending media and preview state and refreshes that day's journal data. On failure
 * it logs and shows a toast. The changingMaterialType flag is reset in every case.
 */
package com.prinefen.ezledger.ui.screens.journals

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun changeMaterialType(
    repository: EzLedgerRepository,
    mediaEntity: MediaFileEntity,
    nextType: MaterialType,
    day: Long,
    pendingTypeMedia: MutableState<MediaFileEntity?>,
    previewStartMediaId: MutableState<Long?>,
    previewMediaItems: MutableState<List<MediaFileEntity>>,
    context: Context,
    changingMaterialType: MutableState<Boolean>
) {
    try {
        // Any exception from the update is captured in result instead of propagating, so one of
        // the two branches below always runs.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                repository.updateMediaMaterialType(mediaEntity.id, nextType)
            }
        }
        if (result.isSuccess) {
            pendingTypeMedia.value = null
            previewStartMediaId.value = null
            previewMediaItems.value = emptyList()
            // The refresh spans from the start of the given day to nextLocalDay of that start,
            // which is a single local day.
            val dayStart = startOfDay(day)
            // A failed refresh is ignored; the type change itself succeeded.
            runCatching {
                repository.refreshJournalRange(dayStart, nextLocalDay(dayStart))
            }
        }
        if (result.isFailure) {
            Log.e("JournalDetail", "Failed to change file type for mediaId=${mediaEntity.id}", result.exceptionOrNull())
            Toast.makeText(context, I18n.t("error.update_failed"), Toast.LENGTH_LONG).show()
        }
    } finally {
        // Runs even if the toast, the refresh setup or cancellation throws, so the flag never
        // stays stuck at true.
        changingMaterialType.value = false
    }
}
