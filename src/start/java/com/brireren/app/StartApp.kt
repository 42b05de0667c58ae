package com.brireren.app

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/**
 * Not a test: the README's start command (scripts/start.sh) runs this under Robolectric, with the
 * stand-ins of stubs/ already answering. It starts the app as Android does (the Application and
 * the launcher activity from the manifest) on a device that is online, and prints what the app
 * shows as it goes: its texts, the URL its WebView loaded.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Online as a phone on a network is: the active network has the INTERNET capability.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        // The WebView package of a phone; start.webview sets its version (below 111 is outdated).
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = System.getProperty("start.webview") ?: "120.0.6099.230"
        })

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "20").toLong() * 1000
            var last = ""
            while (System.currentTimeMillis() < end) {
                rule.waitForIdle()
                var url: String? = null
                scenario.onActivity { url = findWebView(it.window.decorView)?.let { wv -> shadowOf(wv).lastLoadedUrl } }
                val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }
                val state = "screen: $texts" + (url?.let { "\n[app] WebView loaded $it" } ?: "")
                if (state != last) println("[app] $state")
                last = state
                // The app's coroutines run on the test clock: keep it in step with the real one.
                Thread.sleep(200)
                rule.mainClock.advanceTimeBy(200)
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
