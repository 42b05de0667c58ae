/*
 * Hosts a Compose UI that shows either a screen for an outdated WebView or the main web app. The
 * main path starts with MainScreen asking Lines.open for a working line, showing LineLoading until
 * one arrives, then creating a WebView on it. Page errors either trigger a line switch or show
 * ErrorOverlay. Render-process loss removes the WebView and may rebuild it through a key change.
 * An update gate and a payment bottom sheet sit on top. The activity shares two things with the
 * composition: the resumed state and the current WebView, which it registers through callbacks so
 * it can forward onResume and onPause.
 */
package com.brireren.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.launch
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

    /**
     * Runs the WebView check before setContent, so the first composition already picks the right
     * screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate, as the splash screen library
        // expects.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // The result may be null; Monitoring.setWebView is skipped then, but the null value is
        // still passed to outdated() and deviceSnapshot().
        val webViewInfo = WebViewCheck.current(this)
        webViewInfo?.let { Monitoring.setWebView(it) }
        // reportOnce runs only when outdated() returns a value.
        outdatedWebView.value = WebViewCheck.outdated(webViewInfo)
            ?.also { WebViewCheck.reportOnce(this, it) }

        Monitoring.deviceSnapshot(this, webViewInfo, outdatedWebView.value != null)

        // Recorded once per activity instance; onResume compares against this value, not against
        // the version in webViewInfo.
        webViewPackageAtLaunch = WebViewCheck.installedPackageVersion(this)

        // The unregister callback clears mainWebView only if it is the same instance, so releasing
        // an old WebView after a rebuild cannot clear the newly registered one.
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

    /**
     * resumed flips before the WebView is resumed. MainScreen's effects keyed on it, the deferred
     * rebuild and the update check, run on the next frame.
     */
    override fun onResume() {
        super.onResume()
        resumed.value = true
        mainWebView?.onResume()
        // The WebView package was updated while the outdated screen was shown.
        if (outdatedWebView.value != null &&
            WebViewCheck.installedPackageVersion(this) != webViewPackageAtLaunch
        ) {
            // Both conditions are needed: a changed package version alone does nothing while the
            // main screen is showing.
            restartApp()
        }
    }

    // Relaunches the app in a fresh task and ends the process.
    private fun restartApp() {
        // Without a launch intent the method returns, and the process keeps running.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        // NEW_TASK with CLEAR_TASK replaces the current task. exit(0) then ends this process, so
        // the relaunched activity starts in a new process.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        Runtime.getRuntime().exit(0)
    }

    /**
     * Mirrors onResume in reverse order for the flag: resumed goes false first, then the WebView
     * pauses.
     */
    override fun onPause() {
        super.onPause()
        resumed.value = false
        mainWebView?.onPause()
    }
}

/**
 * Log tag used by the file-picker launch failure in MainWebView.
 */
private const val TAG = "beaver2"

// 品牌开关：true = 越南 VN（金色重试按钮、_vn 插画与背景），false = 中国区样式。
val isVnTheme = false

/**
 * Overlay error for the case where the very first line resolve fails. isNetwork=true makes
 * ErrorOverlay show the network text and hide the code.
 */
private val NO_LINE_ERROR = PageError(isNetwork = true, code = WebViewClient.ERROR_CONNECT)

/**
 * Fill colour behind the error background images; it shows wherever those images do not cover.
 */
val ErrorBase = Color(0xFF0D0B3C)

/**
 * Appends to whatever agent string is already set, so each WebView's settings should get this
 * once; both factories call it a single time.
 */
private fun WebSettings.appendAppUserAgent() {
    userAgentString = "$userAgentString H5APP/${BuildConfig.VERSION_NAME}"
}

/**
 * Posts to the main looper because JavascriptInterface methods are called on a WebView background
 * thread, not the UI thread.
 */
internal fun openInBrowser(context: Context, url: String) {
    Handler(Looper.getMainLooper()).post { openExternal(context, url) }
}

