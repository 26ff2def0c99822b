package by.beldevan.tv.host

// Stand-in for the TV and its remote: Robolectric is the host, and this drives the app as a
// person would, through the real activity, its keys and what it shows. Used by the start command
// (AppLauncher) and by the tests. As on a TV: no touch mode; keys enter through the top window's
// view root (an arrow that nothing takes moves focus); app time runs with real time; the screen is
// drawn several times a second; dialogs and toasts show over the app; an activity that the app
// opens outside itself covers it until Back; the speaker keeps what it plays.

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.AudioFormat
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import android.widget.Toast
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import by.beldevan.tv.MainActivity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.roundToInt
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class Remote {
    /** What the speaker played, in order: "660 Hz 180 ms" for a tone, "voice URL" for a phrase. */
    val sounds = mutableListOf<String>()

    init {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        ShadowAudioTrack.addAudioDataListener { _, data, format -> sounds += tone(data, format) }
        // Each phrase plays for a second on this speaker, and is kept once as it starts.
        val started = mutableSetOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            ShadowMediaPlayer.MediaInfo(1000, 0).apply {
                scheduleEventAtOffset(1) { _, player -> if (started.add(player)) sounds += "voice " + ReflectionHelpers.getField<String>(source, "dataSource") }
            }
        }
    }

    var controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        private set
    val activity: MainActivity get() = controller.get()

    /** The activity that the app opened outside itself (settings, install confirmation); Back returns to the app. */
    var outside: Intent? = null
        private set
    private var seenStart: Intent? = null
    private var toasts = 0
    private var toast: Pair<String, Long>? = null
    private var focused: ViewRootImpl? = null
    private var clock = System.nanoTime()
    private var drawn = 0L
    private var frame: Bitmap? = null

    /** Closes the activity and opens a new one; the prefs stay. */
    fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        idle(0.5)
    }

    /** Lets [seconds] pass: app time follows real time a frame at a time; network replies arrive on real threads meanwhile. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            Thread.sleep(2)
            var due = (System.nanoTime() - clock) / 1_000_000
            clock += due * 1_000_000
            while (due > 0) {
                val step = minOf(due, FRAME_MS)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
                // Robolectric draws no frames: lay changed content out (lazy rows too) after each one.
                roots().forEach { it.measureAndLayoutForTest() }
                due -= step
            }
            watch()
            if (System.nanoTime() - drawn > DRAW_EVERY_NS) {
                // Coil sizes a picture from the first draw, and a loaded picture shows in the next one.
                val screen = screenRect()
                val bitmap = frame?.takeIf { it.width == screen.width() && it.height == screen.height() }
                    ?: Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888).also { frame = it }
                drawWindows(Canvas(bitmap), screen)
                drawn = System.nanoTime()
            }
        } while (System.nanoTime() < end)
    }

    /** What the system does between frames: window focus for the top window, toasts, activities opened outside the app. */
    private fun watch() {
        val roots = windows().map { it.parent }
        val top = roots.lastOrNull() as? ViewRootImpl
        if (outside == null && top != null && top !== focused) {
            focused?.takeIf { it in roots }?.windowFocusChanged(false)
            top.windowFocusChanged(true)
            focused = top
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            val shown = ShadowToast.getLatestToast()
            toast = ShadowToast.getTextOfLatestToast() to SystemClock.uptimeMillis() + if (shown.duration == Toast.LENGTH_LONG) 3500 else 2000
        }
        val started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()
        if (started != null && started !== seenStart) {
            seenStart = started
            if (started.component?.packageName != activity.packageName) {
                outside = started
                controller.pause().stop()
            }
        }
    }

    /** The windows on screen, bottom to top: the activity's, then its dialogs. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }

    /** Waits up to [seconds] until [text] shows. */
    fun waitFor(text: String, seconds: Double = 60.0): Boolean {
        val end = SystemClock.uptimeMillis() + (seconds * 1000).toLong()
        while (SystemClock.uptimeMillis() < end) {
            if (texts().any { text in it }) return true
            idle(0.1)
        }
        return texts().any { text in it }
    }

    /** The Compose roots on screen. */
    fun roots(views: List<View> = windows()): List<RootForTest> = views.flatMap { view ->
        if (view is RootForTest) listOf(view)
        else if (view is ViewGroup) roots((0 until view.childCount).map(view::getChildAt))
        else emptyList()
    }

    /** Every semantics node on screen, unmerged. */
    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun textOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /** The text views on screen outside Compose (dialogs). */
    private fun textViews(views: List<View> = windows()): List<TextView> = views.flatMap { view ->
        if (view is TextView) listOfNotNull(view.takeIf { it.isShown && it.text.isNotEmpty() })
        else if (view is ViewGroup && view !is RootForTest) textViews((0 until view.childCount).map(view::getChildAt))
        else emptyList()
    }

    /** The texts on screen, in drawing order (the app's, then a dialog's). */
    fun texts(): List<String> = nodes().mapNotNull(::textOf) + textViews().map { it.text.toString() }

    /** Clicks the control that shows [text] once it shows (exact match first, else the first that contains it). */
    fun click(text: String) {
        waitFor(text)
        textViews().firstOrNull { it.text.toString() == text }?.let { it.performClick(); idle(0.3); return }
        val all = nodes()
        val node = all.firstOrNull { textOf(it) == text } ?: all.firstOrNull { textOf(it)?.contains(text) == true }
            ?: error("nothing shows \"$text\" in ${texts()}")
        var n: SemanticsNode? = node
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        n?.config?.get(SemanticsActions.OnClick)?.action?.invoke() ?: error("\"$text\" is not clickable")
        idle(0.3)
    }

    /** A remote key, pressed and released, into the top window; Back leaves an activity opened outside the app. */
    fun press(keyCode: Int) {
        if (outside != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                outside = null
                controller.restart().resume()
            }
        } else {
            val root = windows().last().parent as ViewRootImpl
            val now = SystemClock.uptimeMillis()
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
                root.dispatchInputEvent(KeyEvent(now, now, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD))
        }
        idle(0.3)
    }

    /** What the screen shows: the app, a dialog over it, a toast, or an activity opened outside the app. */
    fun screen(): List<String> = outside?.let { listOf(listOfNotNull(it.action, it.dataString).joinToString(" ", "[", "]")) }
        ?: (texts() + listOfNotNull(toastShown()?.let { "[toast] $it" }))

    /** The text of the toast still on screen. */
    private fun toastShown(): String? = toast?.takeIf { it.second > SystemClock.uptimeMillis() }?.first

    /** The screen's size: the activity's window fills it. */
    private fun screenRect() = activity.window.decorView.let { Rect(0, 0, it.width.coerceAtLeast(1), it.height.coerceAtLeast(1)) }

    /** Draws the windows bottom to top, each dialog where its gravity puts it, over a dimmed app where it asks. */
    private fun drawWindows(canvas: Canvas, screen: Rect) {
        for ((i, view) in windows().withIndex()) {
            val params = view.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            val at = Rect()
            if (i > 0) Gravity.apply(params.gravity, view.width, view.height, screen, at)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
    }

    /** Draws the screen to a PNG: the app with its dialogs and a toast, or an activity opened outside the app. Needs @GraphicsMode(NATIVE). */
    fun shot(file: File) {
        val screen = screenRect()
        val bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 32f; color = Color.WHITE }
        if (outside != null) {
            canvas.drawColor(Color.rgb(32, 33, 36))
            canvas.drawText(screen().first(), 48f, 96f, paint)
        } else drawWindows(canvas, screen)
        toastShown()?.let { text ->
            val width = paint.measureText(text)
            val box = RectF((screen.width() - width) / 2 - 32, screen.height() - 160f, (screen.width() + width) / 2 + 32, screen.height() - 88f)
            canvas.drawRoundRect(box, 36f, 36f, paint.apply { color = Color.rgb(60, 64, 67) })
            canvas.drawText(text, box.left + 32, box.bottom - 24, paint.apply { color = Color.WHITE })
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private const val FRAME_MS = 16L
        private const val DRAW_EVERY_NS = 250_000_000L

        val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK, "menu" to KeyEvent.KEYCODE_MENU,
            "playpause" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "next" to KeyEvent.KEYCODE_MEDIA_NEXT,
            "prev" to KeyEvent.KEYCODE_MEDIA_PREVIOUS, "rewind" to KeyEvent.KEYCODE_MEDIA_REWIND,
            "ffwd" to KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        )

        /** Pitch (to 10 Hz) and length of a 16-bit PCM tone, from its zero crossings. */
        private fun tone(data: ByteArray, format: AudioFormat): String {
            val s = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer()
            val n = s.remaining()
            val crossings = (1 until n).count { (s[it - 1] < 0) != (s[it] < 0) }
            return "${(crossings * format.sampleRate / 20.0 / n).roundToInt() * 10} Hz ${(n * 1000.0 / format.sampleRate).roundToInt()} ms"
        }
    }
}
