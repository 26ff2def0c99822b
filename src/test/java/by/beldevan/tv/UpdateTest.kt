/*
 * Builds a newer APK with aapt (version code 483761, name 2.0.1), restarts the stub server so it
 * serves that APK, and checks the app's update path under Robolectric. A shadowed
 * PackageInstaller.Session keeps the bytes written and the IntentSender passed to commit in
 * companion fields, and each test resets these fields first. The tests cover an install that is
 * not committed in the first 19 s but is within the next 20 s, the unknown-sources permission
 * dialog and an install held back by a workout, and descriptors in app.json that must be rejected.
 */
package by.beldevan.tv

import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.view.KeyEvent
import by.beldevan.tv.host.Remote
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast

/** The stand-in serves a newer build (aapt, versionCode 483761); Updater fetches, verifies and installs it. */
@Config(shadows = [UpdateTest.RecordingSession::class])
class UpdateTest : AppTest() {
    /** The platform's install session, keeping the bytes the app writes and the status receiver it commits with. */
    @Implements(PackageInstaller.Session::class)
    class RecordingSession : ShadowPackageInstaller.ShadowSession() {
        /**
         * Hands the app the shared buffer, so the test can compare every byte written against the
         * served APK.
         */
        @Implementation override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written
        /**
         * Keeps the receiver instead of installing, so a test can send it an installer status
         * intent itself.
         */
        @Implementation override fun commit(statusReceiver: IntentSender) { committed = statusReceiver }
    }

    companion object {
        val apkDir = File("target/update-apk")
        @Volatile var committed: IntentSender? = null
        /**
         * Replaced in reset before each test, so each test sees only its own writes.
         */
        var written = ByteArrayOutputStream()

        @JvmStatic
        @BeforeClass
        fun serveNewerApk() {
            // The stub is restarted with --apk-dir so that its /tv/app.json and /tv/app.apk answer
            // from the APK built here; the stub reads the version back with aapt dump badging.
            AppTest.stopServer()
            apkDir.mkdirs()
            val aapt = ProcessBuilder("aapt", "package", "-f", "--replace-version", "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", "src/main/res",
                "--version-code", "483761", "--version-name", "2.0.1", "-F", "$apkDir/app.apk").inheritIO().start()
            // Fails the class setup when aapt exits non-zero, since no APK would be served.
            check(aapt.waitFor() == 0)
            AppTest.startStub("--apk-dir", apkDir.path)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Deleting app.json drops any override that an earlier descriptor test wrote, so the stub's
     * metadata again comes only from the APK.
     */
    @Before
    fun reset() { committed = null; written = ByteArrayOutputStream(); File(apkDir, "app.json").delete() }

    private fun Remote.until(seconds: Double, done: () -> Boolean): Boolean {
        // Checks done() once per 0.1 s of idled time, (seconds × 10) times, with one last check
        // after the final idle; for example, 20.0 gives 200 checks plus one.
        repeat((seconds * 10).toInt()) { if (done()) return true; idle(0.1) }
        return done()
    }

    @Test
    fun newerBuildIsInstalledTwentySecondsAfterStart() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val remote = Remote()
        // Nothing may be committed within the first 19 s after start.
        remote.idle(19.0)
        assertNull(committed)
        assertTrue(remote.until(20.0) { committed != null })
        val served = File(apkDir, "app.apk").readBytes()
        assertArrayEquals(served, written.toByteArray())
        // The download is also kept in the cache as update/<versionCode>.apk.
        assertArrayEquals(served, File(remote.activity.cacheDir, "update/483761.apk").readBytes())
        assertEquals("Устанавливается обновление 2.0.1…", ShadowToast.getTextOfLatestToast())

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Sends the installer's pending-user-action reply with a confirm intent, and the app must
        // then start that intent as an activity.
        committed!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        remote.idle(0.1)
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity?.action)
    }

    @Test
    fun permissionDialogShowsOnceAndInstallWaitsForTheWorkoutToEnd() {
        // Without install permission the app shows a dialog instead of installing.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val (remote, token) = pairedRemote()
        assertTrue(remote.until(30.0) { ShadowAlertDialog.getLatestAlertDialog() != null })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Разрешите обновления", shadowOf(dialog).title.toString())
        assertTrue("2.0.1" in shadowOf(dialog).message)
        assertEquals("Позже", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        assertEquals("Открыть настройки", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // DPAD_CENTER presses the focused positive button, which opens the unknown-sources
        // settings screen.
        remote.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", remote.outside?.action)
        remote.press(KeyEvent.KEYCODE_BACK)

        // a workout (here a cast) holds the install back, also when the permission comes with a resume
        val cast = JSONObject().put("token", token)
        // A solo cast puts the TV into a workout. Even after the permission is granted and the
        // activity resumes, no toast may appear, so no install starts during the workout.
        phone("POST", "/phone/cast", cast.put("state", JSONObject().put("mode", "solo")))
        assertTrue(remote.waitFor("Ждём тренировку"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        remote.controller.pause().resume()
        remote.idle(1.0)
        assertEquals(0, ShadowToast.shownToastCount())
        // the workout ends while the permission is off again: no install and no second dialog; a resume with it installs
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        phone("POST", "/phone/cast", cast.put("state", JSONObject().put("mode", "idle")))
        assertTrue(remote.waitFor("Главная"))
        remote.idle(0.5)
        assertEquals(0, ShadowToast.shownToastCount())
        // Only the dialog from the start has been shown: it does not come back when the workout
        // ends.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        remote.controller.pause().resume()
        assertTrue(remote.until(10.0) { committed != null })
    }

    @Test
    fun badDescriptorsInstallNothing() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val remote = Remote()
        // Each descriptor's fields are copied by the stub over what aapt read, so one wrong field
        // at a time must stop the install. The cases are a wrong hash, a size of 52428801 bytes, a
        // URL on another host, and a version code one below the served build; the last one logs no
        // failure.
        for ((json, failure) in listOf(
            """{"sha256":"${"0".repeat(64)}"}""" to "sha256 mismatch",
            """{"size":52428801}""" to "bad size 52428801",
            """{"url":"https://evil.example/tv/app.apk"}""" to "foreign url https://evil.example/tv/app.apk",
            """{"versionCode":483760}""" to null)) {
            File(apkDir, "app.json").writeText(json)
            // Restarting the app makes it check for updates again with the new descriptor.
            remote.restart()
            remote.idle(20.0)
            // An older version is not a failure, so there is no log line to wait for, and the test
            // idles 5 s more instead.
            if (failure == null) remote.idle(5.0)
            else assertTrue(json, remote.until(10.0) { ShadowLog.getLogsForTag(Updater.TAG).any { it.msg == "update check failed: $failure" } })
            // The descriptor is the assertion message, so a failing case names itself.
            assertNull(json, committed)
        }
    }
}
