package com.brireren.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

private const val TAG = "Lines"

/**
 * Line management: pool fetch -> race all lines in parallel -> first one that
 * loads wins. Candidate order is the pool order, so a line's priority IS its
 * position in the JSON `domains` array -- no local sort.
 *
 * A line decision in [open] is bounded by RESOLVE_DEADLINE_MS of wall clock.
 *
 * Two entry points:
 *  - [open]           resolve a line (sticky reuse or full re-race) and map the page onto it.
 *  - [shouldFailover] decide whether a load failure on the active line should switch lines.
 */
object Lines {

    /** Hard ceiling for one resolve call. */
    const val RESOLVE_DEADLINE_MS = 15_000L

    /** Why open() found no line. */
    data class Failure(
        /** "deadline" | "all_failed" */
        val reason: String,
        /** wall-clock spent inside open() */
        val elapsedMs: Long,
        /** pool source: "api" | "cached" | "builtin" | "none" (never fetched) */
        val pool: String,
        /** how many candidate lines we had to race */
        val candidates: Int,
    )

    @Volatile
    var lastFailure: Failure? = null
        private set

    /** Hardcoded fallback baseline (comma-separated origins). */
    private val builtin = dedupe("https://line.example/".split(","))
    private val poolApi = "https://api.pool.example/v1/api/app_domain_pool/"

    /** Signature line that must appear in the body; empty marker = disabled. */
    private val marker = BuildConfig.DOMAIN_MARKER

    private const val PREFS = "b2_lines"
    private const val KEY_POOL = "pool"
    private const val KEY_LAST = "last"

    /** Failover cooldown so a dead origin can't bounce us in a loop. */
    private const val FAILOVER_COOLDOWN_MS = 30_000L

    private const val STAGGER_MS = 300L
    private const val PROBE_TIMEOUT_MS = 5_000L

    @Volatile
    var active: String? = null
        private set

    /** Pool source of the current/last resolve: "api" | "cached" | "builtin" | "none". */
    private var poolSource = "none"

    /** Size of the candidate set for the current/last resolve(). */
    private var candidateCount = 0

    private var lastFailoverAt = 0L

    /** True when the last-used line is no longer among the candidates. */
    private var retired = false

    fun lastUsed(context: Context): String? =
        prefs(context).getString(KEY_LAST, null)

    /**
     * Full line decision for (re)entering the web app. Never touches the WebView.
     * sticky=true keeps an unchanged line; false = full re-race.
     */
    suspend fun open(context: Context, sticky: Boolean, page: String?): String? {
        // Reset per call, so a deadline hit before candidates() reports pool "none" with 0
        // candidates.
        val t0 = SystemClock.elapsedRealtime()
        poolSource = "none"
        candidateCount = 0
        // "" = resolve finished without a line, null = deadline hit
        val line = withTimeoutOrNull(RESOLVE_DEADLINE_MS) { resolve(context, sticky) ?: "" }
        if (line.isNullOrEmpty()) {
            val reason = if (line == null) "deadline" else "all_failed"
            val elapsed = SystemClock.elapsedRealtime() - t0
            lastFailure = Failure(reason, elapsed, poolSource, candidateCount)
            Log.w(TAG, "no line: $reason after ${elapsed}ms " +
                "(pool=$poolSource, candidates=$candidateCount)")
            return null
        }
        // Read before KEY_LAST is overwritten below, so SessionSync sees the line being left.
        val previous = lastUsed(context)
        SessionSync.activate(context, previous, line, retired)
        prefs(context).edit().putString(KEY_LAST, line).apply()
        // Set after persisting, so shouldFailover compares failures against the line just opened.
        active = line
        return rewrite(page, line)
    }

    /**
     * True when a load failed on the current active origin (not an HTTP error),
     * the device is online, and the failover cooldown has elapsed.
     */
    fun shouldFailover(context: Context, error: PageError): Boolean {
        // HTTP errors mean the line answered, so they never trigger a switch.
        if (error.isHttp) return false
        val current = active ?: return false
        val url = error.url ?: return false
        // Failures on other origins, such as embedded third-party content, are ignored.
        if (origin(url) != origin(current)) return false
        // When offline every line would fail, so switching would only burn the cooldown.
        if (!isOnline(context)) return false
        val now = SystemClock.elapsedRealtime()
        // Zero means no failover yet. elapsedRealtime is unaffected by wall-clock changes; a
        // switch at 10_000 then a failure at 35_000 is 25s apart and is refused.
        if (lastFailoverAt != 0L && now - lastFailoverAt < FAILOVER_COOLDOWN_MS) {
            Log.w(TAG, "failed again within 30s, not switching")
            return false
        }
        // Stamped only when a switch is granted.
        lastFailoverAt = now
        Log.w(TAG, "main frame failed on $url, switching line")
        return true
    }

