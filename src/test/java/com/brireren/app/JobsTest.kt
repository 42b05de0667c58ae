package com.brireren.app

import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** One test a job (../shared/JOBS.md), through the app launched as Android launches it. */
@RunWith(AndroidJUnit4::class)
class JobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = TestApp(rule)

    @Before
    fun setUp() {
        answer()
        online(true)
    }

    @Test
    fun launchShowsConnectingThenTheMainScreen() {
        answer("line1.example" to "slow:1500", "line2.example" to "slow:1500")
        app.launch()
        assertTrue(app.shows("正在连接线路"))
        app.waitUntil { "device.snapshot" in sentryMessages() }
    }

    @Test
    fun lineResolutionLoadsTheFirstLineThatAnswersAndPersistsIt() {
        app.loaded()
        assertEquals("https://line2.example/", app.loadedUrl())
        assertEquals("https://line2.example/", Lines.lastUsed(context))
    }

    @Test
    fun noLineShowsTheNetworkErrorAndReportsIt() {
        answer("api.pool.example" to "503", "line.example" to "down")
        app.launch()
        app.waitUntil { app.shows("网络连接异常") }
        app.waitUntil { "line.unavailable" in sentryMessages() }
    }

    @Test
    fun httpErrorShowsTheOverlayAndRetryMapsThePageOntoTheLine() {
        app.loaded()
        val wv = app.webView()
        shadowOf(wv).webViewClient.onReceivedHttpError(
            wv, request("https://line2.example/shop?id=7"),
            WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null),
        )
        app.waitUntil { app.shows("Error 500") }
        assertTrue(app.shows(DeviceId.code(context)))
        rule.onNodeWithText("重新加载").performClick()
        app.waitUntil { app.loadedUrl() == "https://line2.example/shop?id=7" }
    }

    @Test
    fun failoverSwitchesLineKeepingThePageOncePer30Seconds() {
        app.loaded()
        answer("line2.example" to "down", "pool.domains" to "https://line2.example/,https://line3.example/")
        val wv = app.webView()
        wv.webViewClient.onReceivedError(wv, request("https://line2.example/a?b=1#c"), loadError(WebViewClient.ERROR_CONNECT))
        app.waitUntil { app.loadedUrl() == "https://line3.example/a?b=1#c" }
        wv.webViewClient.onReceivedError(wv, request("https://line3.example/a"), loadError(WebViewClient.ERROR_CONNECT))
        app.waitUntil { app.shows("网络连接异常") }
    }
}