/**
 * State owner for the main screen. It runs line resolution, error routing, WebView rebuilds, the
 * update gate and the payment sheet. All mutations happen on the composition's main-thread scope
 * or in callbacks posted to it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScreen(
    resumed: State<Boolean>,
    onWebViewCreated: (WebView) -> Unit,
    onWebViewDisposed: (WebView) -> Unit,
) {
    // Non-null shows ErrorOverlay above the WebView. onPageStarted, retry and rebuildWebView clear
    // it.
    var pageError by remember { mutableStateOf<PageError?>(null) }
    // 非空时以底部弹层打开支付页
    var paymentUrl by remember { mutableStateOf<String?>(null) }
    // Fed by the WebView client and read by the BackHandler below.
    var canGoBack by remember { mutableStateOf(false) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first successful Lines.open. While null, LineLoading is shown. The first
    // non-null value is what the WebView factory loads.
    var lineUrl by remember { mutableStateOf<String?>(null) }
    // 换线后在现有 WebView 里重新导航；id 递增才会触发加载
    var navigation by remember { mutableStateOf<Navigation?>(null) }
    // True only while re-resolving after a line already exists. The first resolve shows
    // LineLoading instead of the black mask.
    var switching by remember { mutableStateOf(false) }

    // Three outcomes. With no URL, onFail becomes the overlay error. On the first success, only
    // lineUrl is set and the factory loads it. On a later success, the navigation id is bumped
    // (for example 1 to 2) so MainWebView.update loads the new URL into the existing WebView.
    fun openLine(sticky: Boolean, page: String?, onFail: PageError) {
        scope.launch {
            // switching is reset after open returns, on success and failure alike.
            switching = lineUrl != null
            val url = Lines.open(context, sticky, page)
            switching = false
            if (url == null) {
                // The error shown is onFail, which is the original page error when this was a
                // failover.
                Monitoring.lineUnavailable(context)
                pageError = onFail
            } else if (lineUrl == null) {
                // No Navigation is created here: the factory's own loadUrl(url) performs this
                // first load.
                lineUrl = url
            } else {
                // lineUrl is updated as well, so a later rebuild through webViewKey opens the
                // factory on the new line, not the old one.
                lineUrl = url
                navigation = Navigation(url, (navigation?.id ?: 0) + 1)
            }
        }
    }

    // Runs once when MainScreen enters composition. sticky=true lets Lines reuse the last line if
    // it still probes. page=null lands on the line's root.
    LaunchedEffect(Unit) { openLine(sticky = true, page = null, onFail = NO_LINE_ERROR) }

    // Remembered outside key(webViewKey), so its state survives WebView rebuilds and can limit
    // repeated auto-reloads.
    val guard = remember { RenderCrashGuard() }
    // False drops the WebView subtree, and AndroidView's onRelease destroys the WebView.
    var webViewAlive by remember { mutableStateOf(true) }
    // Each increment changes key(), which disposes the old WebView and creates a fresh one.
    var webViewKey by remember { mutableStateOf(0) }
    // 渲染进程在后台挂掉时，推迟到回前台再重建
    var rebuildOnResume by remember { mutableStateOf(false) }

    // Brings back a WebView loaded at lineUrl through the factory. The page the old WebView was on
    // is not restored.
    fun rebuildWebView() {
        pageError = null
        webViewAlive = true
        webViewKey += 1
    }

    // Keyed on resumed, so it runs on every resume and pause. The rebuild happens only when
    // resumed with a pending rebuild flag.
    LaunchedEffect(resumed.value) {
        if (resumed.value && rebuildOnResume) {
            rebuildOnResume = false
            rebuildWebView()
        }
    }
    // Enabled only while the page reports history, so otherwise the back press falls through to
    // the system default.
    BackHandler(canGoBack) {
        webView?.goBack()
    }

    // Once set, it is never cleared, and UpdateGate stays over everything.
    var updateUrl by remember { mutableStateOf<String?>(null) }
    // Checks on each resume until an update URL is found. Finding one also closes the payment
    // sheet so it cannot sit above the gate.
    LaunchedEffect(resumed.value) {
        if (!resumed.value || updateUrl != null) return@LaunchedEffect
        UpdateChecker.check()?.let {
            updateUrl = it
            paymentUrl = null
        }
    }
    // Registered after the navigation handler, so while enabled it receives back presses first and
    // consumes them.
    BackHandler(updateUrl != null) { /* 更新门禁强制，屏蔽返回键 */ }

    // Child order is z-order: web content, then the switching mask, then the error overlay, then
    // the update gate on top.
    Box(Modifier.fillMaxSize()) {
        // Bar and keyboard insets apply only to the web content; the overlays below still cover
        // the full screen.
        Box(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            val url = lineUrl
            if (url == null) {
                LineLoading()
            } else if (webViewAlive) {
                // webViewKey 变化时整块重建 WebView
                key(webViewKey) {
                    // Recreated from scratch whenever webViewKey changes; url is read only by the
                    // factory.
                    MainWebView(
                        url = url,
                        navigation = navigation,
                        onPageError = { error ->
                            if (Lines.shouldFailover(context, error)) {
                                // sticky=false forces a full re-race. page=error.url keeps the
                                // failed page's path on the new origin. If no line is found, the
                                // original error is shown.
                                openLine(sticky = false, page = error.url, onFail = error)
                            } else {
                                // Errors that do not qualify for failover are reported and shown
                                // as they are.
                                Monitoring.pageLoadFailed(context, error)
                                pageError = error
                            }
                        },
                        onPageStarted = { pageError = null },
                        onCanGoBackChanged = { canGoBack = it },
                        onOpenPayment = { paymentUrl = it },
                        onRenderProcessGone = { didCrash ->
                            webViewAlive = false
                            canGoBack = false
                            paymentUrl = null
                            val autoReload = guard.shouldAutoReload(didCrash)
                            Monitoring.renderProcessGone(didCrash, autoReload)
                            if (!autoReload) {
                                // The WebView stays removed, so this overlay's retry takes the
                                // rebuildWebView branch at the retry handler, not a line resolve.
                                pageError = PageError(isNetwork = false, code = if (didCrash) PageError.RENDER_CRASHED else PageError.RENDER_KILLED)
                            } else if (resumed.value) {
                                // Resumed: rebuild immediately, which bumps the key and creates a
                                // new WebView.
                                rebuildWebView()
                            } else {
                                // In the background, the rebuild waits for the resumed effect
                                // above.
                                rebuildOnResume = true
                            }
                        },
                        onWebViewCreated = {
                            webView = it
                            onWebViewCreated(it)
                        },
                        onWebViewDisposed = {
                            if (webView === it) webView = null
                            onWebViewDisposed(it)
                        },
                    )
                }
            }
        }
        // 换线中：盖一层黑色遮罩并吞掉点击
        if (switching) {
            // Full-screen black mask with a no-op click handler, so taps do not reach the WebView
            // during a line switch.
            Box(
                Modifier.fillMaxSize().background(Color.Black).clickable(remember { MutableInteractionSource() }, null) {},
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Color.White)
            }
        }
        // Retry first clears the overlay, then picks a path based on whether a WebView still
        // exists.
        pageError?.let { error ->
            ErrorOverlay(error) {
                pageError = null
                // A removed WebView after a render loss is rebuilt on the current line without a
                // new resolve.
                if (!webViewAlive && lineUrl != null) {
                    rebuildWebView()
                } else {
                    // Otherwise it resolves again, keeping the last line if it still probes. If
                    // lineUrl is still null, for example after the first resolve failed, success
                    // just sets it and the WebView is created.
                    openLine(sticky = true, page = error.url ?: webView?.url, onFail = error)
                }
            }
        }
        // Drawn last, so it covers the error overlay and the switching mask.
        updateUrl?.let { UpdateGate(it) }
    }

    // Sheet height is 85% of the screen height; on an 800dp-tall screen that is 680dp.
    paymentUrl?.let { url ->
        val sheetHeight = (LocalConfiguration.current.screenHeightDp * 0.85f).dp
        // Dismissing the sheet clears paymentUrl, which removes the sheet and its WebView from
        // composition.
        ModalBottomSheet(
            onDismissRequest = { paymentUrl = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Box(Modifier.fillMaxWidth().height(sheetHeight)) {
                // The payment page's close callback ends the sheet the same way a dismiss does.
                PaymentWebViewContent(url) { paymentUrl = null }
            }
        }
    }
}

