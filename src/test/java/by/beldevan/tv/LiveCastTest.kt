/*
 * Tests the screen the TV shows while a paired phone casts its workout state. A Robolectric shadow
 * of AudioTrack logs each beep's frame count and time, and Remote.close tears the activity down
 * after each test. Each cast posts a JSON state through the stub server, then waits for a text it
 * should produce. The first test walks through solo, rest, pause, group, done and idle states,
 * then turns browsing off. The second checks the rest countdown beeps and when voice phrases play.
 */
package by.beldevan.tv

import android.media.AudioTrack
import android.view.KeyEvent
import by.beldevan.tv.host.Remote
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** Records each beep TvSoundEngine plays: (its length in samples, wall-clock time). */
@Implements(AudioTrack::class)
class BeepTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack

    @Implementation
    override fun play() {
        // The entry is added before delegating to the shadow's play. The list lives in the
        // companion, so it outlives each track and must be cleared by any test that counts beeps.
        beeps += track.bufferSizeInFrames to System.currentTimeMillis()
        super.play()
    }

    companion object { val beeps = CopyOnWriteArrayList<Pair<Int, Long>>() }
}

/** Closes the activity and lets its coroutines wind down, so the next test in this sandbox starts clean. */
internal fun Remote.close() {
    controller.pause().stop().destroy()
    idle(1.0)
}

/** The phone's casts drive the cast screen through the stream; LiveCastScreen's rest sounds and voice. */
class LiveCastTest : AppTest() {
    /**
     * The fields are written without outer braces so tests can append keys by string
     * concatenation; cast() wraps them in {}.
     */
    private val solo = """"mode":"solo","title":"Верх","next":{"name":"Тяга штанги в наклоне"},"progress":{"done":4,"total":10},
        "item":{"exerciseId":"ex-pushup","name":"Отжимания","exIndex":2,"exTotal":4,"setIndex":2,"setsTotal":3,"plan":[{"reps":12},{"reps":12}],"done":[true]}"""

    private fun Remote.cast(token: String, state: String, text: String) {
        // The reply is ignored; success is judged only by the expected text appearing on the TV.
        phone("POST", "/phone/cast", JSONObject().put("token", token).put("state", JSONObject("{$state}")))
        assertTrue("$text in ${texts()}", waitFor(text))
    }

    @Test
    fun phoneCastDrivesTheCastScreen() {
        val (remote, token) = pairedRemote()
        // A workout started on the TV closes when a cast comes.
        assertTrue(remote.waitFor("▶ Начать тренировку", 30.0))
        remote.click("▶ Начать тренировку")
        assertTrue(remote.waitFor("← Назад"))
        remote.click("▶ Начать")
        assertTrue(remote.waitFor("✓ Подход сделан"))
        remote.cast(token, solo, "Упражнение 2 из 4")
        assertTrue(remote.texts().containsAll(listOf("Отжимания", "2", " / 3", "12 повт", "Дальше: Тяга штанги в наклоне", "4 из 10 подходов")))
        // The centre key pauses the cast screen's video on the TV, which shows "Видео на паузе".
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(remote.waitFor("Видео на паузе"))
        // restUntil is an absolute epoch-millisecond deadline one minute ahead and restTotal is
        // 90. The rest screen then also names the next set.
        remote.cast(token, "$solo,\"restUntil\":${System.currentTimeMillis() + 60_000},\"restTotal\":90", "ОТДЫХ")
        assertTrue(remote.waitFor("Дальше: Отжимания · подход 2/3 · 12 повт"))
        remote.cast(token, "$solo,\"paused\":true", "Пауза")
        remote.cast(token, """$solo,"mode":"group","participants":[{"id":"a","name":"Аня","setsDone":2,"lastReps":12},
            {"id":"b","name":"Боря","setsDone":1,"target":{"reps":10,"weight":20}}]""", "Боря")
        assertTrue(remote.texts().containsAll(listOf("Аня", "Подход 2/3", "Подход 2 из 3", "10 повт · 20 кг")))
        // This state is sent on its own, not appended to solo, so only the summary fields are
        // present.
        remote.cast(token, """"mode":"done","title":"Верх","summary":{"sets":9,"minutes":31}""", "Готово! 🎉")
        assertTrue(remote.texts().containsAll(listOf("9", "подходов", "31", "минута")))
        remote.cast(token, """"mode":"idle"""", "Отвязать")
        // With browsing turned off while idle, the TV falls back to the waiting screen. That
        // screen shows a two-digit clock and the TV's name line.
        phone("POST", "/phone/config", JSONObject().put("token", token).put("allowBrowse", false))
        assertTrue(remote.waitFor("Ждём тренировку"))
        assertTrue(remote.texts().any { it.matches(Regex("\\d\\d:\\d\\d")) } && "Телевизор в гостиной · Анна Соколова" in remote.texts())
        remote.close()
    }

    @Test
    @Config(shadows = [BeepTrack::class])
    fun restBeepsOncePerSecondAndVoicePlaysOncePerNewAt() {
        // The beep list is shared by all tracks and tests, so it is cleared before anything can
        // play.
        BeepTrack.beeps.clear()
        val (remote, token) = pairedRemote()
        val voice1 = """$solo,"voice":{"at":1,"urls":["/media/v1.mp3"]}"""
        remote.cast(token, voice1, "Отжимания")
        // The deadline is 4.5 s ahead. The first beep waits until at most 3 s remain, so all four
        // sounds land while the loop below idles.
        val until = System.currentTimeMillis() + 4_500
        remote.cast(token, """$voice1,"restUntil":$until,"restTotal":30""", "ОТДЫХ")
        // The loop idles in half-second steps until four beeps arrive, giving up after 200 steps,
        // which is 100 s of app time.
        repeat(200) { if (BeepTrack.beeps.size < 4) remote.idle(0.5) }
        // 3-2-1 beeps of 160 ms and a 480 ms gong; the 3 comes once 3 s or less are left (rounded up).
        assertEquals(listOf(3528, 3528, 3528, 10584), BeepTrack.beeps.map { it.first })
        // The first beep comes no earlier than 3 s before the deadline, and the gong no earlier
        // than the deadline itself.
        assertTrue(BeepTrack.beeps[0].second >= until - 3_000 && BeepTrack.beeps[3].second >= until)
        // Although the first voice state was cast, no voice sound has been recorded up to here.
        assertTrue(remote.sounds.none { it.startsWith("voice") })
        // A rest that ended long ago stays silent; a new voice `at` plays its phrases once, in order.
        val voice2 = """$solo,"restUntil":${System.currentTimeMillis() - 5_000},"voice":{"at":2,"urls":["/media/v2.mp3","https://cdn.example/v3.mp3"]}"""
        remote.cast(token, "$voice2,\"paused\":true", "Пауза")
        // Raising done from 4 to 5 gives a text that only this unpaused cast can show, so waitFor
        // proves it arrived.
        remote.cast(token, voice2.replace("\"done\":4", "\"done\":5"), "5 из 10 подходов")
        remote.idle(2.0)
        assertEquals(4, BeepTrack.beeps.size)
        // The relative URL is resolved against the paired host, while the absolute one is kept as
        // it is. Both play in the order of the urls array.
        assertEquals(listOf("voice https://host-one.example/media/v2.mp3", "voice https://cdn.example/v3.mp3"), remote.sounds.filter { it.startsWith("voice") })
        assertFalse(remote.texts().any { "ОТДЫХ" in it })
        remote.close()
    }
}
