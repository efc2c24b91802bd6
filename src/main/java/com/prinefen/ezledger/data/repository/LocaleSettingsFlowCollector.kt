/*
 * Forwards only the locale settings of each incoming user settings value to the wrapped collector,
 * one emission per input.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.data.preferences.UserSettings

import kotlinx.coroutines.flow.FlowCollector

class LocaleSettingsFlowCollector(
    private val collector: FlowCollector<AppLocaleSettings>,
) : FlowCollector<UserSettings> {
    override suspend fun emit(value: UserSettings) {
        collector.emit(value.localeSettings)
    }
}
