/*
 * Destroys the speech recognizer, if one was created, when the owning DisposableEffect leaves
 * composition.
 */
package com.prinefen.ezledger.ui.screens.home

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult

internal class SpeechRecognizerDisposable(
    private val speechRecognizer: SpeechRecognizer?,
) : DisposableEffectResult {
    override fun dispose() {
        speechRecognizer?.destroy()
    }
}
