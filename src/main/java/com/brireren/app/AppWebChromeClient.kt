package com.brireren.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

private const val TAG = "AppWebChromeClient"

/**
 * Turns popups into onOpenWindow calls and backs file choosers, media capture and location
 * requests with runtime Android permissions.
 */
class AppWebChromeClient(
    context: Context,
    private val onOpenWindow: (url: String) -> Unit,
    private val launchFilePicker: (Intent, Uri?, ValueCallback<Array<Uri>>?) -> Unit,
    private val requestPermissions: (Array<String>, (Map<String, Boolean>) -> Unit) -> Unit,
) : DialogChromeClient(context) {

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        // This child WebView is never shown. It only catches the popup's first navigation URL and
        // hands it to onOpenWindow.
        val child = WebView(context).apply {
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    childView: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val url = request.url.toString()
                    Log.d(TAG, "window.open intercepted: $url")
                    onOpenWindow(url)
                    // Destruction is posted because the child is still running this callback.
                    // Returning true cancels the child's own load.
                    childView.post { childView.destroy() }
                    return true
                }

                // Don't let a child-window process crash take down the main
                // WebView.
                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail,
                ): Boolean {
                    view.destroy()
                    return true
                }
            }
        }
        // Handing the child over through the transport and sending the message completes
        // window.open. Returning true tells WebView a window was created.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = child
        resultMsg.sendToTarget()
        return true
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean {
        val acceptTypes = fileChooserParams.acceptTypes
        val allowMultiple = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        val isCaptureEnabled = fileChooserParams.isCaptureEnabled

        // An empty accept list or a blank entry counts as allowing images. For example,
        // ["application/pdf"] allows neither images nor video.
        val includeImages = acceptTypes.isEmpty() || acceptTypes.any {
            it.isBlank() || it.contains("image") || it == "*/*"
        }
        val includeVideo = acceptTypes.any { it.contains("video") || it == "*/*" }

        // Camera apps need the runtime CAMERA permission. If the page only
        // wants non-media files there's no reason to ask for it.
        val needsCamera = includeImages || includeVideo
        if (!needsCamera) {
            showChooser(acceptTypes, allowMultiple, false, false, false, filePathCallback)
            return true
        }

        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            showChooser(
                acceptTypes, allowMultiple, includeImages, includeVideo, isCaptureEnabled, filePathCallback,
            )
        } else {
            // If CAMERA is refused, the chooser still opens with files only, so filePathCallback
            // is always passed on.
            requestPermissions(arrayOf(Manifest.permission.CAMERA)) { results ->
                if (results.values.all { it }) {
                    showChooser(
                        acceptTypes, allowMultiple, includeImages, includeVideo, isCaptureEnabled,
                        filePathCallback,
                    )
                } else {
                    showChooser(
                        acceptTypes, allowMultiple, false, false, false, filePathCallback,
                    )
                }
            }
        }
        return true
    }

    /**
     * Capture intents are built only for the allowed media kinds. The camera output URI travels
     * with the callback to launchFilePicker so a taken photo can be returned.
     */
    private fun showChooser(
        acceptTypes: Array<String>,
        allowMultiple: Boolean,
        includeImages: Boolean,
        includeVideo: Boolean,
        isCaptureEnabled: Boolean,
        filePathCallback: ValueCallback<Array<Uri>>,
    ) {
        // Only image capture writes to a supplied output URI.
        val cameraOutputUri = if (includeImages) {
            createCameraOutputUri(context)
        } else {
            null
        }

        val cameraIntent = if (cameraOutputUri != null) {
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri)
                // These grants let the camera app write the photo to the URI.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } else {
            null
        }

        val camcorderIntent = if (includeVideo) {
            Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        } else {
            null
        }

        // Page hinted capture= — use the camera directly without showing a chooser.
        if (isCaptureEnabled) {
            // Image capture wins when both images and video are allowed.
            val directCamera = cameraIntent ?: camcorderIntent
            if (directCamera != null) {
                launchFilePicker(directCamera, cameraOutputUri, filePathCallback)
                return
            }
        }

        // File picker with accept types from the page. Fall back to */* when multiple
        // types are requested or none were specified. Android intents don't cleanly
        // express "two specific MIME types", so */* is the most robust answer.
        val mimeType = if (acceptTypes.isEmpty() || acceptTypes.any { it.isBlank() } ||
            acceptTypes.size > 1
        ) {
            "*/*"
        } else {
            // A single non-blank type such as "image/png" is passed through unchanged.
            acceptTypes[0]
        }

        var fileIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeType
            if (allowMultiple) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }

        val allIntents = listOfNotNull(cameraIntent, camcorderIntent)
        if (allIntents.isNotEmpty()) {
            // The chooser lists the capture intents beside file providers. With no capture
            // intents, the plain GET_CONTENT intent is launched.
            fileIntent = Intent.createChooser(fileIntent, null).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toTypedArray())
            }
        }

        launchFilePicker(fileIntent, cameraOutputUri, filePathCallback)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Request the Android permissions that back the WebView permission
        // first, then grant the WebView request if they're all accepted.
        // Only camera, microphone and protected media are ever granted; any other resource, such
        // as MIDI system-exclusive access, is left out, and a request with none of them is denied.
        val grantable = request.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
        }.toTypedArray()
        val androidPermissions = request.resources.mapNotNull { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                // Protected media needs no Android permission, so it is never requested but is
                // granted along with the other resources.
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> null
                else -> null
            }
        }.filter {
            // Only permissions not yet held are asked for. If none remain, the grantable
            // resources are granted at once.
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

        if (androidPermissions.isEmpty()) {
            if (grantable.isEmpty()) request.deny() else request.grant(grantable)
            return
        }

        // All or nothing: one refused permission denies every resource in the WebView request.
        requestPermissions(androidPermissions.toTypedArray()) { results ->
            if (results.values.all { it }) {
                request.grant(grantable)
            } else {
                request.deny()
            }
        }
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback,
    ) {
        val locationPermissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // Holding either fine or coarse location is already enough.
        val hasPermission = locationPermissions.any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (hasPermission) {
            // The final false means WebView does not retain this decision for the origin.
            callback.invoke(origin, true, false)
            return
        }

        requestPermissions(locationPermissions) { results ->
            // Either fine or coarse location is enough.
            val granted = results.values.any { it }
            callback.invoke(origin, granted, false)
        }
    }
}

