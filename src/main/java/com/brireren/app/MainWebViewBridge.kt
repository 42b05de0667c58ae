/*
 * Receives JSON strings from page script through postMessage and acts on two optional string
 * fields. A non-empty externalUrl opens in the browser and takes precedence. Otherwise a non-empty
 * paymentUrl is posted to onOpenPayment on the main thread. The class is open so callers can add
 * more bridge methods.
 */
package com.brireren.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONObject

open class MainWebViewBridge(
    private val ctx: Context,
    private val onOpenPayment: (String) -> Unit,
) {
    @JavascriptInterface
    fun postMessage(jsonString: String) {
        Log.d("beaver2", "AndroidBridge.postMessage: $jsonString")
        // Malformed JSON is only logged; nothing is opened.
        try {
            val json = JSONObject(jsonString)
            val externalUrl = json.optString("externalUrl")
            val paymentUrl = json.optString("paymentUrl")

            when {
                externalUrl.isNotEmpty() -> {
                    // Open external links in the browser
                    openInBrowser(ctx, externalUrl)
                }
                paymentUrl.isNotEmpty() -> {
                    // Hand the payment URL over on the main thread
                    Handler(Looper.getMainLooper()).post {
                        onOpenPayment(paymentUrl)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("beaver2", "postMessage error: ${e.message}")
        }
    }
}
