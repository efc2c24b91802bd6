/*
 * The player's lifetime follows the TextureView's surface: a player is built when the surface
 * appears and released when it is destroyed. Setup runs inside one runCatching, and all listeners
 * are attached before prepareAsync. The prepared callback then fills in the duration, clears the
 * error, fits the transform and starts playback. Any failure during setup or playback clears the
 * prepared and playing flags and stores a localized error message.
 */
package com.prinefen.ezledger.ui.components

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.core.i18n.I18n

// Plays the video at [uri] on the texture's surface and mirrors the player's state into the Compose states.
class VideoSurfaceListener(
    private val displaySurface: MutableState<Surface?>,
    private val context: Context,
    private val uri: String,
    private val player: MutableState<MediaPlayer?>,
    private val texture: TextureView,
    private val durationMs: MutableIntState,
    private val prepared: MutableState<Boolean>,
    private val videoError: MutableState<String>,
    private val playing: MutableState<Boolean>,
    private val positionMs: MutableIntState,
) : TextureView.SurfaceTextureListener {
    /**
     * A new MediaPlayer is built each time a surface appears. player.value is set first, so the
     * failure branch can release a player that is only partly configured.
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        val surface = Surface(surfaceTexture)
        // Kept so that onSurfaceTextureDestroyed can release this same Surface.
        displaySurface.value = surface
        runCatching {
            MediaPlayer().apply {
                player.value = this
                setSurface(surface)
                setDataSource(context, Uri.parse(uri))
                setOnPreparedListener {
                    // Falls back to 1 if duration throws and is floored at 1, so a reported -1 or
                    // 0 becomes 1.
                    durationMs.intValue = runCatching { it.duration }.getOrDefault(1).coerceAtLeast(1)
                    prepared.value = true
                    videoError.value = ""
                    updateVideoTransform(texture, it.videoWidth, it.videoHeight)
                    // playing becomes true only if start() doesn't throw.
                    runCatching { it.start() }.onSuccess { playing.value = true }
                }
                setOnVideoSizeChangedListener { _, mediaWidth, mediaHeight ->
                    updateVideoTransform(texture, mediaWidth, mediaHeight)
                }
                setOnCompletionListener {
                    playing.value = false
                    // Pins the position to the full duration once playback ends.
                    positionMs.intValue = durationMs.intValue
                }
                // Returning true marks the error as handled, so MediaPlayer doesn't go on to call
                // the completion listener.
                setOnErrorListener { mediaPlayer, _, _ ->
                    prepared.value = false
                    playing.value = false
                    videoError.value = I18n.t("preview.video_failed")
                    runCatching { mediaPlayer.reset() }
                    true
                }
                // Preparation finishes later, on the prepared callback, which is why the listeners
                // must be set before this call.
                prepareAsync()
            }
        }.onFailure {
            // Because player.value was assigned at the start of apply, a player that threw in
            // setDataSource or later is released here.
            runCatching { player.value?.release() }
            player.value = null
            prepared.value = false
            playing.value = false
            videoError.value = I18n.t("preview.video_failed")
        }
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Re-fits the video to the new view size; exceptions from querying the player are
        // swallowed.
        player.value?.let { media -> runCatching { updateVideoTransform(texture, media.videoWidth, media.videoHeight) } }
    }

    /**
     * The player is released before the Surface it draws to. Returning true lets the TextureView
     * release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        runCatching { player.value?.release() }
        player.value = null
        prepared.value = false
        playing.value = false
        displaySurface.value?.release()
        displaySurface.value = null
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) = Unit

}
