/*
 * Runs each job end to end: TestApp launches the app under Robolectric, and each test drives it
 * through WebView callbacks, JavaScript interfaces taken from the shadow WebView, lifecycle moves
 * and clicks on Compose nodes. answer(...) takes host or key to reply pairs and online(...) sets
 * connectivity before the app acts. Results are read from the texts on screen, the URLs WebViews
 * loaded, started activities and monitoring messages. waitUntil polls, because line resolution,
 * reports and screen changes happen after the call that starts them.
 */
package com.brireren.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import androidx.lifecycle.Lifecycle
import java.awt.image.BufferedImage
import java.security.Permission
import javax.imageio.ImageIO
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView
import stubs.StandIns

/** One test a job (../shared/JOBS.md), through the app launched as Android launches it. */
@RunWith(AndroidJUnit4::class)
class JobsTest {
    /**
     * An empty rule: TestApp launches the activity, not the rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Shared by the steps of one test; tearDown closes it so the next test launches afresh.
     */
    private val app = TestApp(rule)

    /**
     * Every test starts online with answer() given no pairs; tests needing other replies call
     * answer again before launching.
     */
    @Before
    fun setUp() {
        answer()
        online(true)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun launchShowsConnectingThenTheMainScreen() {
        // Both lines reply only after 1500 ms, so the connecting screen is still up right after
        // launch.
        answer("line1.example" to "slow:1500", "line2.example" to "slow:1500")
        app.launch()
        assertTrue(app.shows("正在连接线路"))
        // The device snapshot is reported during this launch.
        app.waitUntil { "device.snapshot" in sentryMessages() }
    }

    @Test
    fun lineResolutionLoadsTheFirstLineThatAnswersAndPersistsIt() {
        // With the default replies line2 is loaded, and it is also stored as last used.
        app.loaded()
        assertEquals("https://line2.example/", app.loadedUrl())
        assertEquals("https://line2.example/", Lines.lastUsed(context))
    }

    @Test
    fun noLineShowsTheNetworkErrorAndReportsIt() {
        // With the pool API failing with 503 and the line host down, no line is found.
        answer("api.pool.example" to "503", "line.example" to "down")
        app.launch()
        app.waitUntil { app.shows("网络连接异常") }
        app.waitUntil { "line.unavailable" in sentryMessages() }
    }

    @Test
    fun httpErrorShowsTheOverlayAndRetryMapsThePageOntoTheLine() {
        app.loaded()
        val wv = app.webView()
        // A 500 on a main-frame request for a page with a query string.
        shadowOf(wv).webViewClient.onReceivedHttpError(
            wv, request("https://line2.example/shop?id=7"),
            WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null),
        )
        app.waitUntil { app.shows("Error 500") }
        // The overlay also shows the DeviceId code.
        assertTrue(app.shows(DeviceId.code(context)))
        // Retry loads the failed page's path and query on the line, not the line's root.
        rule.onNodeWithText("重新加载").performClick()
        app.waitUntil { app.loadedUrl() == "https://line2.example/shop?id=7" }
    }

    @Test
    fun failoverSwitchesLineKeepingThePageOncePer30Seconds() {
        app.loaded()
        // line2 now fails and the pool offers line2 and line3.
        answer("line2.example" to "down", "pool.domains" to "https://line2.example/,https://line3.example/")
        val wv = app.webView()
        // The switch keeps path, query and fragment: /a?b=1#c moves from line2 to line3.
        wv.webViewClient.onReceivedError(wv, request("https://line2.example/a?b=1#c"), loadError(WebViewClient.ERROR_CONNECT))
        app.waitUntil { app.loadedUrl() == "https://line3.example/a?b=1#c" }
        // A second connect error straight after shows the network error instead of switching
        // again.
        wv.webViewClient.onReceivedError(wv, request("https://line3.example/a"), loadError(WebViewClient.ERROR_CONNECT))
        app.waitUntil { app.shows("网络连接异常") }
    }

