/*
 * Turns a locale settings flow into a flow of currency strings, with the mapping for each value
 * done by SelectedCurrencyFlowCollector.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.i18n.AppLocaleSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedCurrencyFlow(
    private val flow: Flow<AppLocaleSettings>,
) : Flow<String> {
    override suspend fun collect(
        collector: FlowCollector<String>,
    ) {
        flow.collect(SelectedCurrencyFlowCollector(collector))
    }
}
