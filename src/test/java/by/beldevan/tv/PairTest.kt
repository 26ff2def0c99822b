package by.beldevan.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import by.beldevan.tv.host.Remote
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The pairing screen's code, QR and countdown; the pair's renewal, replacement and the offline line. */
class PairTest : AppTest() {
    // App seconds; the first HTTPS calls of a test JVM take a while in real time.
    private val WAIT = 60.0

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("tv", Context.MODE_PRIVATE)

    private fun code(r: Remote) = r.texts().firstOrNull { it.matches(Regex("\\d{3} \\d{3}")) }

    /** Opens the app on the stored first host, waits for a code and returns it. */
    private fun pairScreen(): Pair<Remote, String> {
        prefs.edit().putString("host", "host-one.example").commit()
        val remote = Remote()
        assertTrue(remote.waitFor("Код обновится через", WAIT))
        return remote to code(remote)!!
    }

    /** The phone pairs [code]; browse must open; returns the pair id the stand-in paired. */
    private fun phonePairs(remote: Remote, code: String): String {
        val reply = phone("POST", "/phone/pair", JSONObject().put("code", code.replace(" ", "")))
        assertTrue(remote.waitFor("Главная", WAIT))
        assertEquals(reply.getString("token"), prefs.getString("tv_token", null))
        return reply.getString("pairId")
    }

    private fun restartStub(vararg args: String) {
        stopServer()
        startStub(*args)
    }

    @Test
    fun pairsByCodeAndStaysPairedAfterRestart() {
        val remote = Remote()
        assertTrue(remote.waitFor("Беларусь"))
        remote.click("Беларусь")
        assertTrue(remote.waitFor("Код обновится через", WAIT))
        assertTrue(remote.texts().any { it.matches(Regex("Код обновится через \\d:\\d\\d")) })
        val window = remote.activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        assertTrue("QR modules drawn", pixels.count { it == 0xFF0F120E.toInt() } > 2000)

        phonePairs(remote, code(remote)!!)
        remote.restart()
        assertTrue(remote.waitFor("Главная", WAIT))
        assertFalse(remote.texts().any { "Код привязки" in it })
    }

    @Test
    fun unknownPairIsReplacedAndStoredOneRenewed() {
        val (remote, _) = pairScreen()
        val first = prefs.getString("pair_id", null)
        // A fresh stand-in forgets the pair: the poll gets 404 and a new pair is made.
        restartStub()
        repeat(600) { if (prefs.getString("pair_id", null) == first) remote.idle(0.1) }
        val second = prefs.getString("pair_id", null)
        assertNotEquals(first, second)
        // On the next start the stored pair is renewed, not replaced.
        remote.restart()
        assertTrue(remote.waitFor("Код обновится через", WAIT))
        assertEquals(second, prefs.getString("pair_id", null))
        assertEquals(second, phonePairs(remote, code(remote)!!))
    }

    @Test
    fun expiredPairIsRenewed() {
        restartStub("--pair-ttl", "3")
        try {
            val (remote, first) = pairScreen()
            val id = prefs.getString("pair_id", null)
            repeat(600) { if (code(remote) == first) remote.idle(0.1) }
            val renewed = code(remote)!!
            assertNotEquals(first, renewed)
            assertEquals(id, phonePairs(remote, renewed))
        } finally {
            restartStub()
        }
    }

    @Test
    fun noServerSaysNoConnectionThenPairsWhenItIsBack() {
        stopServer()
        val remote = try {
            prefs.edit().putString("host", "host-one.example").commit()
            Remote().also { assertTrue(it.waitFor("Нет связи: ", WAIT)) }
        } finally {
            startStub()
        }
        // The failed request is tried again, so a code comes without a restart.
        assertTrue(remote.waitFor("Код обновится через", WAIT))
    }
}
