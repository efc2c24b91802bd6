package com.prinefen.ezledger.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.I18n

/**
 * Committed is read only at dispose time, so a save that sets it first is kept.
 */
class LanguageRegionEditorOnDispose(
    private val initial: AppLocaleSettings,
    private val committed: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Revert the preview locale when the editor is left without saving.
        if (!committed.value) I18n.use(initial)
    }
}
