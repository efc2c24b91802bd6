package com.prinefen.ezledger.ui.screens.imports

import android.content.Context

import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.diagnostics.RuntimeMetrics

internal suspend fun recordImportClick(
    context: Context,
    selectedTab: ImportTab
) {
    // A failed metrics write is swallowed and never interrupts the import click.
    runCatching {
        RuntimeMetrics.record(
            context = context,
            category = "user_action",
            action = "IMPORT_CLICK",
            detail = selectedTab.name
        )
    }
}
