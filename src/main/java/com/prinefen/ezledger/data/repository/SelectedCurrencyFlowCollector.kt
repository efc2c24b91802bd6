/*
 * Emits, for each locale settings value, the default currency of its region.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.AppLocales

import kotlinx.coroutines.flow.FlowCollector

class SelectedCurrencyFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<AppLocaleSettings> {
    override suspend fun emit(value: AppLocaleSettings) {
        // Only regionCode is read here, so other locale fields never change the result.
        collector.emit(
            AppLocales.region(value.regionCode).defaultCurrency,
        )
    }
}
