package by.beldevan.tv

import android.content.Context
import android.view.KeyEvent
import by.beldevan.tv.host.Remote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Start without a host, pick a region, reopen the picker with Menu, move to the other region; a new host drops pair and token. */
class StartTest : AppTest() {
    @Test
    fun regionPickStoresHostAndMenuReopensPicker() {
        val remote = Remote()
        assertTrue(remote.waitFor("Где вы тренируетесь?"))
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(remote.waitFor("Код привязки"))
        val prefs = remote.activity.getSharedPreferences("tv", Context.MODE_PRIVATE)
        assertEquals("host-one.example", prefs.getString("host", null))

        prefs.edit().putString("tv_token", "old").commit()
        remote.press(KeyEvent.KEYCODE_MENU)
        assertTrue(remote.waitFor("Где вы тренируетесь?"))
        remote.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(remote.waitFor("Код привязки"))
        assertEquals("host-two.example", prefs.getString("host", null))
        assertNull(prefs.getString("tv_token", null))
    }
}
