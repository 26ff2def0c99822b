/*
 * Runs TvStreamClient against a local HTTPS server whose replies the tests script through queues:
 * status codes for the stream token, status codes for the stream, and SSE frames, where an empty
 * frame ends the stream. The client works on the Robolectric main looper. runUntil steps that
 * looper, jumping its clock past each pending delay and returning those delays, so a test can
 * check the backoff. One test checks that partial frames keep the fields they leave out, the
 * server clock offset and the unpaired callback; the other checks the retry delays and which 401
 * unpairs.
 */
package by.beldevan.tv.data

import android.os.Looper
import android.os.SystemClock
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** TvStreamClient's rules against a scripted server: frames, backoff, 401 against other failures. */
@RunWith(RobolectricTestRunner::class)
class TvStreamClientTest {
    private val tokenReplies = LinkedBlockingQueue<Int>()
    private val streamReplies = LinkedBlockingQueue<Int>()
    private val frames = LinkedBlockingQueue<String>() // "" ends the stream
    @Volatile private var tokenCalls = 0
    private var unpaired = 0
    private val server = HttpsServer.create(InetSocketAddress(0), 0).apply {
        val pw = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File("stubs/server.p12").inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        executor = Executors.newCachedThreadPool()
        createContext("/api/tv/") { ex ->
            if (ex.requestURI.path.endsWith("/stream-token")) {
                tokenCalls++
                val code = tokenReplies.poll() ?: 500
                // serverNow is 60 s ahead of the test's clock, so the client's offset should land
                // a little under 60 000 ms.
                val body = """{"token":"st","serverNow":${System.currentTimeMillis() + 60_000},"name":"Зал","owner":"Аня"}""".toByteArray()
                ex.sendResponseHeaders(code, body.size.toLong())
                ex.responseBody.write(body)
            } else {
                val code = streamReplies.poll() ?: 500
                ex.responseHeaders.set("Content-Type", "text/event-stream")
                // A 200 is sent with length 0 (chunked) and kept open for frames; any other code
                // is sent with no body (-1).
                ex.sendResponseHeaders(code, if (code == 200) 0 else -1)
                // take blocks this handler thread until the test puts a frame, and an empty string
                // closes the exchange.
                var f = if (code == 200) frames.take() else ""
                while (f.isNotEmpty()) {
                    ex.responseBody.write("data: $f\n\n".toByteArray())
                    ex.responseBody.flush()
                    f = frames.take()
                }
            }
            ex.close()
        }
        start()
    }
    /**
     * The last lambda counts each unpairing the client reports.
     */
    private val client = TvStreamClient(TvApi({ "host-one.example:${server.address.port}" }, "test"), CoroutineScope(Dispatchers.Main)) { unpaired++ }
    private val snap get() = client.snapshot.value

    @After
    fun stop() {
        // Puts an empty frame so that a stream handler blocked in take returns before the server
        // stops.
        frames.put("")
        server.stop(0)
    }

    /** Runs the main looper until [done], jumping its clock over each pending delay; returns those delays (ms). */
    private fun runUntil(done: () -> Boolean): List<Long> {
        val looper = shadowOf(Looper.getMainLooper())
        val delays = mutableListOf<Long>()
        // A real 30 s wall-clock limit, apart from the looper's own clock.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            looper.idle()
            // Time left until the looper's next scheduled task; a positive value is a delay the
            // client has set.
            val wait = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            // Jumps the looper's clock by that delay and records it; with nothing pending it
            // sleeps 5 ms so that the network threads can post their results.
            if (wait > 0) delays += wait.also { looper.idleFor(Duration.ofMillis(it)) } else Thread.sleep(5)
        }
        assertTrue("timed out", done())
        return delays
    }

    @Test
    fun framesKeepWhatTheyLeaveOut() {
        tokenReplies.put(200)
        streamReplies.put(200)
        client.start("tv")
        runUntil { snap.connected }
        assertEquals(listOf("Аня", "Зал", true), listOf(snap.owner, snap.screenName, snap.allowBrowse))
        // The range from 55 000 to 60 000 leaves room for the time between the server writing
        // serverNow and the client reading it.
        assertTrue(snap.serverOffsetMs in 55_000..60_000)
        frames.put("""{"type":"tv","state":{"mode":"solo","title":"A"}}""")
        runUntil { snap.state.mode == "solo" }
        // A tv frame without owner or serverNow leaves both as they were.
        assertTrue(snap.owner == "Аня" && snap.serverOffsetMs in 55_000..60_000)
        frames.put("""{"type":"tv","owner":"Боря","serverNow":${System.currentTimeMillis()}}""")
        runUntil { snap.owner == "Боря" }
        // serverNow at the test's current time brings the offset near zero, while the title from
        // the earlier state stays.
        assertTrue(snap.state.title == "A" && snap.serverOffsetMs < 5_000)
        // A non-JSON frame and a config frame without allowBrowse must change nothing; only the
        // third frame turns browsing off.
        frames.put("not json")
        frames.put("""{"type":"config"}""")
        frames.put("""{"type":"config","allowBrowse":false}""")
        runUntil { !snap.allowBrowse }
        assertEquals("A", snap.state.title)
        frames.put("""{"type":"unpaired"}""")
        runUntil { unpaired == 1 }
        // A single stream token was fetched, so the stream stayed open through every frame.
        assertEquals(1, tokenCalls)
    }

    @Test
    fun backoffGrowsToThirtySecondsAndOnly401Unpairs() {
        // A failed stream (500) and failed stream tokens retry after 2, 4, 8, 16, then 30 s; a 401 on the stream unpairs.
        listOf(200, 500, 500, 500, 500, 500, 500, 200).forEach(tokenReplies::put)
        // Token 200, then stream 500; six token calls fail with 500; the eighth token call
        // succeeds and the stream answers 401. That makes seven failures and seven waits, doubling
        // from 2 s and held at 30 s: 2, 4, 8, 16, 30, 30, 30.
        listOf(500, 401).forEach(streamReplies::put)
        client.start("tv")
        assertEquals(listOf(2_000L, 4_000, 8_000, 16_000, 30_000, 30_000, 30_000), runUntil { unpaired == 1 })
        assertEquals(8, tokenCalls)
        // A 401 on the stream token unpairs at once, with no retry.
        tokenReplies.put(401)
        client.start("tv")
        // No delay is scheduled before the unpair.
        assertEquals(emptyList<Long>(), runUntil { unpaired == 2 })
        // 100 s of looper time passes with just the one extra token call, so a 401 on the token is
        // never retried.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); Thread.sleep(20) }
        assertEquals(9, tokenCalls)
    }
}
