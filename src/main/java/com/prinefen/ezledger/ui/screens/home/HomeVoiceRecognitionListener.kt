/*
 * Feeds speech recognition results into a shared Compose search field and decides what to do when
 * recognition fails. Whenever the top hypothesis is non-blank, final and partial results both
 * overwrite searchText, and the other lifecycle and audio callbacks do nothing. A permission error
 * shows a short toast. Client, server, network and busy errors try the system voice input activity
 * through the launcher, and show the same toast only when that call returns false.
 */
package com.prinefen.ezledger.ui.screens.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.core.i18n.I18n

internal class HomeVoiceRecognitionListener(
    private val context: Context,
    private val voiceLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val searchText: MutableState<String>,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) = Unit
    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit

    override fun onError(error: Int) {
        // Service-side failures fall back to the system voice input activity.
        val shouldFallback = error == SpeechRecognizer.ERROR_CLIENT ||
            error == SpeechRecognizer.ERROR_SERVER ||
            error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED ||
            error == SpeechRecognizer.ERROR_NETWORK ||
            error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT ||
            error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
        // Error codes that match neither branch, such as no-match or speech timeout, leave the
        // search text unchanged and show nothing.
        when {
            error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                android.widget.Toast.makeText(
                    context,
                    I18n.t("home.voice_search_unavailable"),
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
            }

            // Because && short-circuits, the fallback launch is attempted only for the listed
            // service-side errors; a false result means no voice activity could be started.
            shouldFallback && !context.launchVoiceActivityFallback(voiceLauncher) -> {
                android.widget.Toast.makeText(
                    context,
                    I18n.t("home.voice_search_unavailable"),
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    override fun onResults(results: Bundle?) {
        // Only the first, highest-ranked hypothesis is used; a null bundle, a missing or empty
        // list, or a blank string yields null and keeps the current text.
        val text = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.orEmpty()
            ?.firstOrNull()
            ?.takeIf { it.isNotBlank() }
        if (text != null) {
            searchText.value = text
        }
    }

    /**
     * Partial results update the field while the user is still speaking, so the text may change
     * several times before onResults writes the final string.
     */
    override fun onPartialResults(partialResults: Bundle?) {
        val text = partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.orEmpty()
            ?.firstOrNull()
            ?.takeIf { it.isNotBlank() }
        if (text != null) {
            searchText.value = text
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