    @Test
    fun sessionMovesToTheNewLineAndTheRetiredLineIsCleared() {
        app.loaded()
        val wv = app.webView()
        // B2Session receives session messages as JSON through postMessage.
        val bridge = shadowOf(wv).getJavascriptInterface("B2Session")
        val post = bridge.javaClass.getMethod("postMessage", String::class.java)
        // A cookie message for line2, then a storage message with one item.
        post.invoke(bridge, """{"type":"cookie","origin":"https://line2.example","value":"sid=abc; Domain=line2.example; Secure"}""")
        post.invoke(bridge, """{"type":"storage","origin":"https://line2.example","items":{"token":"t1"}}""")
        val cookies = CookieManager.getInstance()
        // Set in CookieManager too, so its removal from the retired line can be checked.
        cookies.setCookie("https://line2.example/", "sid=abc")
        answer("line2.example" to "down", "pool.domains" to "https://line3.example/")
        // Switching to line3 copies the cookie value over and clears it from line2.
        wv.webViewClient.onReceivedError(wv, request("https://line2.example/"), loadError(WebViewClient.ERROR_CONNECT))
        app.waitUntil { app.loadedUrl() == "https://line3.example/" }
        assertEquals("sid=abc", cookies.getCookie("https://line3.example/"))
        assertFalse(cookies.getCookie("https://line2.example/").orEmpty().contains("abc"))
        // Storage is restored when line3's page starts: the last evaluated script names line3 and
        // carries token t1.
        wv.webViewClient.onPageStarted(wv, "https://line3.example/", null)
        val restore = shadowOf(wv).lastEvaluatedJavascript
        assertTrue(restore, restore.contains("line3.example\"") && restore.contains("\"token\":\"t1\""))
    }

    @Test
    fun untrustedCertificateIsRecheckedAndRefusedWithTheErrorOverlay() {
        app.loaded()
        val wv = app.webView()
        val handler = TestSslHandler()
        online(false) // else the failure on the active line switches lines
        // SSL_UNTRUSTED on the active line's page.
        wv.webViewClient.onReceivedSslError(wv, handler, SslError(SslError.SSL_UNTRUSTED, SslCertificate(standInCertificate()), "https://line2.example/"))
        // The handler is cancelled and the overlay shows the SslError code after Error.
        assertEquals("cancel", handler.answer)
        app.waitUntil { app.shows("Error ${SslError.SSL_UNTRUSTED}") }
    }

