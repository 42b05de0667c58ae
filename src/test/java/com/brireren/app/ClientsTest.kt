/*
 * Exercises AppWebViewClient, PaymentWebViewClient and AppWebChromeClient directly on one WebView,
 * without launching the app. Each client is built with lambdas that record what it would do: the
 * page-started counter and error list for the view client, and the launched intent, camera output
 * and asked permissions for the chrome client. Tests call the WebView callbacks by hand and
 * compare what was recorded, so each case shows which input reaches the app and which is dropped.
 */
package com.brireren.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The WebView clients' rules: error routing, the file chooser's intents, permissions. */
@RunWith(AndroidJUnit4::class)
class ClientsTest {
    /**
     * Every PageError the client passes on, in order; whole lists are compared, so a report that
     * should be dropped shows up as an extra entry.
     */
    private val errors = mutableListOf<PageError>()
    /**
     * Counts calls of the page-started callback, so a restart that keeps the error up can be told
     * apart from one that clears it.
     */
    private var started = 0
    /**
     * JUnit makes a new instance for each test, so this client, errors and started begin fresh
     * every time.
     */
    private val client = AppWebViewClient(context, { started++ }, {}, { errors += it }, {})
    private lateinit var view: WebView

    @Before
    fun setUp() {
        resetProcessState()
        // The view sits on line2, so in the SSL test line2 URLs belong to the page while
        // cdn.example does not.
        view = WebView(context).apply { loadUrl("https://line2.example/page") }
    }

    @Test
    fun loadErrorsAreReportedForTheMainFrameOnly() {
        // Subresource failures, a host lookup error and a 404, arrive with mainFrame false and
        // must leave the list empty.
        client.onReceivedError(view, request("https://cdn.example/a.js", mainFrame = false), loadError(WebViewClient.ERROR_HOST_LOOKUP))
        client.onReceivedHttpError(view, request("https://cdn.example/a.png", mainFrame = false), android.webkit.WebResourceResponse("", "", 404, "Not Found", null, null))
        assertEquals(emptyList<PageError>(), errors)
        // Three main-frame failures follow; each becomes one PageError with the failing URL, the
        // timeout and bad-URL cases differing in the first field, and the HTTP one carrying status
        // 503 as its code with isHttp set.
        client.onReceivedError(view, request("https://line2.example/a"), loadError(WebViewClient.ERROR_TIMEOUT))
        client.onReceivedError(view, request("https://line2.example/b"), loadError(WebViewClient.ERROR_BAD_URL))
        client.onReceivedHttpError(view, request("https://line2.example/c"), android.webkit.WebResourceResponse("", "", 503, "Unavailable", null, null))
        assertEquals(
            listOf(
                PageError(true, WebViewClient.ERROR_TIMEOUT, "https://line2.example/a"),
                PageError(false, WebViewClient.ERROR_BAD_URL, "https://line2.example/b"),
                PageError(false, 503, "https://line2.example/c", isHttp = true),
            ),
            errors,
        )
        // the failed page starting again keeps its error up; another page clears it
        client.onPageStarted(view, "https://line2.example/c", null)
        // Restarting the URL that failed does not call the started callback, so the count stays at
        // zero; the different URL next raises it to one.
        assertEquals(0, started)
        client.onPageStarted(view, "https://line2.example/d", null)
        assertEquals(1, started)
    }

    @Test
    fun sslErrorsAreCancelledAndReportedForThePageOrTheActiveLineOnly() {
        // Sets Lines' private static field active by reflection, making line1 the active line
        // without running line resolution.
        Lines::class.java.getDeclaredField("active").apply { isAccessible = true }.set(null, "https://line1.example/")
        val cert = android.net.http.SslCertificate(standInCertificate())
        // Three hosts: a CDN that is neither page nor active line, the page's line2, and the
        // active line1.
        for (url in listOf("https://cdn.example/x.js", "https://line2.example/y", "https://line1.example/z")) {
            val handler = TestSslHandler()
            // Every SSL error is cancelled whatever its host; only the reporting differs.
            client.onReceivedSslError(view, handler, SslError(SslError.SSL_EXPIRED, cert, url))
            assertEquals("cancel", handler.answer)
        }
        // The CDN error is dropped, leaving two reports in arrival order, the first carrying
        // SSL_EXPIRED as its code.
        assertEquals(listOf("https://line2.example/y", "https://line1.example/z"), errors.map { it.url })
        assertEquals(SslError.SSL_EXPIRED, errors[0].code)
    }

