package com.brireren.app

import android.webkit.WebViewClient

/**
 * Codes counted as connectivity failures when building a PageError.
 */
val NETWORK_ERRORS = setOf(
    WebViewClient.ERROR_HOST_LOOKUP,
    WebViewClient.ERROR_CONNECT,
    WebViewClient.ERROR_TIMEOUT,
)
