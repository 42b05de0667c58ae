package com.brireren.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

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