    /**
     * Single resolve pass: candidates -> sticky reuse -> parallel race -> builtin fallback.
     * Returns a non-empty line, or null when every line + builtin failed.
     * No global timeout here: each leg is individually bounded (callers add the ceiling).
     */
    private suspend fun resolve(context: Context, sticky: Boolean): String? {
        val candidates = candidates(context)
        candidateCount = candidates.size
        Log.d(TAG, "candidates: $candidates")
        val last = lastUsed(context)
        // Decided against the full candidate list before the sticky line can be filtered out.
        retired = last != null && candidates.none { origin(it) == origin(last) }

        var pool = candidates
        if (sticky && last != null) {
            val reused = candidates.firstOrNull { origin(it) == origin(last) }
            if (reused != null) {
                if (probe(context, reused)) {
                    Log.d(TAG, "keep $reused")
                    return reused
                }
                // Failed: drop it and race the rest.
                pool = candidates.filter { origin(it) != origin(reused) }
            }
        }

        var winner = race(context, pool)
        // Everything from the pool failed -> try the built-in lines not raced yet.
        val fallback = builtin.filter { b -> candidates.none { origin(it) == origin(b) } }
        if (winner == null && fallback.isNotEmpty()) {
            Log.w(TAG, "no line passed, falling back to built-in: $fallback")
            winner = race(context, fallback)
        }
        Log.d(TAG, "picked " + (winner ?: "none"))
        return winner
    }

    /** Pool API -> cached pool -> built-in. A remote `enabled=false` returns the
     *  built-in domains (hard disable of the pool, even if a stale cache exists). */
    private suspend fun candidates(context: Context): List<String> {
        if (poolApi.isEmpty()) return builtin.also { poolSource = "builtin" }
        // The outer 3s bound caps the whole fetch, which could otherwise take a 3s connect plus a
        // 3s read.
        val fetched = io(POOL_TIMEOUT_MS.toLong()) { fetchPool() }
        if (fetched == null) Log.w(TAG, "pool API: no response in ${POOL_TIMEOUT_MS}ms")
        fetched?.let { json ->
            parsePool(json)?.let {
                // Cached only once it parses, so a bad response can't replace a good cached pool.
                prefs(context).edit().putString(KEY_POOL, json).apply()
                poolSource = "api"
                return it
            }
        }
        prefs(context).getString(KEY_POOL, null)
            ?.let { parsePool(it) }?.let {
                Log.w(TAG, "pool API failed, using cached pool")
                poolSource = "cached"
                return it
            }
        Log.w(TAG, "pool API failed, using built-in domains")
        poolSource = "builtin"
        return builtin
    }

    /** Null when the blob is not a valid pool JSON (so it can't override better data). */
    private fun parsePool(json: String): List<String>? = try {
        val o = JSONObject(json)
        // A missing or non-boolean `enabled` throws and yields null; `enabled=false` still counts
        // as an "api" pool.
        if (!o.getBoolean("enabled")) builtin
        else {
            val arr = o.getJSONArray("domains")
            val domains = (0 until arr.length()).map { arr.getString(it) }
                .filter { it.trim().startsWith("https://", true) }
            // Keeps JSON order, so the first 10 distinct origins are the priority list; if none
            // survive, the built-in lines are used.
            dedupe(domains).take(MAX_POOL_SIZE).ifEmpty { builtin }
        }
    } catch (e: Exception) {
        Log.w(TAG, "bad pool response: ${e.message}")
        null
    }

    private fun fetchPool(): String? = try {
        val conn = (URL(poolApi).openConnection() as HttpURLConnection).apply {
            connectTimeout = POOL_TIMEOUT_MS; readTimeout = POOL_TIMEOUT_MS
            useCaches = false; setRequestProperty("Accept", "application/json")
        }
        // A non-2xx status yields null, so the cached pool is tried next.
        try { if (conn.responseCode in 200..299) conn.inputStream.use { it.readUpTo() } else null } finally { conn.disconnect() }
    } catch (e: Exception) {
        Log.w(TAG, "pool API error: ${e.message}")
        null
    }

    /**
     * First line to pass probe() wins. Leg i starts after i * STAGGER_MS so the
     * highest-priority lines are measured (and therefore preferred) first.
     * Remaining legs are cancelled once a winner is found.
     */
    private suspend fun race(context: Context, lines: List<String>): String? = coroutineScope {
        val winner = CompletableDeferred<String?>()
        val jobs = lines.mapIndexed { i, line ->
            launch { delay(i * STAGGER_MS); if (probe(context, line)) winner.complete(line) }
        }
        // Completes with null only when no leg won first, since a CompletableDeferred keeps its
        // first value. An empty list completes null at once.
        launch { jobs.joinAll(); winner.complete(null) }
        val result = winner.await()
        // Cancels the losing legs and the joiner; without this coroutineScope would wait for every
        // remaining probe before returning.
        coroutineContext.cancelChildren()
        result
    }

