package com.brireren.app

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Checks a static JSON manifest for a newer release. Returns its downloadUrl
 *  when one is available, else null. Any failure (no network, bad JSON,
 *  missing url) → null. */
object UpdateChecker {
    private const val MANIFEST_URL = BuildConfig.UPDATE_MANIFEST_URL
    private const val MIN_INTERVAL_MS = 10L * 60_000  // floor: ≤ 1 check / 10 min
    /**
     * Monotonic time of the last received response; 0 means none yet and skips the throttle.
     */
    var lastCheck = 0L

    /** "1.0.3" newer than "1.0.2"? Missing/bad segments count as 0. */
    fun isNewer(remote: String, local: String): Boolean {
        // Segments compare as numbers, so 1.10 beats 1.9; shorter lists pad with 0, making 1.0 and
        // 1.0.0 equal (false).
        val r = remote.split(".").map { it.toIntOrNull() ?: 0 }
        val l = local.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(r.size, l.size)) {
            val (rv, lv) = (r.getOrElse(i) { 0 }) to (l.getOrElse(i) { 0 })
            if (rv != lv) return rv > lv
        }
        return false
    }

    suspend fun check(): String? {
        if (MANIFEST_URL.isEmpty()) return null
        if (lastCheck != 0L && SystemClock.elapsedRealtime() - lastCheck < MIN_INTERVAL_MS) return null
        return withContext(Dispatchers.IO) {
            try {
                val connection = URL(MANIFEST_URL).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.useCaches = false
                connection.setRequestProperty("Cache-Control", "no-cache")
                try {
                    val responseCode = connection.responseCode
                    // Stamped only once a response code arrives, so a connect failure that throws
                    // leaves the throttle unset, while non-200 answers still count.
                    lastCheck = SystemClock.elapsedRealtime()
                    if (responseCode != 200) return@withContext null
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    val version = json.optString("version")
                    val downloadUrl = json.optString("downloadUrl")
                    // only web links are offered as downloads
                    val isWebUrl = downloadUrl.startsWith("http://", ignoreCase = true) ||
                        downloadUrl.startsWith("https://", ignoreCase = true)
                    if (isNewer(version, BuildConfig.VERSION_NAME) && isWebUrl) downloadUrl else null
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.w("beaver2", "update check failed: ${e.message}")
                null
            }
        }
    }
}