/**
 * Owns one WebView for the lifetime of its composition key. The factory configures it and loads
 * url once. Later line switches arrive only as Navigation values with a new id. The file chooser
 * and permission results come back through launchers registered here.
 */
@Composable
private fun MainWebView(
    url: String,
    navigation: Navigation?,
    onPageError: (PageError) -> Unit,
    onPageStarted: () -> Unit,
    onCanGoBackChanged: (Boolean) -> Unit,
    onOpenPayment: (String) -> Unit,
    onRenderProcessGone: (didCrash: Boolean) -> Unit,
    onWebViewCreated: (WebView) -> Unit,
    onWebViewDisposed: (WebView) -> Unit,
) {
    val context = LocalContext.current
    val fileChooser = remember { FileChooserCallbackHolder() }
    val permissionRequest = remember { PermissionCallbackHolder() }
    // 已处理过的导航 id，避免重组时重复 loadUrl
    val handledNavigationId = remember { intArrayOf(navigation?.id ?: 0) }

    // The holder is emptied before answering, so a chooser opened from the callback starts clean.
    // Checks run in order: cancelled, multiple picks, single pick, camera photo, and finally
    // nothing.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        val callback = fileChooser.callback
        val cameraOutput = fileChooser.cameraOutput
        fileChooser.callback = null
        fileChooser.cameraOutput = null
        if (result.resultCode != Activity.RESULT_OK) {
            // An empty array closes the pending chooser request with no files.
            callback?.onReceiveValue(arrayOf<Uri>())
        } else if (data?.clipData != null) {
            if (callback != null) {
                val clipData = data.clipData!!
                // One URI per clip item, in clip order.
                callback.onReceiveValue(Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri })
            }
        } else if (data?.data != null) {
            callback?.onReceiveValue(arrayOf(data.data!!))
        } else if (cameraOutput != null) {
            // 压缩相机照片放到后台线程，结果回主线程交给页面
            Thread {
                val shrunk = shrinkCameraPhoto(context, cameraOutput)
                Handler(Looper.getMainLooper()).post {
                    callback?.onReceiveValue(if (shrunk) arrayOf(cameraOutput) else arrayOf<Uri>())
                }
            }.start()
        } else {
            callback?.onReceiveValue(arrayOf<Uri>())
        }
    }
    // The results map goes to whichever callback was registered last; the holder is then cleared.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        permissionRequest.callback?.invoke(results)
        permissionRequest.callback = null
    }

    // The factory runs once per key. onRelease pairs with onWebViewCreated so both the screen and
    // the activity drop the reference before destroy().
    AndroidView(
        factory = { ctx ->
            val wv = WebView(ctx)
            onWebViewCreated(wv)
            wv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            wv.settings.apply {
                javaScriptEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                // Multiple windows and automatic window opening route new windows through the
                // chrome client's callbacks.
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
                // Compatibility mode lets the WebView decide per resource whether insecure content
                // loads on an HTTPS page.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                appendAppUserAgent()
            }
            wv.addJavascriptInterface(object : MainWebViewBridge(ctx, onOpenPayment) {
                @JavascriptInterface
                fun openPayment(paymentUrl: String) {
                    // Bridge calls arrive off the main thread; posting keeps the paymentUrl state
                    // write on the UI thread.
                    Handler(Looper.getMainLooper()).post { onOpenPayment(paymentUrl) }
                }

                @JavascriptInterface
                fun openBrowser(browserUrl: String) {
                    openInBrowser(ctx, browserUrl)
                }
            }, "AndroidBridge")
            SessionSync.install(wv)
            wv.webViewClient = AppWebViewClient(
                ctx,
                {
                    // SessionSync is notified before pageError is cleared.
                    SessionSync.onPageStarted(wv)
                    onPageStarted()
                },
                onCanGoBackChanged,
                onPageError,
                onRenderProcessGone,
            )
            wv.webChromeClient = AppWebChromeClient(
                ctx,
                { u -> openInBrowser(ctx, u) },
                { intent, cameraOutput, callback ->
                    fileChooser.callback?.onReceiveValue(null)
                    fileChooser.callback = callback
                    fileChooser.cameraOutput = cameraOutput
                    try {
                        // Its result is handled by fileLauncher above, which reads the holder set
                        // just before.
                        fileLauncher.launch(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "file picker launch failed: ${e.message}")
                        fileChooser.callback = null
                        callback?.onReceiveValue(null)
                    }
                },
                { permissions, onResult ->
                    permissionRequest.callback = onResult
                    // Results reach onResult through permissionLauncher's callback.
                    permissionLauncher.launch(permissions)
                },
            )
            wv.loadUrl(url)
            wv
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = {
            onWebViewDisposed(it)
            it.destroy()
        },
        update = { wv ->
            if (navigation != null && navigation.id != handledNavigationId[0]) {
                handledNavigationId[0] = navigation.id
                // SessionSync.prepare runs before the cross-line load, on the same WebView.
                SessionSync.prepare(wv)
                wv.loadUrl(navigation.url)
            }
        },
    )
}

