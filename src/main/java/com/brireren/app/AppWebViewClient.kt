package com.brireren.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

private const val TAG = "AppWebViewClient"

/**
 * The main-frame WebViewClient. Non-web schemes are handed to the system;
 * main-frame load, HTTP and SSL errors are reported through [onError].
 */
open class AppWebViewClient(
    private val context: Context,
    private val onPageStarted: () -> Unit,
    private val onCanGoBackChanged: (Boolean) -> Unit,
    private val onError: (PageError) -> Unit,
    private val onRenderProcessGone: (didCrash: Boolean) -> Unit,
) : WebViewClient() {

    /**
     * URL of the last reported main-frame error. A new page start for that same URL skips the
     * onPageStarted callback, so the error state stays up.
     */
    private var lastErrorUrl: String? = null

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning true stops WebView from trying to load a non-web URL itself.
        if (!request.url.isWebScheme) {
            Log.d(TAG, "non-web scheme -> system: ${request.url}")
            openExternal(context, request.url.toString())
            return true
        }
        // Web navigation: load in WebView.
        return false
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        Log.e(TAG, "render process gone (didCrash=${detail.didCrash()}) on ${view.url}")
        onRenderProcessGone(detail.didCrash())
        // Return true to prevent the app from crashing.
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d(TAG, "onPageStarted: $url")
        if (url != lastErrorUrl) {
            lastErrorUrl = null
            onPageStarted()
        }
        // canGoBack is re-read on both start and finish so the back state follows every
        // navigation.
        onCanGoBackChanged(view.canGoBack())
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        Log.d(TAG, "onPageFinished: $url")
        onCanGoBackChanged(view.canGoBack())
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        super.onReceivedError(view, request, error)
        if (!request.isForMainFrame) return
        Log.w(TAG, "error ${error.errorCode} (${error.description}) on ${request.url}")
        // Host lookup, connect and timeout failures are marked as network errors; other codes are
        // not.
        reportError(request.url.toString(), PageError(
            error.errorCode in NETWORK_ERRORS,
            error.errorCode,
        ))
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        // Sub-resource (image/script) HTTP errors don't matter for the page
        // UX. Only kick the sheet up for the main document.
        if (!request.isForMainFrame) return
        Log.w(TAG, "HTTP ${errorResponse.statusCode} on ${request.url}")
        // HTTP status errors are never treated as network errors.
        reportError(request.url.toString(), PageError(
            false,
            errorResponse.statusCode,
            null,
            true,
        ))
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError,
    ) {
        // Re-verify the chain against the bundled roots and proceed if it passes.
        if (ExtraTrust.isTrusted(context, error)) {
            Log.i(TAG, "SSL ${error.primaryError} on ${error.url}: trusted by bundled root, proceed")
            handler.proceed()
            return
        }
        Log.w(TAG, "SSL error ${error.primaryError} on ${error.url}")
        // The load is cancelled before the reporting decision, so it stays blocked even when no
        // error is surfaced.
        handler.cancel()
        // Only surface sheet for main-frame URLs (compare with current URL
        // host or initial URL host, which is the user-facing page).
        val errorUrl = error.url
        val errorHost = Uri.parse(errorUrl).host
        val currentHost = Uri.parse(view.url ?: "").host
        val initialHost = Uri.parse(Lines.active ?: BuildConfig.APP_HOST).host
        val acceptable = setOf(currentHost, initialHost)
        // Failures on other hosts are cancelled silently. A URL with no host never matches.
        if (errorHost != null && errorHost in acceptable) {
            reportError(errorUrl, PageError(false, error.primaryError))
        }
    }

    private fun reportError(url: String, error: PageError) {
        // This is stored first so a page start for the same URL does not clear the reported error.
        lastErrorUrl = url
        onError(error.copy(url = url))
    }
}

/**
 * Codes counted as connectivity failures when building a PageError.
 */
val NETWORK_ERRORS = setOf(
    WebViewClient.ERROR_HOST_LOOKUP,
    WebViewClient.ERROR_CONNECT,
    WebViewClient.ERROR_TIMEOUT,
)

/** http and https, in any letter case; everything else is handed to the system. */
val Uri.isWebScheme: Boolean
    get() = scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)

/** Hands [url] to the system (ACTION_VIEW in a new task); a URL no app can open is logged. */
fun openExternal(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        Log.w("beaver2", "no app opens $url")
    }
}
