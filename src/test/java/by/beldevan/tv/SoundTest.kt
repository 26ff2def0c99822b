package by.beldevan.tv

import by.beldevan.tv.audio.TvSoundEngine
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** J13: the rest's beeps reach Robolectric's AudioTrack with their pitch and length; voice URLs play in order. */
class SoundTest : AppTest() {
    @Test
    fun restBeepsAndVoicePlay() {
        val tones = mutableListOf<String>()
        ShadowAudioTrack.addAudioDataListener { _, data, format ->
            val s = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer()
            val n = s.remaining()
            val crossings = (1 until n).count { (s[it - 1] < 0) != (s[it] < 0) }
            tones += "${(crossings * format.sampleRate / 20.0 / n).roundToInt() * 10} Hz ${(n * 1000.0 / format.sampleRate).roundToInt()} ms"
        }
        val (remote, _) = pairedRemote()
        remote.startCatalog("Всё тело дома")
        remote.click("След. →")
        remote.click("След. →")
        remote.click("✓ Подход сделан")
        assertEquals(listOf("660 Hz 180 ms"), tones)
        var n = 0
        while ("ОТДЫХ" in remote.texts() && n++ < 4000) remote.idle(0.1)
        assertEquals(listOf("660 Hz 180 ms") + List(3) { "660 Hz 150 ms" } + "880 Hz 420 ms", tones)

        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val urls = listOf("https://host-one.example/media/one.mp3", "https://host-one.example/media/two.mp3")
        urls.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(1000, 0)) }
        TvSoundEngine().playVoice(urls)
        fun states() = players.map { "${it.dataSource == DataSource.toDataSource(urls[0])}:${it.state}" }
        remote.idle(0.5)
        assertEquals(listOf("true:STARTED"), states())
        remote.idle(1.0)
        assertEquals(listOf("true:END", "false:STARTED"), states())
        remote.idle(1.0)
        assertEquals(listOf("true:END", "false:END"), states())
    }
}
