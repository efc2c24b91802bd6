/*
 * Cleans up video playback when a Compose DisposableEffect ends by releasing the MediaPlayer and
 * Surface and setting both shared states to null.
 */
package com.prinefen.ezledger.ui.components

import android.media.MediaPlayer
import android.view.Surface

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class VideoContentDisposableEffect(
    private val scope: DisposableEffectScope,
    private val playerState: MutableState<MediaPlayer?>,
    private val surfaceState: MutableState<Surface?>
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching absorbs any exception from the player's release, so the state reset and the
        // surface release still run.
        runCatching { playerState.value?.release() }
        playerState.value = null
        surfaceState.value?.release()
        surfaceState.value = null
    }
}
