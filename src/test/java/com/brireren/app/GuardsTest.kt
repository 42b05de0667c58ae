/*
 * Checks the smaller guards directly under Robolectric: RenderCrashGuard's reload window,
 * UpdateChecker's version comparison and check, WebViewCheck's reading of the WebView package, and
 * which Monitoring events are sent. Time moves through ShadowSystemClock and the WebView package
 * is swapped through ShadowWebView.
 */
package com.brireren.app

import android.content.pm.PackageInfo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView

/** The guards the jobs rest on: render-process window, update check, WebView check, monitoring. */
@RunWith(AndroidJUnit4::class)
class GuardsTest {
    @Before
    fun setUp() {
        // Every test starts with answer() given no pairs, process state reset and the device
        // online.
        answer()
        resetProcessState()
        online(true)
    }

    @Test
    fun renderProcessLossAutoReloadsOnlyForALoneKillInTheMinute() {
        // A fresh guard refuses a reload after a crash.
        assertFalse(RenderCrashGuard().shouldAutoReload(didCrash = true))
        val guard = RenderCrashGuard()
        // Timeline: a kill at 0 s reloads, one at 59 s is refused, one at 121 s reloads again,
        // then at 182 s a crash is refused and a kill straight after is refused too.
        assertTrue(guard.shouldAutoReload(didCrash = false))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59))
        assertFalse(guard.shouldAutoReload(didCrash = false))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(62))
        assertTrue(guard.shouldAutoReload(didCrash = false))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        assertFalse(guard.shouldAutoReload(didCrash = true))
        assertFalse(guard.shouldAutoReload(didCrash = false))
    }

    @Test
    fun versionsCompareSegmentBySegment() {
        // Segments compare as numbers, so 10 beats 9, and a shorter version can win on an earlier
        // segment.
        assertTrue(UpdateChecker.isNewer("1.0.10", "1.0.9"))
        assertTrue(UpdateChecker.isNewer("1.1", "1.0.5"))
        assertTrue(UpdateChecker.isNewer("2", "1.9.9"))
        // 1.0 is not newer than 1.0.0, and 1.x is not newer than 1.0.
        assertFalse(UpdateChecker.isNewer("1.0", "1.0.0"))
        assertFalse(UpdateChecker.isNewer("1.0.4", "1.0.5"))
        assertFalse(UpdateChecker.isNewer("1.x", "1.0"))
    }

    @Test
    fun updateCheckOffersNewerWebDownloadsAtMostEveryTenMinutesAfterAnAnswer() {
        fun check() = runBlocking { UpdateChecker.check() }
        // With the update host down the check returns null.
        answer("updates.example" to "down")
        assertNull(check())
        // A market: download link is not offered.
        answer("update.version" to "1.0.6", "update.downloadUrl" to "market://details?id=app")
        assertNull(check())
        // A web download inside the same ten minutes is still not offered, and no request is
        // recorded.
        answer("update.version" to "1.0.6", "update.downloadUrl" to "https://updates.example/a.apk")
        assertNull(check())
        assertEquals(emptyList<String>(), standIns.requests)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        // Ten minutes on, the check offers the https download.
        assertEquals("https://updates.example/a.apk", check())
    }

    /**
     * A null version clears the WebView package.
     */
    private fun webViewPackage(version: String?) = ShadowWebView.setCurrentWebViewPackage(
        version?.let { PackageInfo().apply { packageName = "com.android.webview"; versionName = it } },
    )

    @Test
    fun webViewBelowMajor111IsOutdated() {
        // Major 110 is below the minimum, so outdated returns the same Info.
        webViewPackage("110.0.5481.65")
        val info = WebViewCheck.current(context)!!
        assertEquals(WebViewCheck.Info(110, "110.0.5481.65", "com.android.webview", "110.0.5481.65"), info)
        assertEquals(info, WebViewCheck.outdated(info))
        // 111 is not outdated.
        webViewPackage("111.0.5563.57")
        assertNull(WebViewCheck.outdated(WebViewCheck.current(context)))
        assertNull(WebViewCheck.outdated(null))
        // With no package set, current returns null.
        webViewPackage(null)
        assertNull(WebViewCheck.current(context))
    }

    @Test
    fun monitoringReportsOutdatedOncePerVersionAndDropsOfflineNetworkFailures() {
        val old = WebViewCheck.Info(110, "110.0.1", null, null)
        // The repeat of 110.0.1 is skipped and 109.0.1 reports again, giving two webview.outdated
        // events.
        WebViewCheck.reportOnce(context, old)
        WebViewCheck.reportOnce(context, old)
        WebViewCheck.reportOnce(context, old.copy(major = 109, version = "109.0.1"))
        // Offline, the non-HTTP page failure and the line report are dropped, while the HTTP 500
        // and the render loss are sent.
        online(false)
        Monitoring.pageLoadFailed(context, PageError(true, -2, "https://line2.example/"))
        Monitoring.lineUnavailable(context)
        Monitoring.pageLoadFailed(context, PageError(false, 500, "https://line2.example/", isHttp = true))
        Monitoring.renderProcessGone(didCrash = true, recovered = false)
        // Events arrive later than the calls, so the list is compared only once the last one is
        // there.
        waitFor { "webview.render_process_gone" in sentryMessages() }
        assertEquals(
            listOf("webview.outdated", "webview.outdated", "webview.load_failed", "webview.render_process_gone"),
            sentryMessages(),
        )
    }
}
