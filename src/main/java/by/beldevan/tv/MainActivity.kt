package by.beldevan.tv

import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import by.beldevan.tv.audio.TvSoundEngine
import by.beldevan.tv.data.TvPrefs
import by.beldevan.tv.ui.theme.BeldeVanTvTheme

/** The launcher: the whole app is one Compose tree; Menu (or the pairing screen's host button) reopens the host picker. */
class MainActivity : ComponentActivity() {
    private var updater: Updater? = null
    private var pickingHost by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = TvPrefs(this)
        val engine = TvSoundEngine()
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "tv"
        val deviceId = "1KrokTV/${BuildConfigLite.versionName(this)} ($androidId)"
        if (BuildConfig.SELF_UPDATE) updater = Updater(this) { prefs.host ?: HOSTS.first() }.also { it.start() }
        setContent {
            BeldeVanTvTheme {
                BeldeVanTvRoot(prefs, deviceId, engine, pickingHost,
                    onHostSelected = { pickingHost = false },
                    onDone = { pickingHost = true },
                    onBusyChanged = { updater?.setBusy(it) })
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            pickingHost = true
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        updater?.onResume()
    }

    override fun onDestroy() {
        updater?.stop()
        super.onDestroy()
    }

    companion object {
        /** The hosts HostPickScreen offers; the only ones the app talks to or updates from. */
        private val HOSTS = listOf("host-one.example", "host-two.example")

        fun ownHost(host: String): Boolean = host in HOSTS
    }
}
