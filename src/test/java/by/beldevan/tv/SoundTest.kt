/*
 * Checks the sounds a paired remote records. Completing a set in a catalog workout adds one 660 Hz
 * beep, and the end of the rest adds three 150 ms beeps and an 880 Hz one. Two voice URLs are then
 * appended one at a time.
 */
package by.beldevan.tv

import by.beldevan.tv.audio.TvSoundEngine
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rest's beeps reach the TV's speaker with their pitch and length; voice URLs play in order, one after another. */
class SoundTest : AppTest() {
    @Test
    fun restBeepsAndVoicePlay() {
        val (remote, _) = pairedRemote()
        remote.startCatalog("Всё тело дома")
        remote.click("След. →")
        remote.click("След. →")
        remote.click("✓ Подход сделан")
        assertEquals(listOf("660 Hz 180 ms"), remote.sounds)
        var n = 0
        // Waits out the rest in 0.1 s steps, at most 4000 of them (400 s).
        while ("ОТДЫХ" in remote.texts() && n++ < 4000) remote.idle(0.1)
        val beeps = listOf("660 Hz 180 ms") + List(3) { "660 Hz 150 ms" } + "880 Hz 420 ms"
        assertEquals(beeps, remote.sounds)

        val urls = listOf("https://host-one.example/media/one.mp3", "https://host-one.example/media/two.mp3")
        TvSoundEngine().playVoice(urls)
        remote.idle(0.5)
        assertEquals(beeps + "voice ${urls[0]}", remote.sounds)
        remote.idle(1.0)
        assertEquals(beeps + urls.map { "voice $it" }, remote.sounds)
    }
}
