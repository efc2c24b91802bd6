/*
 * Records each import click as a runtime metric tagged with the selected tab's name.
 */
package com.prinefen.ezledger.ui.screens.imports

import android.content.Context

import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.diagnostics.RuntimeMetrics

internal suspend fun recordImportClick(
    context: Context,
    selectedTab: ImportTab
) {
    // Any exception from recording is discarded, so it cannot abort the caller.
    runCatching {
        RuntimeMetrics.record(
            context = context,
            metricKey = "user_action",
            dimension = "IMPORT_CLICK",
            lastValue = selectedTab.name
        )
    }
}
