package by.beldevan.tv

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A dropped stream shows the banner after 5 s; a 401 on the stream token or an "unpaired" frame brings pairing back. */
class ReconnectTest : AppTest() {
    @Test
    fun droppedStreamShowsBannerAndUnpairingReturnsToPairing() {
        val (remote, _) = pairedRemote()
        val banner = "Нет связи — переподключаемся…"
        val prefs = remote.activity.getSharedPreferences("tv", Context.MODE_PRIVATE)
        stopServer()
        remote.idle(1.0)
        assertFalse(remote.texts().contains(banner))
        assertTrue(remote.waitFor(banner, 120.0))
        // The new stand-in does not know the old token: 401 on stream-token.
        startStub()
        assertTrue(remote.waitFor("Код обновится", 300.0))
        assertFalse(remote.texts().contains(banner))
        assertNull(prefs.getString("tv_token", null))

        val code = remote.texts().first { it.matches(Regex("\\d{3} \\d{3}")) }.replace(" ", "")
        val token = phone("POST", "/phone/pair", JSONObject().put("code", code)).getString("token")
        assertTrue(remote.waitFor("Отвязать", 60.0))
        phone("POST", "/phone/unpair", JSONObject().put("token", token))
        assertTrue(remote.waitFor("Код обновится", 60.0))
        assertNull(prefs.getString("tv_token", null))
        remote.close()
    }
}
