/*
 * Plays two catalog workouts and checks that each exercise's media renders. playerView searches
 * the view tree depth-first for the media3 PlayerView. shows() renders the window to a bitmap
 * until enough pixels match a known colour, then saves a screenshot. The first workout steps
 * through video, image, GIF and a letter placeholder; the second checks a two-pose picture.
 */
package by.beldevan.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import by.beldevan.tv.host.Remote
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each kind of exercise media shows in the player (screenshots in target/shots). */
class MediaTest : AppTest() {
    private fun View.playerView(): PlayerView? =
        this as? PlayerView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).playerView() } }

    /** Waits until many pixels of [rgb] are drawn (a stand-in picture's colour), then saves a screenshot. */
    private fun Remote.shows(name: String, rgb: Int): Boolean = (0 until 200).any {
        // Each of up to 200 tries idles 0.2 s first, so a picture has up to 40 s of app time to
        // appear.
        idle(0.2)
        val v = activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        (px.count { p -> (0..16 step 8).all { abs((p shr it and 255) - (rgb shr it and 255)) < 8 } } > 20000)
            .also { if (it) shot(File("target/shots/$name.png")) }
    }

    @Test
    fun videoImageGifPosesAndLetterShow() {
        val (remote, _) = pairedRemote()
        remote.startCatalog("Всё тело дома")
        val player = remote.activity.window.decorView.playerView()!!.player!!
        // The exercise video starts playing muted and repeats its one item.
        assertEquals(listOf(true, 0f, Player.REPEAT_MODE_ONE), listOf(player.playWhenReady, player.volume, player.repeatMode))
        remote.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(player.playWhenReady)
        remote.click("След. →")
        assertTrue(remote.shows("image", 0x1565c0))
        remote.click("След. →")
        assertTrue(remote.shows("gif", 0xef6c00))
        remote.click("След. →")
        // Here the exercise shows its name and its first letter instead of a picture.
        assertTrue(remote.texts().containsAll(listOf("Бёрпи", "Б")))

        remote.press(KeyEvent.KEYCODE_BACK)
        remote.click("Выйти")
        remote.startCatalog("Ноги и ягодицы")
        remote.click("След. →")
        // && short-circuits, so the mid pose is looked for only after the start pose was seen.
        assertTrue(remote.shows("pose-start", 0x6a1b9a) && remote.shows("pose-mid", 0x8e24aa))
    }
}