/**
 * Separate WebView for the payment sheet, with no JavaScript bridge. The client gets the start URL
 * and three callbacks: clear the error, set the error, and close the sheet. The overlay's retry
 * reloads the current page in place.
 */
@Composable
private fun PaymentWebViewContent(url: String, onClose: () -> Unit) {
    var error by remember { mutableStateOf<PageError?>(null) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                val wv = WebView(ctx)
                webView = wv
                wv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                wv.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                wv.setBackgroundColor(android.graphics.Color.WHITE)
                wv.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    appendAppUserAgent()
                }
                wv.webViewClient = PaymentWebViewClient(ctx, url, { error = null }, { error = it }, onClose)
                wv.webChromeClient = DialogChromeClient(ctx)
                wv.loadUrl(url)
                wv
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.destroy() },
        )
        error?.let { e ->
            ErrorOverlay(e) {
                error = null
                // Reloads the page the WebView is on, not necessarily the starting url.
                webView?.reload()
            }
        }
    }
}

/**
 * Shown only while no line has been resolved yet.
 */
@Composable
private fun LineLoading() {
    Column(
        Modifier.fillMaxSize().background(Color.White),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(40.dp), color = Color(0xFF666666), strokeWidth = 3.dp)
        Text(stringResource(R.string.loading_connecting), color = Color(0xFF666666), fontSize = 14.sp, modifier = Modifier.padding(top = 16.dp))
    }
}

