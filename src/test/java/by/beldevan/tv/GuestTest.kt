/*
 * Drives the app through Remote as a guest and checks the guest flow end to end. It picks the
 * region, enters without signing in, and checks that the public home has the pair button but no
 * own workouts. It then starts a workout, logs one set, finishes and saves it, and expects the
 * recap's pairing offer to open the code screen.
 */
package by.beldevan.tv

import by.beldevan.tv.host.Remote
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A guest browses the public home, plays a catalog workout, and its recap leads to pairing. */
class GuestTest : AppTest() {
    @Test
    fun guestPlaysCatalogWorkoutAndRecapOffersPairing() {
        val remote = Remote()
        assertTrue(remote.waitFor("Беларусь"))
        remote.click("Беларусь")
        assertTrue(remote.waitFor("Попробовать без входа"))
        remote.click("⚡ Попробовать без входа →")
        val home = remote.waitFor("Всё тело дома", 60.0)
        // The on-screen texts become the failure message, so a missing home shows what appeared
        // instead.
        assertTrue(remote.texts().toString(), home)
        assertTrue(remote.texts().contains("📱 Привязать ТВ"))
        assertFalse(remote.texts().any { "Мои тренировки" in it })

        remote.click("▶ Начать тренировку")
        assertTrue(remote.waitFor("← Назад", 60.0))
        remote.click("▶ Начать")
        assertTrue(remote.waitFor("✓ Подход сделан", 60.0))
        remote.click("✓ Подход сделан")
        remote.click("Завершить")
        assertTrue(remote.waitFor("Завершить и сохранить"))
        remote.click("Завершить и сохранить")
        assertTrue(remote.waitFor("Привязать ТВ и сохранить прогресс", 60.0))
        remote.click("Привязать ТВ и сохранить прогресс")
        assertTrue(remote.waitFor("Код обновится через", 60.0))
    }
}
