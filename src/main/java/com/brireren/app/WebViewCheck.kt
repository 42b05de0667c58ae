package com.brireren.app

import android.content.Context
import android.webkit.WebSettings
import androidx.core.content.pm.PackageInfoCompat
import androidx.webkit.WebViewCompat

/** Which WebView the device runs, and whether it is too old for the app. */
object WebViewCheck {
    data class Info(
        /** Leading number of [version]. */
        val major: Int,
        /** Chrome version of the WebView, or the WebView package's version name. */
        val version: String,
        val packageName: String?,
        val packageVersion: String?,
    )

    private const val PREFS = "b2_webview"
    private const val KEY_REPORTED = "reported"

    /** Null when neither the user agent nor the WebView package tells a version. */
    fun current(context: Context): Info? {
        val pkg = webViewPackage(context)
        val userAgent = try { WebSettings.getDefaultUserAgent(context) } catch (e: Exception) { null }
        val chrome = userAgent?.let { Regex("""Chrome/([\d.]+)""").find(it)?.groupValues?.get(1) }
        val version = chrome ?: pkg?.versionName ?: return null
        val major = version.substringBefore('.').toIntOrNull() ?: return null
        return Info(major, version, pkg?.packageName, pkg?.versionName)
    }

    /** [info] when its major is below BuildConfig.MIN_WEBVIEW_MAJOR, else null. */
    fun outdated(info: Info?): Info? = info?.takeIf { it.major < BuildConfig.MIN_WEBVIEW_MAJOR }

    /** Reports an outdated WebView once per WebView version. */
    fun reportOnce(context: Context, info: Info) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_REPORTED, null) == info.version) return
        if (Monitoring.webViewOutdated(info)) prefs.edit().putString(KEY_REPORTED, info.version).apply()
    }

    /** Identifies the installed WebView package version; null when no package is known. */
    fun installedPackageVersion(context: Context): String? =
        webViewPackage(context)?.let { "${it.packageName} ${it.versionName} ${PackageInfoCompat.getLongVersionCode(it)}" }

    private fun webViewPackage(context: Context) =
        try { WebViewCompat.getCurrentWebViewPackage(context) } catch (e: Exception) { null }
}
