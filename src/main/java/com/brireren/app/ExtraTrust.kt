package com.brireren.app

import android.content.Context
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.util.Log
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Tag for this file only; the private top-level constant lets other files declare their own TAG.
 */
private const val TAG = "ExtraTrust"

// Trust in addition to the system store: a bundled root certificate
// (sectigo_root_r46) plus a bundled intermediate (zerossl_rsa_dv_ca2) that
// is appended to the server chain when it is validated.
object ExtraTrust {

    private var probeFactory: SSLSocketFactory? = null
    private var trustManager: X509TrustManager? = null
    private var intermediates: List<X509Certificate> = emptyList()

    private fun init(context: Context) {
        // Runs once per process; a non-null trustManager marks the bundled certificates as loaded.
        if (trustManager != null) return
        val cf = CertificateFactory.getInstance("X.509")
        fun load(resId: Int): X509Certificate =
            context.resources.openRawResource(resId).use {
                cf.generateCertificate(it) as X509Certificate
            }

        val anchorStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with null creates an empty store, so the bundled root is the only trust anchor
        // of trustManager.
        anchorStore.load(null)
        anchorStore.setCertificateEntry("sectigo_root_r46", load(R.raw.sectigo_root_r46))
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(anchorStore)
        // first() throws NoSuchElementException when no X509TrustManager exists; both callers
        // catch it.
        trustManager = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        intermediates = listOf(load(R.raw.zerossl_rsa_dv_ca2))
    }

    // True when the SSL error is only "untrusted", the server certificate
    // chains to the bundled root via the bundled intermediate and the host
    // is listed in its subject alternative names. Any failure keeps the
    // rejection.
    fun isTrusted(context: Context, error: SslError): Boolean {
        // Only an untrusted chain is reconsidered; expired, mismatched or otherwise invalid
        // certificates stay rejected.
        if (error.primaryError != SslError.SSL_UNTRUSTED) return false
        return try {
            init(context)
            // A certificate that cannot be converted keeps the rejection.
            val cert = error.certificate.toX509() ?: return false
            val host = Uri.parse(error.url).host ?: return false

            val tm = trustManager!!
            // The leaf comes first with the bundled intermediate after it. This throws
            // CertificateException when the chain does not reach the bundled root. The authType is
            // fixed to "RSA".
            tm.checkServerTrusted(arrayOf(cert) + intermediates, "RSA")
            // checkServerTrusted validates the chain only, not the host name, so the subject
            // alternative names are checked separately.
            if (!matchesHost(cert, host)) {
                Log.w(TAG, "$host not in certificate SAN")
                return false
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "not trusted by extra roots (${error.url}): ${e.message}")
            false
        }
    }

    // Socket factory that trusts the system store and, when that rejects a
    // server, the bundled root with the bundled intermediate appended to the
    // chain. Built once and cached; null when it cannot be created.
    @Synchronized
    fun socketFactory(context: Context): SSLSocketFactory? {
        probeFactory?.let { return it }
        return try {
            init(context)
            val systemTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore selects the system default trust store.
            systemTmf.init(null as KeyStore?)
            val systemTm = systemTmf.trustManagers.filterIsInstance<X509TrustManager>().first()
            val extraTm = trustManager!!

            val tm = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                    systemTm.checkClientTrusted(chain, authType)
                }

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    try {
                        // The system store is tried first, so the bundled trust only applies to
                        // servers the system rejects.
                        systemTm.checkServerTrusted(chain, authType)
                    } catch (e: CertificateException) {
                        // Only CertificateException falls through; the bundled intermediate is
                        // appended after the server's own chain.
                        extraTm.checkServerTrusted(
                            chain + intermediates,
                            authType,
                        )
                    }
                }

                // Only system issuers are advertised; the bundled root is never listed here.
                override fun getAcceptedIssuers(): Array<X509Certificate> = systemTm.acceptedIssuers
            }
            SSLContext.getInstance("TLS").apply {
                init(null, arrayOf(tm), null)
            }.socketFactory.also { probeFactory = it }
        } catch (e: Exception) {
            Log.w(TAG, "probe socket factory unavailable: ${e.message}")
            null
        }
    }

    private fun SslCertificate.toX509(): X509Certificate? {
        // The saved state stores the DER encoding under "x509-certificate"; a missing entry yields
        // null.
        val bytes = SslCertificate.saveState(this).getByteArray("x509-certificate")
            ?: return null
        return CertificateFactory.getInstance("X.509")
            .generateCertificate(bytes.inputStream()) as X509Certificate
    }

    // Matches DNS names (type 2, with single-label wildcards) and IP
    // addresses (type 7) from the subject alternative names.
    private fun matchesHost(cert: X509Certificate, host: String): Boolean {
        val h = host.lowercase()
        // subjectAlternativeNames is null without the extension, which makes orEmpty() return
        // false. Each entry is a [type, value] list.
        return cert.subjectAlternativeNames.orEmpty().any { san ->
            val type = san[0] as Int
            val name = san[1] as String
            when (type) {
                7 -> name.lowercase() == h // iPAddress, literal
                2 -> {
                    val n = name.lowercase()
                    // "*.example.com" matches "a.example.com" but not "example.com" or
                    // "a.b.example.com"; a host without a dot yields "" and never matches.
                    n == h || (n.startsWith("*.") && h.substringAfter('.', "") == n.removePrefix("*."))
                }
                else -> false
            }
        }
    }
}
