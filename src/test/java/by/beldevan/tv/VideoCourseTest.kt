package by.beldevan.tv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.ui.PlayerView
import by.beldevan.tv.data.TvApi
import by.beldevan.tv.data.TvCoachMedia
import by.beldevan.tv.data.TvVideoLessonDetail
import by.beldevan.tv.host.Remote
import by.beldevan.tv.ui.screens.LessonPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
private fun Remote.see(text: String) = assertTrue(waitFor(text, 30.0) || error("$text in ${texts()}"))
private fun Remote.gone(text: String) = assertTrue(text, (1..300).any { idle(0.1); texts().none { text in it } })
private fun Remote.hasPlayer() = views(activity.window.decorView).any { it is PlayerView }

/** Paired, the courses tab, the course open. */
private fun AppTest.openCourse(): Remote {
    val (r, _) = pairedRemote()
    r.see("Видеокурсы (")
    r.click("Видеокурсы (")
    r.see("0/4 уроков")
    r.click("Сильный старт")
    r.see("ВИДЕОКУРС · 2 МОДУЛЕЙ · 0/4 УРОКОВ")
    return r
}

/** A video course from browse: each kind of lesson, done marks, a locked lesson, Back, the lesson workout. */
class VideoCourseTest : AppTest() {
    private fun players() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }

    @Test
    fun watchCourseFromBrowse() {
        val r = openCourse()
        assertTrue("Сильный старт" in r.texts())
        r.press(KeyEvent.KEYCODE_DPAD_CENTER) // "▶ Продолжить" holds the focus
        r.see("Техника приседа")
        assertTrue(r.hasPlayer())
        assertEquals(1, players())
        r.see("0:02 / 0:02")
        r.gone("✓ Пройден") // the end of playback marks the lesson done
        r.click("↺ −15 с")
        r.see("⏸ Пауза")
        r.click("⏸ Пауза")
        r.see("▶ Смотреть")

        r.click("Следующий урок →")
        r.see("Разминка по схеме")
        assertFalse(r.hasPlayer())
        assertEquals(0, players()) // the video lesson's player is released
        assertTrue(r.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Разминка по схеме") })
        r.click("✓ Пройден")
        r.gone("✓ Пройден")
        r.press(KeyEvent.KEYCODE_BACK)
        r.see("· 2/4 УРОКОВ")
        r.click("Итоговый тест")
        r.see("Урок откроется 2099-09-01")
        r.press(KeyEvent.KEYCODE_BACK)
        r.click("Видеокурсы (")
        r.see("2/4 уроков")

        r.click("Сильный старт")
        r.see("▶ Продолжить")
        r.click("▶ Продолжить")
        r.see("Сегодня без видео")
        r.click("🏋️ Тренировка (3)")
        r.see("Приседания")
    }
}

/** The course rules: the busy guard, a late done mark, an external video link. */
class VideoCourseRulesTest : AppTest() {
    /** The click of the control showing [text], to run later. */
    private fun Remote.action(text: String): () -> Unit {
        var n: SemanticsNode? = nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text }?.contains(text) == true }
        while (SemanticsActions.OnClick !in n!!.config) n = n.parent
        val click = n.config[SemanticsActions.OnClick].action!!
        return { click() }
    }

    @Test
    fun busyGuardLateDoneMarkAndExternalVideo() {
        val r = openCourse()
        // A second lesson pressed while the first one loads is ignored.
        val locked = r.action("Итоговый тест")
        val image = r.action("Разминка по схеме")
        locked()
        image()
        r.see("Урок откроется 2099-09-01")
        r.idle(1.0)
        assertFalse("← К урокам" in r.texts())
        r.click("Разминка по схеме")
        r.see("← К урокам")
        // The image lesson's done mark that comes back after another lesson opened leaves that lesson as it is.
        val done = r.action("✓ Пройден")
        r.press(KeyEvent.KEYCODE_BACK)
        r.click("Первая домашняя тренировка")
        r.see("Сегодня без видео")
        done()
        r.idle(1.0)
        assertTrue("✓ Пройден" in r.texts())
        r.press(KeyEvent.KEYCODE_BACK)
        r.see("· 1/4 УРОКОВ")

        // An external video link is not played: the browser hint shows instead.
        val lesson = TvVideoLessonDetail("x", "Внешний", media = TvCoachMedia("video", "https://youtu.be/x"))
        r.activity.setContent { LessonPlayerView("Курс", lesson, TvApi({ "host-one.example" }, "d"), false, {}, {}, {}, {}) }
        r.see("доступно в браузере")
        assertFalse(r.hasPlayer())
    }
}
