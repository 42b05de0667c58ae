package com.brireren.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebViewClient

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
