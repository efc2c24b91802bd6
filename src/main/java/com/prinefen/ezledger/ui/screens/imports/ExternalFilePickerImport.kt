/*
 * Imports files picked from outside the app into the repository, then records a metric. When at
 * least one file was imported, it schedules background work, shows a toast and refreshes the
 * paging list. A target material type is passed only for tabs in SemanticMaterialTabs; other tabs
 * pass null.
 */
package com.prinefen.ezledger.ui.screens.imports

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.paging.compose.LazyPagingItems
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.work.WorkScheduler

internal suspend fun importExternalFiles(
    repository: EzLedgerRepository,
    uris: List<Uri>,
    selectedTab: ImportTab,
    context: Context,
    pagingItems: LazyPagingItems<ImportItemRow>,
) {
    val targetType = if (selectedTab in SemanticMaterialTabs) MaterialType.fromTab(selectedTab) else null
    val count = repository.importUris(uris, false, false, targetType, false)
    // Metrics failures must not interrupt the import flow.
    runCatching {
        RuntimeMetrics.record(
            context,
            "user_action",
            "IMPORT_CONFIRMED",
            count.toLong(),
            lastValue = selectedTab.name,
        )
    }
    // A count of zero skips the scheduling, the toast and the refresh, so an empty or failed pick
    // leaves the list as it was.
    if (count > 0) {
        WorkScheduler.enqueueClassification(context)
        // Document parsing is queued only for the import queue tab, after classification has been
        // queued.
        if (selectedTab == ImportTab.IMPORT_QUEUE) {
            WorkScheduler.enqueueDocumentParse(context)
        }
        Toast.makeText(context, I18n.t("import.uploaded_files", "count" to count, "type" to selectedTab.label), Toast.LENGTH_SHORT).show()
        // Reloads the paging list so the newly imported rows appear.
        pagingItems.refresh()
    }
}
