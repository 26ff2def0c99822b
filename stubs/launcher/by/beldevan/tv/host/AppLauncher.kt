package by.beldevan.tv.host

// The start command's host: Robolectric plays the TV (Remote: screen, remote keys, speaker,
// dialogs). Not a test (plain `mvn -B test` skips it);
// README: mvn -B test -Dtest=AppLauncher -Dkeys=wait:2,shot,ok,... with the server stand-in running.
// Keys: up, down, left, right, ok, back, menu, playpause, next, prev, rewind, ffwd, click:TEXT,
// wait:N (seconds), restart, shot (target/screens/NN.png and NN.txt, texts printed). Each sound
// the speaker plays is printed as it comes.

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun run() {
        val remote = Remote()
        val dir = File("target/screens").apply { mkdirs() }
        var shots = 0
        var heard = 0
        for (key in System.getProperty("keys", "wait:2,shot").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            when {
                key == "shot" -> {
                    val name = "%02d".format(++shots)
                    remote.shot(File(dir, "$name.png"))
                    val texts = remote.screen()
                    File(dir, "$name.txt").writeText(texts.joinToString("\n", postfix = "\n"))
                    println("--- screen $name")
                    texts.forEach(::println)
                }
                key == "restart" -> remote.restart()
                key.startsWith("wait:") -> remote.idle(key.removePrefix("wait:").toDouble())
                key.startsWith("click:") -> remote.click(key.removePrefix("click:"))
                else -> remote.press(Remote.KEYS[key] ?: error("unknown key $key"))
            }
            while (heard < remote.sounds.size) println("♪ " + remote.sounds[heard++])
        }
    }
}
