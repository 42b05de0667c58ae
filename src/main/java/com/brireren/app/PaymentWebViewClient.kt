package com.brireren.app

import android.content.Context
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView

/**
 * Client for the payment WebView. Main-frame navigation away from the original
 * URL is handed over via openExternal, and this view is closed.
 */
class PaymentWebViewClient(
    context: Context,
    private val originalUrl: String,
    onPageStarted: () -> Unit,
    onError: (PageError) -> Unit,
    private val onClose: () -> Unit,
) : AppWebViewClient(context, onPageStarted, {}, onError, { onClose() }) {

    // Exact string match: the original URL with a different query or a trailing slash counts as
    // external.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // subresources/XHR stay in the client
        if (!request.isForMainFrame) return super.shouldOverrideUrlLoading(view, request)
        val uri = request.url.toString()
        // loading the original URL stays in the client
        if (uri == originalUrl) return false
        Log.d("PaymentWebView", "external navigation: $uri")
        // external continuation is handed to the system, and this page is closed
        openExternal(view.context, uri)
        // The handoff happens before closing, and returning true keeps this view from loading the
        // URL.
        onClose()
        return true
    }
}
