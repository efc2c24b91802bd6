/*
 * Loads the picker's file list for one import tab by delegating to the repository's
 * configuredPickerFiles, suspending until it returns.
 */
package com.prinefen.ezledger.ui.components

import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.domain.model.ScannedMedia

internal suspend fun loadPickerFiles(
    repository: EzLedgerRepository,
    tab: ImportTab,
): List<ScannedMedia> = repository.configuredPickerFiles(tab)
