/*
 * Mirrors the player's playing flag into Compose state and, when playback reaches its end, calls
 * onMarkDone unless the lesson is already marked done.
 */
package by.beldevan.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

import by.beldevan.tv.data.TvVideoLessonDetail

class LessonPlayerListener(
    private val playing: MutableState<Boolean>,
    private val lesson: TvVideoLessonDetail,
    private val onMarkDone: () -> Unit,
) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Other states, such as buffering or ready, never trigger marking.
        val completed = state == Player.STATE_ENDED && lesson.state != "done"
        if (completed) onMarkDone()
    }
}
