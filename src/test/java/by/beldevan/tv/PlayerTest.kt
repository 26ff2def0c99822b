package by.beldevan.tv

import android.view.KeyEvent
import by.beldevan.tv.host.Remote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Opens a catalog card from browse and starts it by hand. (Compose's delay() runs on real time, so waits are long.) */
internal fun Remote.startCatalog(title: String) {
    check(waitFor("Каталог", 60.0)) { texts() }
    click("Каталог")
    check(waitFor(title, 60.0)) { texts() }
    click(title)
    check(waitFor("▶ Начать", 60.0)) { texts() }
    click("▶ Начать")
    check(waitFor("Подход сделан", 60.0)) { texts() }
    idle(0.3) // the player moves focus to its first button
}

/** A catalog workout of 2 exercises × 2 sets, by hand and one set in auto mode, saved from the exit dialog. */
class PlayerTest : AppTest() {
    @Test
    fun catalogWorkoutIsDoneSavedAndRecorded() {
        val (remote, token) = pairedRemote()
        remote.startCatalog("Ноги и ягодицы")
        fun set() {
            remote.click("✓ Подход сделан")
            assertTrue(remote.texts().contains("ОТДЫХ"))
            remote.click("Пропустить отдых →")
        }
        remote.click("+2,5 кг")
        assertTrue(remote.texts().contains("15 повт · 2,5 кг"))
        set(); set()
        remote.click("След. →")
        set()
        remote.click("⚡ Авто")
        assertTrue(remote.texts().containsAll(listOf("Выпады", "Подход 2 из 3 · 12 повт")))
        assertTrue(remote.waitFor("0:35", 60.0))
        assertTrue(remote.waitFor("ОТДЫХ", 400.0))
        remote.click("Пропустить отдых →")
        remote.press(KeyEvent.KEYCODE_BACK)
        assertTrue(remote.texts().contains("Выполнено 4 из 7 подходов. Результат запишется в вашу историю."))
        remote.click("Завершить и сохранить")
        assertTrue(remote.waitFor("Ноги и ягодицы · записано в ваш прогресс ✓", 60.0))
        assertTrue(remote.texts().contains("🏆 Рекорды: Приседания"))

        val sets = phone("GET", "/phone/sessions?token=$token").getJSONArray("sessions").getJSONObject(0).getJSONArray("sets")
        val logged = (0 until sets.length()).map { sets.getJSONObject(it).let { s -> "${s["itemId"]}:${s["setNumber"]}:${s["reps"]}:${s.opt("weight")}" } }
        assertEquals(listOf("i1:1:15:2.5", "i1:2:15:2.5", "i2:1:12:null", "i2:2:12:null"), logged.sorted())
        remote.click("На главную")
        assertTrue(remote.waitFor("Мои тренировки", 60.0))
    }
}
