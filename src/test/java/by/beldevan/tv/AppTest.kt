package by.beldevan.tv

import androidx.compose.ui.platform.AndroidUiDispatcher
import by.beldevan.tv.host.Remote
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import kotlin.coroutines.ContinuationInterceptor
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Runs the app under Robolectric against a fresh server stand-in (stubs/StubServer.java) per test class. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    companion object {
        private var server: Process? = null

        @JvmStatic
        @BeforeClass
        fun startServer() {
            startStub()
        }

        fun startStub(vararg args: String) {
            check(runCatching { Socket("127.0.0.1", 443).close() }.isFailure) { "port 443 is taken: stop the running server stand-in" }
            val cp = File("target/stub-lib").listFiles()!!.joinToString(":") { it.path }
            server = ProcessBuilder("java", "-cp", cp, "stubs/StubServer.java", *args)
                .redirectErrorStream(true).redirectOutput(File("target/stub-${System.nanoTime()}.log")).start()
            repeat(200) {
                if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
                Thread.sleep(100)
            }
            error("server stand-in did not start")
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server?.destroy()
            server?.waitFor()
            server = null
        }

        /** A phone-side call to the stand-in; returns its JSON reply. */
        fun phone(method: String, path: String, body: JSONObject? = null): JSONObject {
            val conn = URL("https://host-one.example/api$path").openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.setRequestProperty("Content-Type", "application/json")
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            return JSONObject(stream.bufferedReader().use { it.readText() })
        }
    }

    /**
     * Robolectric drops the main looper's messages after each test, but Compose's main-thread dispatcher
     * is static: left waiting for a dropped message, it would never run a later test's coroutines.
     */
    @Before
    fun resetUiDispatcher() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (f in listOf("toRunTrampolined", "toRunOnFrame"))
            (AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.get(d) as MutableCollection<*>).clear()
        for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(d, false)
    }

    /** Starts the app, picks the first region and pairs it as the phone would; returns the TV token. */
    fun pairedRemote(): Pair<Remote, String> {
        val remote = Remote()
        check(remote.waitFor("Беларусь", 60.0))
        remote.click("Беларусь")
        check(remote.waitFor("Код обновится", 60.0))
        val code = remote.texts().first { it.matches(Regex("\\d{3} \\d{3}")) }.replace(" ", "")
        val token = phone("POST", "/phone/pair", JSONObject().put("code", code)).getString("token")
        check(remote.waitFor("Отвязать", 60.0)) { "browse did not open after pairing" }
        return remote to token
    }
}
