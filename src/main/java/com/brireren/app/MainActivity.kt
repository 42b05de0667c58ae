package com.brireren.app

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {

    // WebView of the main screen while it is attached; receives
    // onResume/onPause of the activity.
    private var mainWebView: WebView? = null

    // Version of the installed WebView package, recorded at onCreate.
    // onResume compares it to the current one and restarts the app when it
    // changed while the outdated screen is shown.
    private var webViewPackageAtLaunch: String? = null

    // True between onResume and onPause.
    private val resumed = mutableStateOf(false)

    // Set in onCreate when the WebView is outdated; the outdated screen is
    // shown instead of the main screen.
    private val outdatedWebView = mutableStateOf<WebViewCheck.Info?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        val webViewInfo = WebViewCheck.current(this)
        webViewInfo?.let { Monitoring.setWebView(it) }
        // Reported only when the WebView is outdated.
        outdatedWebView.value = WebViewCheck.outdated(webViewInfo)
            ?.also { WebViewCheck.reportOnce(this, it) }

        Monitoring.deviceSnapshot(this, webViewInfo, outdatedWebView.value != null)

        webViewPackageAtLaunch = WebViewCheck.installedPackageVersion(this)

        setContent {
            MaterialTheme {
                val outdated = outdatedWebView.value
                if (outdated != null) {
                    WebViewOutdatedScreen(outdated)
                } else {
                    MainScreen(
                        resumed,
                        { wv -> mainWebView = wv },
                        { wv -> if (mainWebView === wv) mainWebView = null },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumed.value = true
        // Keeps the WebView's timers and media in step with the activity lifecycle.
        mainWebView?.onResume()
        // The WebView package was updated while the outdated screen was shown.
        if (outdatedWebView.value != null &&
            WebViewCheck.installedPackageVersion(this) != webViewPackageAtLaunch
        ) {
            restartApp()
        }
    }

    // Relaunches the app in a fresh task and ends the process.
    private fun restartApp() {
        // Without a launch intent no restart happens and the outdated screen stays.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        // CLEAR_TASK together with NEW_TASK drops the current task before the relaunch.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        // Ends the process after the launch is requested, so the relaunch starts in a fresh
        // process.
        Runtime.getRuntime().exit(0)
    }

    override fun onPause() {
        super.onPause()
        resumed.value = false
        mainWebView?.onPause()
    }
}