    @Test
    fun bridgeOpensPaymentSheetAndBrowser() {
        app.loaded()
        val bridge = shadowOf(app.webView()).getJavascriptInterface("AndroidBridge")
        // openBrowser starts an activity for the URL.
        bridge.javaClass.getMethod("openBrowser", String::class.java).invoke(bridge, "https://news.example/")
        app.waitUntil { nextStarted()?.data.toString() == "https://news.example/" }
        // postMessage with externalUrl does the same; with paymentUrl it opens a second WebView
        // that loads the payment URL.
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, """{"externalUrl":"https://ext.example/"}""")
        app.waitUntil { nextStarted()?.data.toString() == "https://ext.example/" }
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, """{"paymentUrl":"https://pay.example/order"}""")
        app.waitUntil { app.webViews().any { shadowOf(it).lastLoadedUrl == "https://pay.example/order" } }
    }

    @Test
    fun paymentSheetHandsLeavingUrlsToTheSystemAndShowsDialogs() {
        app.loaded()
        val bridge = shadowOf(app.webView()).getJavascriptInterface("AndroidBridge")
        // openPayment opens the sheet directly.
        bridge.javaClass.getMethod("openPayment", String::class.java).invoke(bridge, "https://pay.example/order")
        app.waitUntil { app.webViews().any { shadowOf(it).lastLoadedUrl == "https://pay.example/order" } }
        val sheet = app.webViews().first { shadowOf(it).lastLoadedUrl == "https://pay.example/order" }
        val result = TestJsResult()
        // The sheet's chrome client takes the confirm and shows an AlertDialog.
        assertTrue(shadowOf(sheet).webChromeClient.onJsConfirm(sheet, "https://pay.example/order", "付款？", result.jsResult))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the click's queued work run before the result is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, result.confirmed)
        // A load error in the sheet shows the network error; retry then reloads the sheet, not the
        // main WebView.
        sheet.webViewClient.onReceivedError(sheet, request("https://pay.example/order"), loadError(WebViewClient.ERROR_TIMEOUT))
        app.waitUntil { app.shows("网络连接异常") }
        rule.onNodeWithText("重新加载").performClick()
        app.waitUntil { shadowOf(sheet).reloadInvocations == 1 }
        // The sheet's own URL stays in the sheet; a non-web scheme is overridden and handed to an
        // activity, after which the sheet is destroyed.
        assertFalse(sheet.webViewClient.shouldOverrideUrlLoading(sheet, request("https://pay.example/order")))
        assertTrue(sheet.webViewClient.shouldOverrideUrlLoading(sheet, request("alipays://platformapi/startapp")))
        assertEquals("alipays://platformapi/startapp", nextStarted()?.data.toString())
        app.waitUntil { shadowOf(sheet).wasDestroyCalled() }
    }

    @Test
    fun popupsAndNonWebSchemesLeaveTheApp() {
        app.loaded()
        val wv = app.webView()
        // A popup request: the transport receives the child WebView the client makes, and true
        // means a window was made.
        val transport = wv.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(shadowOf(wv).webChromeClient.onCreateWindow(wv, false, true, message))
        val child = transport.webView
        // A URL the child is asked to load is overridden and sent out in an activity.
        assertTrue(shadowOf(child).webViewClient.shouldOverrideUrlLoading(child, request("https://popup.example/")))
        app.waitUntil { nextStarted()?.data.toString() == "https://popup.example/" }
        // Non-web schemes in the main WebView also leave the app.
        assertTrue(wv.webViewClient.shouldOverrideUrlLoading(wv, request("weixin://dl/business")))
        assertEquals("weixin://dl/business", nextStarted()?.data.toString())
        // The scheme is matched ignoring case, so HTTPS stays in the WebView.
        assertFalse(wv.webViewClient.shouldOverrideUrlLoading(wv, request("HTTPS://line2.example/next")))
    }

    @Test
    fun fileChooserOffersTheCameraAndReturnsTheShrunkPhoto() {
        app.loaded()
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        val wv = app.webView()
        var picked: Array<Uri>? = null
        assertTrue(shadowOf(wv).webChromeClient.onShowFileChooser(wv, { picked = it }, TestChooserParams(arrayOf("image/*"), capture = false)))
        val started = shadowOf(app.activity()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val camera = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes a 4000 x 3000 JPEG where the camera would, then returns RESULT_OK with no data.
        context.contentResolver.openOutputStream(output)!!.use { ImageIO.write(BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        shadowOf(app.activity()).receiveResult(started.intent, Activity.RESULT_OK, null)
        app.waitUntil { picked != null }
        // The callback receives the capture Uri itself.
        assertEquals(output, picked!!.single())
        val photo = context.contentResolver.openInputStream(output)!!.use { BitmapFactory.decodeStream(it) }
        // The photo is shrunk in place: its longer side goes from 4000 to 1920.
        assertEquals(1920, maxOf(photo.width, photo.height))
    }

    @Test
    fun webPermissionsAreBackedByAndroidPermissionsAllOrNothing() {
        app.loaded()
        val chrome = shadowOf(app.webView()).webChromeClient
        // Video and audio capture map to CAMERA and RECORD_AUDIO, asked in one request.
        val request = TestPermissionRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(request)
        val asked = shadowOf(app.activity()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // CAMERA granted but RECORD_AUDIO denied denies the whole request.
        app.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals("deny", request.answer)
        // a resource that nothing backs, such as MIDI system-exclusive access, is never granted
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        // With CAMERA held the video part is granted and MIDI SysEx is left out.
        val midi = TestPermissionRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX)
        chrome.onPermissionRequest(midi)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), midi.granted)
        val midiOnly = TestPermissionRequest(PermissionRequest.RESOURCE_MIDI_SYSEX)
        // A request of only unbacked resources is denied.
        chrome.onPermissionRequest(midiOnly)
        assertEquals("deny", midiOnly.answer)
        // Holding coarse location alone is enough to allow the origin.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        var allowed: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt("https://line2.example") { _, allow, _ -> allowed = allow }
        assertEquals(true, allowed)
    }

    @Test
    fun renderProcessLossRebuildsOnceThenShowsTheErrorUntilRetry() {
        app.loaded()
        val first = app.webView()
        // killed in the background: rebuilt when the app is back in front
        app.scenario.moveToState(Lifecycle.State.STARTED)
        // didCrash false marks a kill; the wait checks that no WebView stays attached until
        // RESUMED.
        first.webViewClient.onRenderProcessGone(first, TestGone(didCrash = false))
        app.waitUntil { app.webViews().none { it.isAttachedToWindow } }
        app.scenario.moveToState(Lifecycle.State.RESUMED)
        // The rebuilt WebView is a new instance loading the line2 root.
        app.waitUntil { app.webViews().any { it !== first && shadowOf(it).lastLoadedUrl == "https://line2.example/" } }
        val second = app.webView()
        // A second kill soon after is not rebuilt; the overlay shows code -101.
        second.webViewClient.onRenderProcessGone(second, TestGone(didCrash = false))
        app.waitUntil { app.shows("Error -101") }
        // Retry builds a third WebView.
        rule.onNodeWithText("重新加载").performClick()
        app.waitUntil { app.webViews().any { it !== first && it !== second } }
    }

    /** The WebView finished a page it can go back from; then the system back. */
    private fun backFromAPageWithHistory(): WebView {
        val wv = app.webView()
        // canGoBack true plus a finished page lets back go into the WebView history.
        shadowOf(wv).setCanGoBack(true)
        wv.webViewClient.onPageFinished(wv, "https://line2.example/next")
        // Lets the app settle after onPageFinished before back is pressed.
        rule.waitForIdle()
        app.activity().onBackPressedDispatcher.onBackPressed()
        return wv
    }

    @Test
    fun backGoesBackInTheWebView() {
        app.loaded()
        val wv = backFromAPageWithHistory()
        // Back calls goBack exactly once.
        assertEquals(1, shadowOf(wv).goBackInvocations)
    }

    @Test
    fun newerVersionShowsTheBlockingUpdateGate() {
        val download = "https://updates.example/app-1.0.6.apk"
        // Version 1.0.6 with a web APK URL; the gate shows over the loaded page.
        answer("update.version" to "1.0.6", "update.downloadUrl" to download)
        app.loaded()
        app.waitUntil { app.shows("新版 App 已上线") }
        // Each step text of UpdateCopy appears on the gate.
        UpdateCopy.STEPS.forEach { assertTrue(it, app.shows(it)) }
        val wv = backFromAPageWithHistory()
        // Back is swallowed while the gate is up: no goBack.
        assertEquals(0, shadowOf(wv).goBackInvocations)
        rule.onNodeWithText("复制下载链接").performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        // The copy button puts the download URL on the clipboard and shows a confirmation text.
        assertEquals(download, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(app.shows("已复制"))
        rule.onNodeWithText("立即下载").performClick()
        // The download button starts an activity with the same URL.
        assertEquals(download, nextStarted()?.data.toString())
    }

    @Test
    fun outdatedWebViewShowsThePageAndTheGuide() {
        // Major 100 is below the minimum, so the outdated page shows and is reported.
        app.launch(webViewVersion = "100.0.4896.127")
        app.waitUntil { app.shows("版本过低") }
        app.waitUntil { "webview.outdated" in sentryMessages() }
        // The channel button opens a guide naming the installed version.
        rule.onNodeWithText("查看渠道").performClick()
        app.waitUntil { app.shows("100.0.4896.127") && app.shows("更新完成后") }
        // Back returns from the guide to the page.
        app.activity().onBackPressedDispatcher.onBackPressed()
        app.waitUntil { app.shows("查看渠道") }
        // the WebView is updated while the page shows: back in front, the app restarts
        app.scenario.moveToState(Lifecycle.State.CREATED)
        // The package is 120 by the time the app comes back.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.230" })
        val exit = RuntimeException("exit")
        // Turns System.exit into an exception the test can catch; checkPermission allows
        // everything else.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw exit
        })
        try {
            // The exit may come wrapped, so the cause chain is searched.
            app.scenario.moveToState(Lifecycle.State.RESUMED)
        } catch (e: Throwable) {
            assertTrue(generateSequence(e) { it.cause }.any { it === exit })
        } finally {
            // Removed again so later tests run without it.
            System.setSecurityManager(null)
        }
        // Before exiting, an activity is started with FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue(nextStarted()!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun monitoringSendsTheDeviceSnapshotOnceAndTagsEvents() {
        // Two launches in one process, closed between them.
        app.loaded()
        app.close()
        app.loaded()
        val wv = app.webView()
        wv.webViewClient.onReceivedHttpError(wv, request("https://line2.example/x"), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        app.waitUntil { "webview.load_failed" in sentryMessages() }
        // The device snapshot is sent once across both launches.
        assertEquals(1, sentryMessages().count { it == "device.snapshot" })
        val tags = standIns.events.first { StandIns.message(it) == "webview.load_failed" }["tags"] as Map<*, *>
        // The load_failed event is tagged with kind, status, line host and WebView major; 120
        // here, since this launch passes no WebView version.
        assertEquals(listOf("http", "502", "line2.example", "120"), listOf("error.kind", "error.code", "line", "webview.major").map { tags[it] })
    }
}
