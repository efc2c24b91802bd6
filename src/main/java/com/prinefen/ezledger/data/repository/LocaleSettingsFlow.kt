/*
 * Maps a user settings flow to a flow of its locale settings alone by wrapping the downstream
 * collector.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.data.preferences.UserSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocaleSettingsFlow(
    private val flow: Flow<UserSettings>,
) : Flow<AppLocaleSettings> {
    override suspend fun collect(
        collector: FlowCollector<AppLocaleSettings>,
    ) {
        // Locale settings are emitted again on every settings update, even when they are
        // unchanged.
        flow.collect(LocaleSettingsFlowCollector(collector))
    }
}