/** Longer side of a camera photo after [shrinkCameraPhoto]. */
private const val MAX_PHOTO_SIDE = 1920

/**
 * A new file under the cache folder that res/xml/file_paths shares, as a FileProvider content
 * Uri the camera app can write to; null when it can't be made.
 */
fun createCameraOutputUri(context: Context): Uri? = try {
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    val file = File.createTempFile("photo_", ".jpg", dir)
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
} catch (e: Exception) {
    Log.w("beaver2", "camera output unavailable: ${e.message}")
    null
}

/**
 * Scales the photo the camera wrote to [uri] down so its longer side is at most 1920 px and
 * re-saves it as JPEG in place. True when a photo was there and was saved.
 */
fun shrinkCameraPhoto(context: Context, uri: Uri): Boolean = try {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val longer = maxOf(bounds.outWidth, bounds.outHeight)
    if (longer <= 0) {
        false
    } else {
        var sample = 1
        while (longer / (sample * 2) >= MAX_PHOTO_SIDE) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
        if (decoded == null) {
            false
        } else {
            val scale = MAX_PHOTO_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
            val photo = if (scale < 1f) {
                Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true)
            } else {
                decoded
            }
            resolver.openOutputStream(uri, "wt")?.use { photo.compress(Bitmap.CompressFormat.JPEG, 85, it) } ?: false
        }
    }
} catch (e: Exception) {
    Log.w("beaver2", "camera photo not shrunk: ${e.message}")
    false
}