    /**
     * One blocking-I/O call on the IO scope, bounded by timeoutMs (null on timeout).
     * The task is cancelled afterwards, interrupting a still-blocked call.
     */
    private suspend fun <T> io(timeoutMs: Long, block: () -> T): T? {
        val task = ioScope.async { runInterruptible { block() } }
        // Cancelling in finally interrupts a call still blocked in runInterruptible, so a
        // timed-out probe or fetch does not keep its thread.
        return try { withTimeoutOrNull(timeoutMs) { task.await() } } finally { task.cancel() }
    }

    /** Accept iff: no bad redirect (4 hops, same host only), HTTP 2xx, and (when set) body has marker. */
    private suspend fun probe(context: Context, line: String): Boolean {
        // Connect and read timeouts apply per hop, but this wraps the whole redirect chain in a
        // single 5s bound.
        val result = io(PROBE_TIMEOUT_MS) { probeBlocking(context, line) }
        if (result == null) Log.w(TAG, "${host(line)}: timeout")
        return result ?: false
    }

    private fun probeBlocking(context: Context, line: String): Boolean {
        var url = URL(line)
        // One request plus up to three redirects; a fourth 3xx ends the loop and falls through to
        // the false below.
        repeat(4) { // up to 3 redirects, checked hop by hop
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = PROBE_TIMEOUT_MS.toInt(); readTimeout = PROBE_TIMEOUT_MS.toInt()
                // Redirects are followed by hand so each hop's host is checked before it is
                // requested.
                instanceFollowRedirects = false; useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                if (this is HttpsURLConnection) ExtraTrust.socketFactory(context)?.let { sslSocketFactory = it }
            }
            try {
                when (val code = conn.responseCode) {
                    in 300..399 -> { // same host only, another hop to check
                        // A relative Location resolves against the current hop's URL; a missing
                        // Location rejects the line.
                        val next = URL(url, conn.getHeaderField("Location") ?: return false)
                        if (!next.host.equals(url.host, ignoreCase = true)) {
                            Log.w(TAG, "${url.host}: redirected to ${next.host}")
                            return false
                        }
                        url = next
                    }
                    in 200..299 -> {
                        if (marker.isEmpty()) return true
                        val body = conn.inputStream.use { it.readUpTo() }
                        if (body.contains(marker)) return true
                        Log.w(TAG, "${url.host}: marker not found")
                        return false
                    }
                    else -> { Log.w(TAG, "${url.host}: HTTP $code"); return false }
                }
            } catch (e: Exception) {
                Log.w(TAG, "${url.host}: ${e.javaClass.simpleName} ${e.message}")
                return false
            } finally {
                conn.disconnect()
            }
        }
        return false // too many redirects
    }

    /** "https://host[:port]" -- the unit line identity is based on:
     *  path changes on the same origin are NOT line changes. */
    fun origin(url: String): String {
        val u = Uri.parse(url.trim())
        // Port is kept only when written out, so a host with and without an explicit default port
        // gives two different origins.
        val port = if (u.port == -1) "" else ":${u.port}"
        // A missing scheme defaults to https and host and scheme are lowercased, so two URLs
        // differing only in letter case or path give the same origin.
        return "${(u.scheme ?: "https").lowercase(Locale.ROOT)}://${(u.host ?: "").lowercase(Locale.ROOT)}$port"
    }

    fun host(url: String): String? = Uri.parse(url).host

    /**
     * Mirror the source URL's path/query/fragment onto the new origin so the
     * user stays on the same in-app page. Root only when there is nothing
     * to keep (null, empty, or no host).
     */
    private fun rewrite(page: String?, line: String): String {
        if (page.isNullOrEmpty()) return line
        val src = Uri.parse(page)
        // A relative page has no origin to swap, so it maps to the line root.
        if (src.host == null) return line
        val dst = Uri.parse(line)
        // Only scheme and authority change; path, query and fragment are kept, so /a?b=1#c on the
        // old line becomes /a?b=1#c on the new one, including any new port.
        return src.buildUpon()
            .scheme(dst.scheme)
            .encodedAuthority(dst.encodedAuthority)
            .build()
            .toString()
    }

    private fun dedupe(urls: List<String>): List<String> {
        val seen = HashSet<String>()
        // Keeps the first entry for each origin and preserves order, because order is priority.
        return urls.map { it.trim() }.filter { it.isNotEmpty() && host(it) != null && seen.add(origin(it)) }
    }

    fun isOnline(context: Context): Boolean {
        // Without a ConnectivityManager the device is assumed online; no capabilities for the
        // active network counts as offline.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private const val MAX_BODY_BYTES = 512 * 1024

    /** Bounded read: the body may never grow memory past MAX_BODY_BYTES. */
    private fun InputStream.readUpTo(): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0
        while (total < MAX_BODY_BYTES) {
            val n = read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            total += n
        }
        return out.toString("UTF-8")
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Own scope for the blocking-I/O legs, never the main lifecycleScope. */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private const val POOL_TIMEOUT_MS = 3_000

    /** Max pool size honored from the line-pool API response (see parsePool). */
    private const val MAX_POOL_SIZE = 10
}
