/*
 * Imports the picked URIs for the current import tab, records the action as a metric, schedules
 * background analysis and then reloads the paged list. The tab decides both the forced material
 * type and which work gets enqueued.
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

internal suspend fun confirmImport(
    selectedTab: ImportTab,
    repository: EzLedgerRepository,
    uris: List<Uri>,
    context: Context,
    pagingItems: LazyPagingItems<ImportItemRow>,
) {
    // Tabs in SemanticMaterialTabs pin the imported files to that tab's type, and every other tab
    // passes null.
    val forcedType = if (selectedTab in SemanticMaterialTabs) MaterialType.fromTab(selectedTab) else null
    val imported = repository.importUris(
        uris = uris,
        sync = false,
        enableOcr = false,
        forceMaterialType = forcedType,
        suppressEmptyNotice = false,
    )
    // runCatching keeps a failure in metric recording from stopping the scheduling, toast and
    // refresh below.
    runCatching {
        RuntimeMetrics.record(
            context = context,
            metricKey = "user_action",
            dimension = "IMPORT_CONFIRMED",
            count = imported.toLong(),
            lastValue = selectedTab.name,
        )
    }
    
    // Explicit Scheduling: Trigger analysis after items are possibly added
    if (imported > 0) {
        // The import queue tab gets both classification and document parsing, and the four listed
        // tabs get classification only. Any other tab, or an import count of zero, schedules
        // nothing.
        if (selectedTab == ImportTab.IMPORT_QUEUE) {
            WorkScheduler.enqueueClassification(context)
            WorkScheduler.enqueueDocumentParse(context)
        } else if (selectedTab in setOf(ImportTab.IMAGE, ImportTab.SCREENSHOT, ImportTab.BILL, ImportTab.QUOTE)) {
            WorkScheduler.enqueueClassification(context)
        }
    }

    val message = I18n.t("import.uploaded_files", "count" to imported, "type" to selectedTab.label)
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    pagingItems.refresh()
}
