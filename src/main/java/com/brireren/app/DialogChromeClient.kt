/*
 * Turns a page's JavaScript alert and confirm into Android AlertDialogs through one helper, which
 * adds a Cancel button only for confirm and answers the JsResult either from the OK button or when
 * the dialog is dismissed.
 */
package com.brireren.app

import android.app.AlertDialog
import android.content.Context
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Shows a page's JS alert and confirm as Android dialogs. OK confirms the JsResult; Cancel or
 * dismissing the dialog cancels it.
 */
open class DialogChromeClient(protected val context: Context) : WebChromeClient() {

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean =
        show(message, result, withCancel = false)

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean =
        show(message, result, withCancel = true)

    private fun show(message: String, result: JsResult, withCancel: Boolean): Boolean {
        // Set by OK before the dismiss listener runs when the dialog closes, so a confirmed result
        // is not cancelled right after.
        var answered = false
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> answered = true; result.confirm() }
            .apply { if (withCancel) setNegativeButton(android.R.string.cancel, null) }
            .setOnDismissListener { if (!answered) result.cancel() }
            .show()
        // True tells the WebView the app shows the dialog and answers the result itself.
        return true
    }
}
