/*
 * Checks how Lines picks a line and when it fails over. Each test sets the per-host answers of the
 * local HTTPS server through answer, then calls Lines.open and checks the URL it returns or, when
 * everything failed, Lines.lastFailure. The order of calls matters: an open that succeeds makes
 * that line active, and later sticky opens and shouldFailover compare against it. setUp resets the
 * shared object state and goes online, so each test starts as a fresh process would.
 */
package com.brireren.app

import android.net.http.SslError
import android.webkit.WebViewClient
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock

/** The rules of line resolution and failover, against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class LinesTest {
    @Before
    fun setUp() {
        // Unconfined runs work sent to Main at once on the calling thread, instead of queueing it
        // behind a main looper that runBlocking keeps blocked.
        Dispatchers.setMain(Dispatchers.Unconfined) // SessionSync.activate runs on Main
        // Lines keeps its active line and last failover time in object fields that outlive a test
        // in this sandbox. Without the reset, a sticky line or a running wait would carry into the
        // next test.
        resetProcessState()
        online(true)
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    private fun open(sticky: Boolean = true, page: String? = null) = runBlocking { Lines.open(context, sticky, page) }

    /** Candidates Lines raced when every line failed. */
    private fun failedCandidates(pool: String): Pair<String, Int> {
        // The built-in line is down and every pool entry is expected to fail too, so open must
        // return null before lastFailure is read.
        answer("line.example" to "down", "pool.json" to pool)
        assertNull(open())
        return Lines.lastFailure!!.let { it.pool to it.candidates }
    }

    @Test
    fun poolParsing() {
        val twelve = (1..12).joinToString(",") { "\"https://l$it.invalid/\"" }
        // Twelve distinct https lines give ten candidates, so the race is expected to take at most
        // ten.
        assertEquals("api" to 10, failedCandidates("""{"enabled": true, "domains": [$twelve]}"""))
        assertEquals("api" to 2, failedCandidates(
            """{"enabled": true, "domains": ["http://line1.example/", "https://l1.invalid/", " HTTPS://L1.invalid/x", "https://l2.invalid/"]}""",
        ))
        // disabled: the built-in line, even though the pool lists others
        answer("pool.enabled" to "false")
        assertEquals("https://line.example/", open())
        // no https line left: the built-in line
        answer("pool.domains" to "http://line1.example/")
        assertEquals("https://line.example/", open())
    }

    @Test
    fun cachedPoolThenBuiltInLine() {
        answer("pool.domains" to "https://line3.example/")
        assertEquals("https://line3.example/", open())
        answer("api.pool.example" to "503")
        // With sticky = false, open does not just reuse the active line. So line3 here must come
        // from the pool kept from the earlier answer, while the API returns 503.
        assertEquals("https://line3.example/", open(sticky = false))
        // a response that isn't a pool leaves the cached pool in place
        answer("pool.json" to "<html>maintenance</html>")
        assertEquals("https://line3.example/", open(sticky = false))
        context.getSharedPreferences("b2_lines", 0).edit().clear().commit()
        answer("api.pool.example" to "down")
        assertEquals("https://line.example/", open())
    }

    @Test
    fun stickyLineIsKeptElseTheRaceFollowsPoolOrder() {
        answer("pool.domains" to "https://line2.example/", "line2.example" to "ok")
        open()
        answer("pool.domains" to "https://line1.example/,https://line2.example/", "line1.example" to "ok", "line2.example" to "ok")
        assertEquals("https://line2.example/", open(sticky = true))
        // Without sticky, when both lines answer at once the first in pool order wins.
        assertEquals("https://line1.example/", open(sticky = false))
        // a slow first line loses to a quick second one
        answer("line1.example" to "slow:1500", "line2.example" to "ok")
        assertEquals("https://line2.example/", open(sticky = false))
        // the sticky line no longer answers: raced among the others
        answer("pool.domains" to "https://line2.example/,https://line3.example/", "line2.example" to "down")
        assertEquals("https://line3.example/", open(sticky = true))
    }

    @Test
    fun probeFollowsSameHostRedirectsOnly() {
        fun wins(vararg rules: Pair<String, String>): Boolean {
            // The built-in line is down and the pool holds line1 only, so open returns line1 only
            // if its probe counts as answered.
            answer("pool.domains" to "https://line1.example/", "line.example" to "down", *rules)
            return open(sticky = false) == "https://line1.example/"
        }
        assertTrue(wins("line1.example/" to "redirect:/a", "line1.example/a" to "redirect:b", "line1.example/b" to "redirect:/c", "line1.example/c" to "ok"))
        // A fourth redirect loses, so the probe is expected to follow at most three; the relative
        // "b" above resolves against /a to /b.
        assertFalse(wins("line1.example/" to "redirect:/a", "line1.example/a" to "redirect:/b", "line1.example/b" to "redirect:/c", "line1.example/c" to "redirect:/d", "line1.example/d" to "ok"))
        assertFalse(wins("line1.example/" to "redirect:https://line2.example/"))
        assertFalse(wins("line1.example/" to "404"))
    }

    @Test
    fun failoverOnlyForLoadFailuresOnTheActiveLineOnlineOncePer30Seconds() {
        answer("pool.domains" to "https://line2.example/", "line2.example" to "ok")
        open()
        val failed = PageError(isNetwork = true, code = WebViewClient.ERROR_CONNECT, url = "https://line2.example/a")
        assertFalse(Lines.shouldFailover(context, failed.copy(isHttp = true, code = 502)))
        assertFalse(Lines.shouldFailover(context, failed.copy(url = null)))
        assertFalse(Lines.shouldFailover(context, failed.copy(url = "https://cdn.example/a.js")))
        online(false)
        assertFalse(Lines.shouldFailover(context, failed))
        online(true)
        // An SSL error on the active line counts too. This is the first true answer and it still
        // succeeds, so the refusals above did not start the wait.
        assertTrue(Lines.shouldFailover(context, failed.copy(isNetwork = false, code = SslError.SSL_UNTRUSTED)))
        // The same failure straight after is refused: at most one failover per 30 seconds.
        assertFalse(Lines.shouldFailover(context, failed))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        assertTrue(Lines.shouldFailover(context, failed))
    }

    @Test
    fun pageIsMappedOntoTheLine() {
        answer("pool.domains" to "https://line2.example/", "line2.example" to "ok")
        // The old page's path, query and fragment move onto the line's origin; its host and port
        // 8443 are dropped.
        assertEquals("https://line2.example/a/b?x=1&y=2#frag", open(page = "https://old.example:8443/a/b?x=1&y=2#frag"))
        assertEquals("https://line2.example/", open(page = "/relative/page"))
        assertEquals("https://line2.example/", open(page = ""))
        // origin trims, lowercases scheme and host, keeps an explicit port, and drops path, query,
        // fragment and trailing slash.
        assertEquals("https://line1.example:8443", Lines.origin(" HTTPS://Line1.Example:8443/path?q#f "))
        assertEquals("https://line1.example", Lines.origin("https://line1.example/other"))
    }
}