    @Test
    fun paymentSheetKeepsSubresourcesAndItsOwnUrl() {
        var closed = false
        // The last lambda records whether the sheet asks to close; the URL given is the sheet's
        // own.
        val payment = PaymentWebViewClient(context, "https://pay.example/order", {}, {}, { closed = true })
        // Neither a subresource on another host nor the sheet's own URL is overridden, so both
        // load inside the sheet.
        assertFalse(payment.shouldOverrideUrlLoading(view, request("https://cdn.example/pay.js", mainFrame = false)))
        assertFalse(payment.shouldOverrideUrlLoading(view, request("https://pay.example/order")))
        assertFalse(closed)
        // No activity was started for either URL.
        assertNull(nextStarted())
    }

    /**
     * What the chrome client hands its launcher: the intent and, when a camera intent is offered,
     * the Uri the capture is written to.
     */
    private class Picked(val intent: Intent, val cameraOutput: Uri?)

    /**
     * Builds a fresh chrome client and opens the chooser once; cameraAnswer is read with !!, so a
     * call passing null throws if the client asks for any permission, which makes those cases also
     * check that no prompt happens. Returns the launched intent, null when none, and the
     * permissions asked.
     */
    private fun chooser(params: TestChooserParams, cameraAnswer: Boolean? = null): Pair<Picked?, List<String>> {
        var picked: Picked? = null
        val asked = mutableListOf<String>()
        AppWebChromeClient(
            context, {}, { intent, uri, _ -> picked = Picked(intent, uri) },
            { permissions, onResult -> asked += permissions; onResult(permissions.associateWith { cameraAnswer!! }) },
        ).onShowFileChooser(view, {}, params)
        return picked to asked
    }

    @Test
    fun fileChooserIntentFollowsAcceptTypesCaptureAndTheCameraPermission() {
        // no media: no camera, the type as given
        val (pdf, askedForPdf) = chooser(TestChooserParams(arrayOf("application/pdf"), capture = true))
        // A PDF-only accept list never asks for the camera, even with capture requested, and the
        // files intent keeps the given MIME type.
        assertEquals(emptyList<String>(), askedForPdf)
        assertEquals(Intent.ACTION_GET_CONTENT to "application/pdf", pdf!!.intent.action to pdf.intent.type)
        // camera refused: files only
        val (refused, asked) = chooser(TestChooserParams(arrayOf(""), capture = true), cameraAnswer = false)
        // An accept list of one empty string still leads to a CAMERA request.
        assertEquals(listOf(Manifest.permission.CAMERA), asked)
        assertEquals(Intent.ACTION_GET_CONTENT to "*/*", refused!!.intent.action to refused.intent.type)
        assertNull(refused.cameraOutput)
        // camera granted: the page's capture hint opens the camcorder directly
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        val (video, _) = chooser(TestChooserParams(arrayOf("video/*"), capture = true))
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video!!.intent.action)
        // images and video, several files: a chooser with both capture intents
        val (both, _) = chooser(TestChooserParams(arrayOf("image/*", "video/*"), capture = false, multiple = true))
        // The result is a chooser wrapping the files intent as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, both!!.intent.action)
        val files = both.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("*/*", files.type)
        assertTrue(files.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val capture = both.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action }
        // Initial intents come in image-then-video order, one per accepted media kind, and an
        // output Uri is passed along with the chooser.
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE), capture)
        assertNotNull(both.cameraOutput)
    }

    @Test
    fun heldPermissionsAreGrantedWithoutAskingAndEitherLocationIsEnough() {
        val asked = mutableListOf<String>()
        // The requester records what it is asked and answers fine location refused, coarse
        // location granted.
        val chrome = AppWebChromeClient(context, {}, { _, _, _ -> }, { permissions, onResult ->
            asked += permissions
            onResult(mapOf(Manifest.permission.ACCESS_FINE_LOCATION to false, Manifest.permission.ACCESS_COARSE_LOCATION to true))
        })
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        // CAMERA is held; video capture is backed by it and protected media ID asks for nothing,
        // so the request is granted with no prompt.
        val request = TestPermissionRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        chrome.onPermissionRequest(request)
        assertEquals("grant" to emptyList<String>(), request.answer to asked.toList())
        var allowed: Boolean? = null
        // The geolocation prompt asks for fine and coarse location together.
        chrome.onGeolocationPermissionsShowPrompt("https://line2.example") { _, allow, _ -> allowed = allow }
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked)
        // Coarse alone granted is enough to allow the origin.
        assertEquals(true, allowed)
    }
}
