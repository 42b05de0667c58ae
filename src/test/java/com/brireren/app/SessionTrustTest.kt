/*
 * Drives SessionSync and ExtraTrust as the app would. Page messages reach SessionSync through the
 * B2Session JavaScript bridge that install adds to the WebView, and activate then moves cookies
 * and localStorage from the old line's origin to the new one. The tests expect only what the
 * active origin reported to be carried over. For ExtraTrust, they check that SSL errors it must
 * not accept are refused and how certificate names match a host.
 */
package com.brireren.app

import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** SessionSync's cookie and localStorage rules; ExtraTrust's refusals and host matching. */
@RunWith(AndroidJUnit4::class)
class SessionTrustTest {
    private lateinit var view: WebView

    @Before
    fun setUp() {
        Dispatchers.setMain(Dispatchers.Unconfined) // SessionSync.activate runs on Main
        resetProcessState()
        // line1 becomes the active origin before the WebView exists, so messages posted from it
        // count and those from other origins do not.
        activate(null, "https://line1.example/")
        view = WebView(context)
        SessionSync.install(view)
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    private fun activate(from: String?, to: String) = runBlocking { SessionSync.activate(context, from, to, clearFrom = true) }

    private fun post(json: String) {
        // The bridge's class is not named here, so postMessage is found and called by reflection,
        // as a page script would call it.
        val bridge = shadowOf(view).getJavascriptInterface("B2Session")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, json)
    }

    @Test
    fun cookiesMoveWithTheAttributesTheActiveOriginRecorded() {
        post("""{"type":"cookie","origin":"https://line1.example","value":"sid=abc; Domain=line1.example; Secure"}""")
        post("""{"type":"cookie","origin":"https://other.example","value":"lang=zh; Secure"}""")
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://line1.example/", "sid=abc")
        cookies.setCookie("https://line1.example/", "lang=zh")
        activate("https://line1.example/", "https://line3.example/")
        assertEquals("sid=abc; lang=zh", cookies.getCookie("https://line3.example/"))
        // sid kept its Secure attribute; lang's came from another origin and was not taken
        assertEquals("lang=zh", cookies.getCookie("http://line3.example/"))
        // With clearFrom = true, the cookie is expected to be gone from the line left behind.
        assertFalse(cookies.getCookie("https://line1.example/").orEmpty().contains("abc"))
    }

    @Test
    fun localStorageOfTheActiveOriginIsRestoredOnTheNextLineOnly() {
        post("""{"type":"storage","origin":"https://line1.example","items":{"cart":"3"}}""")
        post("""{"type":"storage","origin":"https://other.example","items":{"evil":"1"}}""")
        SessionSync.prepare(view)
        SessionSync.onPageStarted(view)
        // While still on line1, the stored items are not written back into the page.
        assertFalse(shadowOf(view).lastEvaluatedJavascript.contains("\"cart\""))
        activate("https://line1.example/", "https://line3.example/")
        SessionSync.prepare(view)
        SessionSync.onPageStarted(view)
        val restore = shadowOf(view).lastEvaluatedJavascript
        // After the switch, the restore script carries the item and targets line3, while
        // other.example's item stays out.
        assertTrue(restore, restore.contains("\"cart\":\"3\"") && restore.contains("line3.example\"") && !restore.contains("evil"))
    }

    @Test
    fun extraTrustRefusesWhatIsNotAnUntrustedChainToTheBundledRoot() {
        val cert = SslCertificate(standInCertificate())
        // An expired certificate is refused outright. An untrusted one is refused too, since
        // standInCertificate's certificate is not expected to chain to the bundled root.
        assertFalse(ExtraTrust.isTrusted(context, SslError(SslError.SSL_EXPIRED, cert, "https://line1.example/")))
        assertFalse(ExtraTrust.isTrusted(context, SslError(SslError.SSL_UNTRUSTED, cert, "https://line1.example/")))
    }

    @Test
    fun hostMatchesSubjectAlternativeNamesExactlyOrByOneWildcardLabel() {
        val cert = javaClass.getResourceAsStream("/san.pem")!!.use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        // matchesHost is private, so the test makes it accessible and invokes it on the ExtraTrust
        // object.
        val matches = ExtraTrust::class.java.getDeclaredMethod("matchesHost", X509Certificate::class.java, String::class.java)
            .apply { isAccessible = true }
        fun matches(host: String) = matches.invoke(ExtraTrust, cert, host) as Boolean
        // These cases imply that san.pem names exact.example, a wildcard under wild.example and
        // 127.0.0.1. Matching ignores case, a wildcard covers exactly one label and not the bare
        // parent, and localhost is not taken for 127.0.0.1.
        listOf("exact.example", "EXACT.example", "a.wild.example", "127.0.0.1").forEach { assertTrue(it, matches(it)) }
        listOf("wild.example", "a.b.wild.example", "other.example", "localhost").forEach { assertFalse(it, matches(it)) }
    }
}
