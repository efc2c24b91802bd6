/*
 * Resolves a duplicate for one import row and tells the user the outcome. The repository work runs
 * through ResolveDuplicateInBackground. On success the paged list reloads, and a short toast
 * labelled with the selected tab confirms the result, with its wording chosen by keepOnlyThis.
 * Whatever the outcome, the media id leaves resolvingDuplicateIds, after which
 * clearStaleDuplicateOverride may discard that id's override.
 */
package com.prinefen.ezledger.ui.screens.imports

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.paging.compose.LazyPagingItems

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun resolveDuplicateAndNotify(
    repository: EzLedgerRepository,
    context: Context,
    selectedTab: ImportTab,
    pagingItems: LazyPagingItems<ImportItemRow>,
    duplicateStateOverrides: SnapshotStateMap<Long, DuplicateState>,
    resolvingDuplicateIds: MutableState<Set<Long>>,
    row: ImportItemRow,
    mediaId: Long,
    keepOnlyThis: Boolean
) {
    try {
        ResolveDuplicateInBackground(
            repository = repository,
            mediaId = mediaId,
            kind = row.media.kind,
            keepOnlyThis = keepOnlyThis
        )
        pagingItems.refresh()
        Toast.makeText(
            context,
            if (keepOnlyThis) I18n.t("duplicate.kept_type", "type" to selectedTab.label) else I18n.t("duplicate.hidden_type", "type" to selectedTab.label),
            Toast.LENGTH_SHORT
        ).show()
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than treated as a failed update, so no error toast
        // appears.
        throw e
    } catch (e: Throwable) {
        // On any other failure, the optimistic override is dropped and the list reloads to show
        // the stored state.
        duplicateStateOverrides.remove(mediaId)
        pagingItems.refresh()
        Toast.makeText(context, I18n.t("duplicate.update_failed"), Toast.LENGTH_LONG).show()
    } finally {
        // Runs on success, failure and cancellation alike, so the id is never left marked as
        // resolving.
        resolvingDuplicateIds.value = resolvingDuplicateIds.value - mediaId
    }
}
