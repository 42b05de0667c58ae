package com.brireren.app

import android.net.Uri
import android.webkit.ValueCallback

// Pending file chooser callback and the camera capture target URI.
class FileChooserCallbackHolder {
    /**
     * Both fields stay null until assigned.
     */
    var callback: ValueCallback<Array<Uri>>? = null
    var cameraOutput: Uri? = null
}
