package by.beldevan.tv.host

// Stand-in for the TV and its remote: Robolectric is the host, and this drives the app as a
// person would, through the real activity, its keys and what Compose shows. Used by the start
// command (AppLauncher) and by the tests.

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import by.beldevan.tv.MainActivity
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class Remote {
    var controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        private set
    val activity: MainActivity get() = controller.get()

    /** Closes the activity and opens a new one; the prefs stay. */
    fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        idle(0.5)
    }

    /** Lets [seconds] of app time pass; network replies arrive on real threads meanwhile. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(seconds: Double) {
        val end = SystemClock.uptimeMillis() + (seconds * 1000).toLong()
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            // Nothing draws frames here, and Compose lays changed content out (lazy rows too) when drawing.
            roots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(3)
        }
    }

    /** Waits up to [seconds] of app time until [text] shows. */
    fun waitFor(text: String, seconds: Double = 60.0): Boolean {
        val end = SystemClock.uptimeMillis() + (seconds * 1000).toLong()
        while (SystemClock.uptimeMillis() < end) {
            if (texts().any { text in it }) return true
            idle(0.1)
        }
        return texts().any { text in it }
    }

    /** The window's Compose roots. */
    fun roots(view: View = activity.window.decorView): List<RootForTest> =
        if (view is RootForTest) listOf(view)
        else if (view is ViewGroup) (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else emptyList()

    /** Every semantics node on screen, unmerged. */
    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun textOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /** The texts on screen, in drawing order. */
    fun texts(): List<String> = nodes().mapNotNull(::textOf)

    /** Clicks the control that shows [text] once it shows (exact match first, else the first that contains it). */
    fun click(text: String) {
        waitFor(text)
        val all = nodes()
        val node = all.firstOrNull { textOf(it) == text } ?: all.firstOrNull { textOf(it)?.contains(text) == true }
            ?: error("nothing shows \"$text\" in ${texts()}")
        var n: SemanticsNode? = node
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n?.config?.get(SemanticsActions.OnClick)?.action?.invoke() ?: error("\"$text\" is not clickable")
        idle(0.3)
    }

    /** A remote key, pressed and released. */
    fun press(keyCode: Int) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.onBackPressedDispatcher.onBackPressed()
        } else {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        idle(0.3)
    }

    /** Draws the window to a PNG. Needs @GraphicsMode(NATIVE). */
    fun shot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK, "menu" to KeyEvent.KEYCODE_MENU,
            "playpause" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "next" to KeyEvent.KEYCODE_MEDIA_NEXT,
            "prev" to KeyEvent.KEYCODE_MEDIA_PREVIOUS, "rewind" to KeyEvent.KEYCODE_MEDIA_REWIND,
            "ffwd" to KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        )
    }
}
