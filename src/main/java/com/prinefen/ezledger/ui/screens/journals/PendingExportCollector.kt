/*
 * Stores the file to export as pending, then opens the export options.
 */
package com.prinefen.ezledger.ui.screens.journals

import java.io.File

internal suspend fun pendingExportCollector(
    file: File?,
    setPendingExport: (File?) -> Unit,
    setShowExportOptions: (Boolean) -> Unit,
) {
    setPendingExport(file)
    setShowExportOptions(true)
}
