/*
 * Effect cleanup that detaches the lesson listener and then releases the player.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class LessonPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: LessonPlayerListener,
) : DisposableEffectResult {

    override fun dispose() {
        // Removal comes first so the listener stops receiving callbacks.
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