/**
 * The no-op click on the root Box consumes taps so they do not reach the WebView underneath.
 */
@Composable
private fun ErrorOverlay(error: PageError, onReload: () -> Unit) {
    // 吞掉点击，防止点穿到下层
    Box(Modifier.fillMaxSize().background(ErrorBase).clickable(remember { MutableInteractionSource() }, null) {}, contentAlignment = Alignment.Center) {
        ErrorBackground()

        val textStyle = if (isVnTheme) TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 25.sp) else TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 26.sp)

        Column(modifier = Modifier.systemBarsPadding().padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(if (isVnTheme) R.drawable.error_illust_vn else R.drawable.error_illust_cn), null, Modifier.size(208.dp, 180.dp))

            Text(stringResource(R.string.error_load_fail), Modifier.padding(top = 8.dp), Color.White, textAlign = TextAlign.Center, style = textStyle)
            // Only non-network errors show a code, such as RENDER_CRASHED or RENDER_KILLED;
            // NO_LINE_ERROR never does.
            if (!error.isNetwork) Text("Error ${error.code}", Modifier.padding(top = 8.dp), Color.White, style = textStyle)
            Text(stringResource(if (error.isNetwork) R.string.error_network_error else R.string.error_unknown_error), Modifier.padding(top = 8.dp), Color.White, fontSize = 14.sp, fontWeight = if (isVnTheme) FontWeight.Medium else FontWeight.Normal, lineHeight = if (isVnTheme) 21.sp else 20.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))
            val retryText = stringResource(R.string.error_reload)
            // The theme switch picks both the button style and, above, the text sizes and
            // illustration.
            if (isVnTheme) GoldRetryButton(retryText, onReload) else PrimaryRetryButton(retryText, onReload)
        }

        // Aligned to the bottom of the full-screen Box, outside the bar-padded column.
        DeviceCodeLabel(Modifier.align(Alignment.BottomCenter))
    }
}

