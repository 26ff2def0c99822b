package by.beldevan.tv

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Background update for the kiosk APK.
 *
 * Periodically polls tv/app.json on the current host.  A newer version is
 * downloaded and verified (versionCode + size + sha256 against app.json, then
 * parsed as an APK) and installed through a PackageInstaller session, but only
 * while the kiosk reports itself idle via setBusy.  Without the
 * "Install unknown apps" permission the verified file is kept and the user is
 * asked once per process to grant it.
 */
class Updater(private val activity: MainActivity,
              /** Live value, not a snapshot: read anew at every check. */
              private val host: () -> String) {

    companion object {
        const val TAG = "1KrokTV"
        private const val START_DELAY_MS = 20_000L
        /**
         * 6 hours, which is 21,600,000 ms.
         */
        private const val PERIOD_MS = 6 * 3600_000L
        private const val BUSY_RETRY_MS = 10 * 60_000L
        /**
         * 50 MiB, which is 52,428,800 bytes.
         */
        private const val MAX_APK = 50L shl 20
    }

    private val handler = Handler(Looper.getMainLooper())
    private val periodic = Runnable { check() }

    private var busy = false           // set by the kiosk via setBusy
    private var running = false        // one downloader at a time
    private var ready: File? = null    // verified, awaiting install
    private var readyName = ""         // versionName, for the toast
    private var askedPermission = false // tried the settings dialog this process

    fun start() { handler.postDelayed(periodic, START_DELAY_MS) }

    fun stop() { handler.removeCallbacksAndMessages(null) }

    fun setBusy(value: Boolean) {
        busy = value
        if (!value) installIfReady()
    }

    /** Called from onResume: the user may have just come back from granting
     *  "Install unknown apps" in settings. */
    fun onResume() { installIfReady() }

    private fun schedule(ms: Long) {
        handler.removeCallbacks(periodic)
        handler.postDelayed(periodic, ms)
    }

    private fun check() {
        if (busy) {
            schedule(BUSY_RETRY_MS)
            return
        }
        // The next periodic check is booked before any work starts, so a failed or skipped
        // download is retried after PERIOD_MS. While busy, the check is postponed by BUSY_RETRY_MS
        // instead.
        schedule(PERIOD_MS)
        // A verified file waiting for install blocks new downloads until installIfReady takes it.
        if (running || ready != null) return
        running = true
        val h = "https://" + host()
        Thread {
            val downloaded = try {
                download(h)            // File if a valid newer version landed
            } catch (e: Exception) {
                Log.w(TAG, "update check failed: ${e.message}")
                null
            }
            // The result is applied on the main looper, so running and ready are only changed on
            // the main thread.
            handler.post {
                running = false
                if (downloaded != null) {
                    ready = downloaded
                    installIfReady()
                }
            }
        }.start()
    }

    // -- download -------------------------------------------------------

    @Suppress("DEPRECATION")
    private fun currentCode(): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
        else info.versionCode.toLong()
    }

    /** Fetches + validates the descriptor, downloads + verifies the APK.
     *  Returns the verified file, or null when no newer version applies
     *  (not newer / minSdk too high); throws when validation fails. */
    private fun download(base: String): File? {
        val meta = JSONObject(get("$base/tv/app.json")
            .bufferedReader().use { it.readText() })
        val code = meta.getLong("versionCode")
        // An equal or older version is not an error. It returns null and nothing is logged.
        if (code <= currentCode()) return null
        if (meta.optInt("minSdk", 1) > Build.VERSION.SDK_INT) return null
        // sha256() returns lowercase hex, so the expected value is lowercased before the two are
        // compared.
        val sha256 = meta.getString("sha256").lowercase()
        val size = meta.getLong("size")
        require(size in 1..MAX_APK) { "bad size $size" }

        // the APK url comes from the operator's server — same host allowlist
        // as MainActivity
        val apkUrl = URL(URL(base), meta.optString("url", "/tv/app.apk"))
        require(apkUrl.protocol == "https" && MainActivity.ownHost(apkUrl.host)) {
            "foreign url $apkUrl"
        }
        readyName = meta.optString("versionName", code.toString())

        val dir = File(activity.cacheDir, "update").apply { mkdirs() }
        // keep at most the version we are about to install
        dir.listFiles()?.forEach { if (it.name != "$code.apk") it.delete() }
        val apk = File(dir, "$code.apk")
        // A file left from an earlier run is reused only if both its size and hash still match
        // app.json.
        if (!(apk.length() == size && sha256(apk) == sha256)) {
            // The download goes to a .part file that is renamed only after it passes verification,
            // so a cut-off transfer never takes the .apk name.
            val part = File(dir, "$code.part")
            get(apkUrl.toString()).use { input ->
                FileOutputStream(part).use { output -> input.copyTo(output) }
            }
            require(part.length() == size) { "size ${part.length()} != $size" }
            require(sha256(part) == sha256) { "sha256 mismatch" }
            check(part.renameTo(apk)) { "rename failed" }
        }
        // independent check: actually parse it.  The package must be ours and
        // its version newer than the installed one.
        @Suppress("DEPRECATION")
        val info = activity.packageManager.getPackageArchiveInfo(apk.path, 0)
            ?: error("not an apk")
        val infoCode = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
        else info.versionCode.toLong()
        require(info.packageName == activity.packageName && infoCode > currentCode()) {
            "wrong package/version"
        }
        return apk
    }

    private fun get(url: String): InputStream {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        // no cached responses
        conn.useCaches = false
        conn.setRequestProperty("User-Agent",
            "1KrokTV/" + BuildConfigLite.versionName(activity))
        // Any status other than 200 throws, so check() logs it and waits for the next period.
        if (conn.responseCode != 200) error("HTTP ${conn.responseCode} for $url")
        return conn.inputStream
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // With a Byte argument, %02x prints the unsigned value, for example -1 becomes "ff". The
        // result is 64 hex characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // -- install --------------------------------------------------------

    private fun installIfReady() {
        val apk = ready ?: return
        if (busy || activity.isFinishing) return
        if (Build.VERSION.SDK_INT >= 26 &&
            !activity.packageManager.canRequestPackageInstalls()) {
            // The dialog is shown at most once per process. Later calls keep the file and return
            // quietly.
            if (!askedPermission) askPermission()
            // keep the verified file and retry on resume; the kiosk itself
            // must not be blocked by a dialog
            return
        }
        // ready is cleared before the worker starts, so a later setBusy(false) or onResume cannot
        // commit the same file twice. If the install fails, the next check finds the same file
        // with a matching hash and does not download it again.
        ready = null
        Toast.makeText(activity, activity.getString(R.string.update_toast, readyName),
            Toast.LENGTH_LONG).show()
        Thread {
            try { commit(apk) } catch (e: Exception) { Log.w(TAG, "install failed: ${e.message}") }
        }.start()
    }

    private fun askPermission() {
        askedPermission = true
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.update_perm_title)
            .setMessage(activity.getString(R.string.update_perm_text, readyName))
            .setPositiveButton(R.string.update_perm_open) { _, _ -> openUnknownSources() }
            .setNegativeButton(R.string.update_later, null)
            .show()
        // The positive button gets focus when the dialog opens.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.requestFocus()
    }

    /** Opens the app-specific unknown-sources settings, falling back to the
     *  security settings and then the general settings screen. */
    private fun openUnknownSources() {
        val uri = Uri.parse("package:" + activity.packageName)
        val intents = listOfNotNull(
            if (Build.VERSION.SDK_INT >= 26)
                Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri) else null,
            Intent("android.settings.SECURITY_SETTINGS"),
            Intent("android.settings.SETTINGS"))
        // The first intent that starts is used. If an intent is missing or refused, the next one
        // is tried.
        for (i in intents) {
            try {
                activity.startActivity(i)
                return
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
    }

    private fun commit(apk: File) {
        val installer = activity.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(activity.packageName)
        params.setSize(apk.length())
        // API 31+: ask for installation without user action
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val id = installer.createSession(params)
        try {
            installer.openSession(id).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // The written bytes are flushed to storage before the session is committed.
                    session.fsync(out)
                }
                val cb = Intent(activity, InstallReceiver::class.java)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                // Using the session id as the request code gives each session its own PendingIntent.
                // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
                val pi = PendingIntent.getBroadcast(activity, id, cb, flags)
                session.commit(pi.intentSender)
            }
        } catch (e: Exception) {
            // A failed write or commit drops the staged session, so none is left behind.
            installer.abandonSession(id)
            throw e
        }
    }
}
