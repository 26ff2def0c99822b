/*
 * Stores the TV connection state in the private preferences file "tv". Each nullable property
 * reads its own key and removes that key when set to null. savePair and clearPair change the pair
 * id and poll secret together, and clearToken drops only the token.
 */
package by.beldevan.tv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** Хранит хост, TV-токен и данные пары в SharedPreferences "tv". */
class TvPrefs(context: Context) {
    private val sp = context.getSharedPreferences("tv", Context.MODE_PRIVATE)

    var host: String?
        get() = sp.getString("host", null)
        set(v) = sp.edit { if (v == null) remove("host") else putString("host", v) }

    /** TV-токен. null — токен не сохранён. */
    var token: String?
        get() = sp.getString("tv_token", null)
        set(v) = sp.edit { if (v == null) remove("tv_token") else putString("tv_token", v) }

    /** id пары; null — пара не сохранена. */
    var pairId: String?
        get() = sp.getString("pair_id", null)
        set(v) = sp.edit { if (v == null) remove("pair_id") else putString("pair_id", v) }

    var pollSecret: String?
        get() = sp.getString("poll_secret", null)
        set(v) = sp.edit { if (v == null) remove("poll_secret") else putString("poll_secret", v) }

    /**
     * Both values go into one edit block, so they are applied together rather than as two separate
     * writes.
     */
    fun savePair(id: String, secret: String) {
        sp.edit { putString("pair_id", id).putString("poll_secret", secret) }
    }

    fun clearPair() {
        sp.edit { remove("pair_id").remove("poll_secret") }
    }

    fun clearToken() {
        sp.edit { remove("tv_token") }
    }
}
