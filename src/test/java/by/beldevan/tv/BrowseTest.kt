package by.beldevan.tv

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import by.beldevan.tv.host.Remote
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

// One test a class: in a class's later tests the app no longer recomposes under Robolectric (a click changes nothing).


/** Scrolls the first vertical list down by [px], as the remote's down key does when it moves focus. */
private fun Remote.scrollDown(px: Float) {
    fun list(n: SemanticsNode): SemanticsNode? =
        if (SemanticsProperties.VerticalScrollAxisRange in n.config) n else n.children.firstNotNullOfOrNull(::list)
    roots().firstNotNullOf { list(it.semanticsOwner.unmergedRootSemanticsNode) }.config[SemanticsActions.ScrollBy].action!!(0f, px)
}

/** Asserts that [text] shows. */
private fun Remote.see(text: String) = waitFor(text).let { assertTrue("no \"$text\" in ${texts()}", it) }

/** Pairs as [AppTest.pairedRemote] does, waiting until browse has loaded the home data. */
private fun AppTest.paired() = pairedRemote().also { it.first.see("Видеокурсы (1)") }

private fun sessions(token: String) = AppTest.phone("GET", "/phone/sessions?token=$token").getJSONArray("sessions").let { a ->
    (0 until a.length()).map { a.getJSONObject(it) }
}

private fun guest(): Remote = Remote().apply {
    click("Беларусь")
    see("Попробовать без входа")
    click("Попробовать без входа")
}

/** The home tab shows the account's data from /tv/home: tabs, name and owner, hero, own workouts, catalog, courses and hint. */
class BrowseHomeTest : AppTest() {
    @Test
    fun homeTabShowsAccountData() {
        val (remote) = paired()
        remote.see("Мой верх тела")
        val texts = remote.texts()
        for (t in listOf("Видеокурсы (1)", "Телевизор в гостиной · Анна Соколова", "Отвязать", "ГОТОВО К СТАРТУ · 1KROK TV",
            "Своя программа · ~25 мин · 3 упр. · грудь · руки · спина", "▶ Начать тренировку", "⚡ Быстрая за 15 мин", "Мои тренировки")) assertTrue(t, t in texts)
        assertFalse("📱 Привязать ТВ" in texts)
        remote.scrollDown(900f)
        remote.see("Всё тело дома")
        assertTrue("Готовые программы Pacefield" in remote.texts() && "Сила в зале" in remote.texts())
        remote.scrollDown(900f)
        remote.see("Мария Тренерова · 0/4 уроков")
        assertTrue("Сильный старт" in remote.texts())
        remote.see("Телефон работает как раньше")
    }
}

/** Zones, minutes and place pick a preview (start=false, no session); start records a session and opens the player. */
class BrowseQuickTest : AppTest() {
    @Test
    fun quickTabPreviewsAndStartsPlayer() {
        val (remote, token) = paired()
        remote.click("⚡ Быстрая")
        remote.click("Ноги")
        remote.click("10 мин")
        val legs = listOf("Приседания", "Выпады", "Бёрпи")
        var shown = emptyList<String>()
        for (i in 0..50) { remote.idle(0.1); shown = remote.texts().filter { it in legs }; if (shown.size == 2) break }
        assertEquals(2, shown.size)
        assertTrue(sessions(token).none { it.getString("kind") == "quick" })
        remote.click("▶ Начать")
        remote.see("Упражнение 1 из 2")
        assertTrue(shown[0] in remote.texts())
        assertEquals(1, sessions(token).count { it.getString("kind") == "quick" })
    }
}

/** A catalog card opens the preview of its exercises, then the player; a course card opens the course. */
class BrowseCatalogTest : AppTest() {
    @Test
    fun catalogCardOpensPreviewThenPlayerAndCourseCardOpensCourse() {
        val (remote, token) = paired()
        remote.click("Каталог")
        remote.see("Ноги и ягодицы")
        remote.click("Сила в зале")
        remote.see("Румынская тяга")
        assertTrue(listOf("Жим штанги лёжа", "Тяга штанги в наклоне", "3 × 8 повт · 45 кг").all { it in remote.texts() })
        remote.click("⚡ Авто")
        remote.see("Упражнение 1 из 3")
        assertTrue("Жим штанги лёжа" in remote.texts())
        assertTrue(sessions(token).any { it.getString("workoutId") == "cat-gym-strength" })

        remote.restart()
        remote.see("Видеокурсы (1)")
        remote.click("Видеокурсы (1)")
        remote.see("Сильный старт")
        remote.click("Сильный старт")
        remote.see("ВИДЕОКУРС ·")
        assertTrue("Сильный старт" in remote.texts())
    }
}

/** The unpair button clears the token and the pairing screen returns. */
class UnpairTest : AppTest() {
    @Test
    fun unpairReturnsToPairing() {
        val (remote) = paired()
        remote.click("Отвязать")
        remote.see("Код привязки")
        assertNull(remote.activity.getSharedPreferences("tv", Context.MODE_PRIVATE).getString("tv_token", null))
    }
}

/** A guest browses through the guest calls: home, catalog card and quick preview without a token; the pair button leads to pairing. */
class BrowseGuestTest : AppTest() {
    @Test
    fun guestCallsGuestEndpoints() {
        val remote = guest()
        remote.see("Всё тело дома")
        val texts = remote.texts()
        assertTrue("📱 Привязать ТВ" in texts && "Видеокурсы" in texts)
        assertFalse("Мои тренировки" in texts || "Отвязать" in texts || texts.any { it.startsWith("Видеокурсы (") })
        remote.click("Каталог")
        remote.see("Ноги и ягодицы")
        remote.click("Ноги и ягодицы")
        remote.see("Выпады")
        remote.click("← Назад")
        remote.click("⚡ Быстрая")
        remote.see("×")
        remote.click("📱 Привязать ТВ")
        remote.see("Код привязки")
    }
}

/** No cards: the hero's fallback texts and its quick button; a quick pick the server refuses shows its message. */
class BrowseFallbackTest : AppTest() {
    companion object {
        @JvmStatic
        @BeforeClass
        fun gymOnlyNoCards() {
            val dir = Files.createTempDirectory("stub")
            for (f in listOf("server.p12", "media")) Files.createSymbolicLink(dir.resolve(f), File("stubs/$f").absoluteFile.toPath())
            val data = JSONObject(File("stubs/data.json").readText()).put("catalog", JSONArray()).put("courses", JSONArray())
            val exercises = data.getJSONArray("exercises")
            data.put("exercises", JSONArray((0 until exercises.length()).map { exercises.getJSONObject(it) }.filter { it.getString("place") == "gym" }))
            Files.writeString(dir.resolve("data.json"), data.toString())
            stopServer()
            startStub("--data", dir.resolve("data.json").toString())
        }
    }

    @Test
    fun heroFallbackAndErrorMessage() {
        val remote = guest()
        remote.see("Время для тренировки")
        assertTrue("Выберите тренировку пультом или запустите с телефона кнопкой «Показать на ТВ»" in remote.texts())
        assertFalse("▶ Начать тренировку" in remote.texts())
        remote.click("⚡ Быстрая за 15 мин")
        remote.see("Нет упражнений для этих мышц и места")
        remote.click("В зале")
        remote.see("Румынская тяга")
        assertFalse("Нет упражнений для этих мышц и места" in remote.texts())
    }
}
