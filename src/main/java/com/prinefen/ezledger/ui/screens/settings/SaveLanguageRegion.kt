/*
 * Builds locale settings from the editor state and passes them to onSave; on success it applies
 * them, marks the edit committed and goes back, and on failure it restores the initial locale. The
 * saving flag is cleared whichever way it ends.
 */
package com.prinefen.ezledger.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.AppLocales
import com.prinefen.ezledger.core.i18n.I18n

/**
 * Persist the selected language/region settings and leave the settings flow.
 * If saving fails, the initial settings are applied again.
 */
internal suspend fun saveLanguageRegion(
    initial: AppLocaleSettings,
    onBack: (() -> Unit)?,
    languageState: MutableState<String>,
    regionState: MutableState<String>,
    timeZoneState: MutableState<String>,
    onSave: suspend (AppLocaleSettings) -> Unit,
    committedState: MutableState<Boolean>,
    savingState: MutableState<Boolean>
) {
    val language = languageState.value
    val region = regionState.value
    // A blank time zone falls back to the selected region's default.
    val timeZone = timeZoneState.value.ifBlank { AppLocales.region(regionState.value).defaultTimeZone }
    // The OCR language mode is carried over from the initial settings, with "auto" used when it is
    // blank.
    val settings =
        AppLocaleSettings(language, region, timeZone, initial.ocrLanguageMode.ifBlank { "auto" }, true)
    runCatching { onSave(settings) }.onSuccess {
            I18n.use(settings)
            // Setting committed stops LanguageRegionEditorOnDispose from reverting to the initial
            // locale.
            committedState.value = true
            onBack?.invoke()
        }.onFailure {
            I18n.use(initial)
        }
    savingState.value = false
}
