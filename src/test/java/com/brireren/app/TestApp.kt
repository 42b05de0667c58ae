package com.brireren.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Properties
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import stubs.StandIns

/** The stand-in servers (stubs/), once in this JVM, on the port the app's URLs imply. */
val standIns: StandIns by lazy { StandIns(Properties()).start(443, Path.of("stubs", "standin.p12")) }

val context: Context get() = ApplicationProvider.getApplicationContext()

/** stubs/standins.properties, then [rules]; forgets earlier requests and events. */
fun answer(vararg rules: Pair<String, String>) {
    standIns.config.clear()
    Files.newBufferedReader(Path.of("stubs", "standins.properties")).use { standIns.config.load(it) }
    rules.forEach { standIns.config[it.first] = it.second }
    standIns.requests.clear()
    standIns.events.clear()
}

fun sentryMessages(): List<String> = standIns.events.map { StandIns.message(it) }

/** Online as a phone on a network, or offline. */
fun online(on: Boolean) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Objects keep their state across the tests of one sandbox: back to a fresh process. */
fun resetProcessState() {
    for ((owner, name, value) in listOf(Triple(Lines, "active", null), Triple(Lines, "lastFailoverAt", 0L))) {
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
    UpdateChecker.lastCheck = 0L
    SessionSync.activeOrigin = null
    // FileProvider keeps the files folder of the first test's app; each test has its own
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun loadError(code: Int): WebResourceError = object : WebResourceError() {
    override fun getErrorCode() = code
    override fun getDescription() = "error $code"
}

/** MainActivity started as Android starts it, from the manifest's launcher entry. */
class TestApp(val rule: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch(webViewVersion: String = "120.0.6099.230"): TestApp {
        resetProcessState()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = webViewVersion
        })
        scenario = ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        return this
    }

    fun close() {
        // The restart leaves its activity mid-resume, as the process would have ended there.
        if (::scenario.isInitialized) runCatching { scenario.close() }
    }

    /** Runs the app, its clock in step with the real one, until [done] or [ms] pass. */
    fun waitUntil(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            rule.mainClock.advanceTimeBy(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun activity(): MainActivity {
        var a: MainActivity? = null
        scenario.onActivity { a = it }
        return a!!
    }

    /** The WebViews of every window: the main screen's first, then the payment sheet's. */
    fun webViews(): List<WebView> {
        fun find(v: View): List<WebView> = when (v) {
            is WebView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
            else -> emptyList()
        }
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        return (listOf(activity().window.decorView) + roots.map { it as View }).distinct().flatMap { find(it) }.distinct()
    }

    fun webView(): WebView = webViews().first()

    fun loadedUrl(): String? = webViews().firstOrNull()?.let { shadowOf(it).lastLoadedUrl }

    /** Launches and waits until the WebView loaded a line. */
    fun loaded(): TestApp {
        launch()
        waitUntil { loadedUrl() != null }
        return this
    }
}

/** The activity the app asked the system to start last, if any. */
fun nextStarted(): Intent? = shadowOf(context as Application).nextStartedActivity

/** The stand-ins' certificate (stubs/standin.p12). */
fun standInCertificate(): X509Certificate {
    val ks = KeyStore.getInstance("PKCS12")
    Files.newInputStream(Path.of("stubs", "standin.p12")).use { ks.load(it, "standin".toCharArray()) }
    return ks.getCertificate("standin") as X509Certificate
}

class TestSslHandler : SslErrorHandler() {
    var answer: String? = null
    override fun proceed() { answer = "proceed" }
    override fun cancel() { answer = "cancel" }
}

/** A page's JS dialog result; [confirmed] is what the dialog answered. */
class TestJsResult : JsResult.ResultReceiver {
    var confirmed: Boolean? = null
    val jsResult = JsResult(this)
    override fun onJsResultComplete(result: JsResult) { confirmed = result.result }
}

class TestChooserParams(private val accept: Array<String>, private val capture: Boolean, private val multiple: Boolean = false) :
    WebChromeClient.FileChooserParams() {
    override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
    override fun getAcceptTypes() = accept
    override fun isCaptureEnabled() = capture
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT)
}

class TestPermissionRequest(private vararg val wanted: String) : PermissionRequest() {
    var answer: String? = null
    var granted: List<String>? = null
    override fun getOrigin(): Uri = Uri.parse("https://line2.example/")
    override fun getResources() = arrayOf(*wanted)
    override fun grant(resources: Array<String>) { answer = "grant"; granted = resources.toList() }
    override fun deny() { answer = "deny" }
}

class TestGone(private val didCrash: Boolean) : RenderProcessGoneDetail() {
    override fun didCrash() = didCrash
    override fun rendererPriorityAtExit() = 0
}

/** Waits (real time, the main looper running) until [done]. */
fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
