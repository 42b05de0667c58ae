package com.brireren.app

import android.content.Context
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User

/**
 * Failure-only Sentry reporting for the WebView host. No-op when the DSN is
 * blank or the SDK never started.
 */
object Monitoring {
    /**
     * An empty value stops start() from initialising Sentry, which leaves every reporter below a
     * no-op.
     */
    private const val DSN = "https://KEY@sentry.example/1"

    /**
     * Set only after SentryAndroid.init, and never reset. Each reporter checks it itself or
     * through capture().
     */
    private var enabled = false

    fun start(context: Context) {
        if (DSN.isEmpty()) return
        SentryAndroid.init(context) { options ->
            options.dsn = DSN
            options.environment = "king"
            // An empty list means no outgoing request gets Sentry trace headers attached.
            options.setTracePropagationTargets(emptyList())
        }
        // Flagged before setUser/setTag so the user and device code are applied only once the SDK
        // is running.
        enabled = true
        // Anonymous device id as the Sentry user; the human-readable code as a tag.
        val deviceId = DeviceId.get(context)
        Sentry.setUser(User().apply { id = deviceId })
        Sentry.setTag("device.code", DeviceId.code(context))
    }

    /** Once per (app version, WebView major): records this device's environment. */
    fun deviceSnapshot(context: Context, webView: WebViewCheck.Info?, outdated: Boolean) {
        // Without a stamp, the snapshot is still sent once monitoring is enabled.
        if (!enabled) return  // return BEFORE its own stamp write
        // Example marks: "1.0.5+4|111", or "1.0.5+4|none". A new app version or WebView major
        // resends the snapshot.
        val mark = "${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}|${webView?.major ?: "none"}"
        val prefs = context.getSharedPreferences("b2_monitoring", Context.MODE_PRIVATE)
        if (prefs.getString("snapshot", null) == mark) return
        capture(
            "device.snapshot", SentryLevel.INFO,
            tags = mutableMapOf("webview.outdated" to outdated.toString()).apply {
                // The major is tagged here only when unknown. A known major is not added by this
                // call.
                if (webView == null) this["webview.major"] = "none"
            },
            fingerprint = listOf("device.snapshot"),
        )
        // The stamp is written only after capture runs. apply() persists it asynchronously.
        prefs.edit().putString("snapshot", mark).apply()
    }

    /**
     * A WebView-detectable load failure. Network failures are dropped while the
     * device is offline.
     */
    fun pageLoadFailed(context: Context, error: PageError) {
        // Only network failures are dropped offline. HTTP and other WebView errors are still
        // reported.
        if (error.isNetwork && !Lines.isOnline(context)) return
        val kind = if (error.isHttp) "http" else "webview"
        capture(
            "webview.load_failed", SentryLevel.ERROR,
            tags = mutableMapOf(
                "error.kind" to kind,
                "error.code" to error.code.toString(),
            ).apply {
                // host only, not the full URL
                error.url?.let { Lines.host(it)?.let { host -> this["line"] = host } }
            },
            // error code in the fingerprint keeps different failures in separate groups
            fingerprint = listOf("webview.load_failed", kind, error.code.toString()),
        )
    }

    /** Render process gone: WARNING when recovered, otherwise ERROR. */
    fun renderProcessGone(didCrash: Boolean, recovered: Boolean) {
        capture(
            "webview.render_process_gone",
            if (recovered) SentryLevel.WARNING else SentryLevel.ERROR,
            tags = mapOf(
                "did_crash" to didCrash.toString(),
                "recovered" to recovered.toString(),
            ),
            fingerprint = listOf("webview.render_process_gone", didCrash.toString()),
        )
    }

    /** No line reachable; reported only while online, with the last failure's details. */
    fun lineUnavailable(context: Context) {
        if (!Lines.isOnline(context)) return
        val detail = Lines.lastFailure
        capture(
            "line.unavailable", SentryLevel.ERROR,
            tags = detail?.let {
                // Integer division: 2500 ms gives "2".
                mapOf("line.reason" to it.reason, "line.pool" to it.pool,
                    "line.elapsed_s" to (it.elapsedMs / 1000).toString())
            } ?: emptyMap(),
            fingerprint = listOf("line.unavailable", detail?.reason ?: "unknown"),
            extras = detail?.let {
                // capture() stores extras as strings via toString().
                mapOf("elapsed_ms" to it.elapsedMs, "candidates" to it.candidates)
            } ?: emptyMap(),
        )
    }

    /** Tags every subsequent event with the WebView major, version and package. */
    fun setWebView(info: WebViewCheck.Info) {
        if (!enabled) return
        Sentry.setTag("webview.major", info.major.toString())
        Sentry.setTag("webview.version", info.version)
        // Without a package name the tag is not touched, so an earlier value stays on the scope.
        info.packageName?.let { Sentry.setTag("webview.package", it) }
    }

    /**
     * Reports an outdated WebView.
     *
     * @return true when the event was reported, false when monitoring is disabled
     */
    fun webViewOutdated(info: WebViewCheck.Info): Boolean {
        if (!enabled) return false
        capture(
            "webview.outdated", SentryLevel.WARNING,
            tags = mutableMapOf(
                "webview.major" to info.major.toString(),
                "webview.version" to info.version,
                "webview.min" to BuildConfig.MIN_WEBVIEW_MAJOR.toString(),
            ).apply {
                info.packageName?.let { this["webview.package"] = it }
                info.packageVersion?.let { this["webview.package_version"] = it }
            },
            fingerprint = listOf("webview.outdated", info.major.toString()),
        )
        // True means monitoring was enabled, not that the event was delivered.
        return true
    }

    /** Common capture shell: layer tag, event tags, extras and fingerprint on the scope. */
    private fun capture(
        message: String,
        level: SentryLevel,
        tags: Map<String, String>,
        fingerprint: List<String>,
        extras: Map<String, Any> = emptyMap(),
    ) {
        // pageLoadFailed, renderProcessGone and lineUnavailable rely on this guard alone.
        if (!enabled) return
        Sentry.captureMessage(message, level) { scope ->
            scope.setTag("layer", "webview-host")
            // Applied after "layer", so a "layer" key in tags overrides it.
            tags.forEach { (key, value) -> scope.setTag(key, value) }
            extras.forEach { (key, value) -> scope.setExtra(key, value.toString()) }
            // Replaces default grouping, so events group by these strings only.
            scope.setFingerprint(fingerprint)
        }
    }

}
