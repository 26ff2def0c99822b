package by.beldevan.tv

import android.content.Context

/** The installed versionName, read from the package manager. */
object BuildConfigLite {
    fun versionName(context: Context): String =
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: BuildConfig.VERSION_NAME
        } catch (_: Exception) {
            BuildConfig.VERSION_NAME
        }
}
