package com.prinefen.ezledger.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.I18n

/**
 * Committed is read only at dispose time, so a save that sets it first is kept.
 */
class LanguageRegionEditorOnDispose(
    private val initialInlined: AppLocaleSettings,
    private val committedInlined: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Revert the preview locale when the editor is left without saving.
        if (!committedInlined.value) I18n.use(initialInlined)
    }
}
