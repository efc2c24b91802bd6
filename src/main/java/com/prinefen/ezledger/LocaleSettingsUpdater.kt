/*
 * Applies a selected locale setting by passing it to the repository's setLocale, always with false
 * as the second argument.
 */
package com.prinefen.ezledger

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal class LocaleSettingsUpdater(
    private val repository: EzLedgerRepository
) {
    suspend fun update(selected: AppLocaleSettings) {
        repository.setLocale(selected, false)
    }
}