// 错误页背景：VN 一张整屏图，CN 顶部、底部各一张图。
@Composable
fun BoxScope.ErrorBackground() = if (isVnTheme) {
    // VN：整屏背景，裁剪铺满
    Image(painterResource(R.drawable.error_bg_vn), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
} else {
    // CN：顶部、底部两张图各自铺满宽度
    Image(painterResource(R.drawable.error_bg_cn_top), null, Modifier.fillMaxWidth().align(Alignment.TopCenter), contentScale = ContentScale.FillWidth)
    Image(painterResource(R.drawable.error_bg_cn_bottom), null, Modifier.fillMaxWidth().align(Alignment.BottomCenter), contentScale = ContentScale.FillWidth)
}

// VN 错误页重试按钮：金色渐变 + 亮边 + 顶部白高光 + 斜向高光条 + 底沿阴影 + 按下微变暗。
@Composable
fun GoldRetryButton(text: String, onClick: () -> Unit) {
    // The corner shape is shared by the shadow, the clip and the border, so all three follow the
    // same outline.
    val shape = RoundedCornerShape(10.dp)
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    Box(
        Modifier
            .defaultMinSize(minHeight = 48.dp)
            .shadow(elevation = 6.dp, shape = shape, clip = false, ambientColor = Color(0x66F2C766), spotColor = Color(0x400A1B45))
            .clip(shape)
            .background(Brush.verticalGradient(0.00f to Color(0xFFFFEBB0), 0.50f to Color(0xFFF7CD6A), 1.00f to Color(0xFFECB24C)))
            .background(Brush.verticalGradient(0.00f to Color.White.copy(alpha = 0.6f), 0.45f to Color.White.copy(alpha = 0.15f), 0.50f to Color.Transparent))
            .drawBehind {
                // 斜向高光条：按 48dp 高的设计尺寸等比缩放
                val stripeWidth = 46.dp.toPx() * size.height / 48.dp.toPx()
                val inset = 4.dp.toPx() // 避开圆角
                val endX = inset + stripeWidth
                // Slanted band. At 48dp height, stripeWidth is 46dp: the top runs from inset+22dp
                // to inset+46dp and the bottom from inset to inset+24dp. At 60dp height, every x
                // scales by 60/48.
                val stripe = Path().apply {
                    moveTo(22 * stripeWidth / 46 + inset, 0f); lineTo(endX, 0f)
                    lineTo(stripeWidth * 24 / 46 + inset, size.height); lineTo(inset, size.height); close()
                }
                // The gradient spans the band's full x range, fading in and out so its edges
                // blend.
                drawPath(stripe, Brush.horizontalGradient(0f to Color.White.copy(alpha = 0f), 0.35f to Color.White.copy(alpha = 0.55f), 0.6f to Color.White.copy(alpha = 0.25f), 1f to Color.White.copy(alpha = 0f), startX = inset, endX = endX))
                // Darkens only the bottom 5dp as a lower-edge shadow.
                drawRect(Brush.verticalGradient(0f to Color.Transparent, 1f to Color(0x598A5E14), startY = size.height - 5.dp.toPx(), endY = size.height))
                // Drawn last in drawBehind, so the press tint covers the gradients and band but
                // sits under the text.
                if (pressed) drawRect(Color.Black.copy(alpha = 0.12f))
            }
            .border(3.dp, Color(0xFFFFF7D6), shape)
            .clickable(src, null) { onClick() }
            .padding(horizontal = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color(0xFF6B4610), fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

// CN 主按钮
@Composable
fun PrimaryRetryButton(text: String, onClick: () -> Unit) {
    // Minimum size is 180 by 40dp. Clipping comes before background so the fill and the ripple
    // take the 4dp corners.
    Box(Modifier.defaultMinSize(minWidth = 180.dp, minHeight = 40.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFF488DED)).clickable { onClick() }.padding(8.dp), Alignment.Center) {
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
