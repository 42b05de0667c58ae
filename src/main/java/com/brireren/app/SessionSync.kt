package com.brireren.app

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.io.IOException
import java.util.WeakHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * File-private, so same-named TAG constants in other files do not clash.
 */
private const val TAG = "SessionSync"

/**
 * Carries the login session between the [Lines] origins.
 *
 *  - Cookies      are copied through [CookieManager] into the new origin, with the attributes
 *                  recorded from the page's own document.cookie writes.
 *  - localStorage is snapshotted live from inside the page and restored on the new origin,
 *                  before the page's scripts run where document-start scripts are supported.
 */
object SessionSync {
    private const val BRIDGE = "B2Session"
    private const val SNAPSHOT_FILE = "b2-localstorage.json"
    private const val COOKIE_PREFS = "b2_cookie_attrs"
    // Marker key set by the restore script; excluded from the snapshots.
    private const val RESTORED_KEY = "__b2_restored"

    // Origin of the line currently in use; set by activate().
    @Volatile
    internal var activeOrigin: String? = null

    // With DOCUMENT_START_SCRIPT, the hook and the restore run before the page's first script.
    // Otherwise they are evaluated from onPageStarted, and the page reloads once after the
    // restore script reports success.
    private val documentStart by lazy {
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    }
    private val restoreHandlers = WeakHashMap<WebView, Pair<String, ScriptHandler>>()
    private val fallbackRestores = WeakHashMap<WebView, String>()

    // Runs in the top frame only. Reports every document.cookie write, and a localStorage
    // snapshot debounced after changes, plus on hidden/pagehide/load.
    private const val HOOK_JS = """(function () {
  if (window.top !== window || window.__b2SessionHook) return;
  window.__b2SessionHook = true;
  var RESTORED = '__b2_restored';
  function post(m) {
    try { window.B2Session.postMessage(JSON.stringify(m)); } catch (e) {}
  }
  function snapshot() {
    try {
      var items = {};
      for (var i = 0; i < localStorage.length; i++) {
        var k = localStorage.key(i);
        if (k !== RESTORED) items[k] = localStorage.getItem(k);
      }
      post({ type: 'storage', origin: location.origin, items: items });
    } catch (e) {}
  }
  var timer = null;
  function schedule() { clearTimeout(timer); timer = setTimeout(snapshot, 500); }
  try {
    ['setItem', 'removeItem', 'clear'].forEach(function (name) {
      var orig = Storage.prototype[name];
      Storage.prototype[name] = function () {
        var r = orig.apply(this, arguments);
        try { if (this === window.localStorage) schedule(); } catch (e) {}
        return r;
      };
    });
  } catch (e) {}
  try {
    var desc = Object.getOwnPropertyDescriptor(Document.prototype, 'cookie');
    if (desc && desc.set) {
      Object.defineProperty(document, 'cookie', {
        configurable: true,
        get: function () { return desc.get.call(document); },
        set: function (v) {
          desc.set.call(document, v);
          post({ type: 'cookie', origin: location.origin, value: String(v) });
        }
      });
    }
  } catch (e) {}
  document.addEventListener('visibilitychange', function () {
    if (document.visibilityState === 'hidden') snapshot();
  });
  window.addEventListener('pagehide', snapshot);
  window.addEventListener('load', snapshot);
})();"""

    fun install(webView: WebView) {
        val app = webView.context.applicationContext
        val bridge = Bridge(app)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The sender's origin and frame come from WebView itself, not from the message.
            WebViewCompat.addWebMessageListener(webView, BRIDGE, setOf("*")) {
                    _, message, sourceOrigin, isMainFrame, _ ->
                val data = message.data
                if (isMainFrame && data != null) bridge.receive(data, sourceOrigin.toString())
            }
        } else {
            webView.addJavascriptInterface(bridge, BRIDGE)
        }
        if (documentStart) {
            WebViewCompat.addDocumentStartJavaScript(webView, HOOK_JS, setOf("*"))
        }
        prepare(webView)
    }

    /** Stages the saved snapshot for the domain currently being opened. Call pre-loadUrl. */
    fun prepare(webView: WebView) {
        val origin = activeOrigin ?: return
        val ctx = webView.context
        val snap = loadSnapshot(ctx) ?: return
        if (snap.getString("origin") == origin) return // captured on this very domain
        // Identifies the snapshot, so the same one is not staged twice.
        val id = "${snap.getString("origin")}@${snap.getLong("savedAt")}"
        val payload = JSONObject()
            .put("origin", origin).put("id", id).put("items", snap.getJSONObject("items"))
            .toString()
        val script = restoreJs(payload)
        Log.d(TAG, "localStorage ${snap.getString("origin")} -> $origin")
        if (documentStart) {
            if (restoreHandlers[webView]?.first == id) return
            restoreHandlers.remove(webView)?.second?.remove()
            restoreHandlers[webView] = id to
                WebViewCompat.addDocumentStartJavaScript(webView, script, setOf(origin))
        } else {
            fallbackRestores[webView] = script
        }
    }

    /** Fallback path without document-start scripts: call from WebViewClient.onPageStarted. */
    fun onPageStarted(webView: WebView) {
        if (documentStart) return
        webView.evaluateJavascript(HOOK_JS, null)
        val script = fallbackRestores[webView] ?: return
        webView.evaluateJavascript(script) { result ->
            if (result == "true") {
                fallbackRestores.remove(webView)
                webView.reload()
            }
        }
    }

    /**
     * Before cutting a WebView over to [to]: migrate the cookies across from [from] and, if
     * [clearFrom] is set, retire [from]'s session afterwards.
     */
    suspend fun activate(context: Context, from: String?, to: String, clearFrom: Boolean) {
        withContext(Dispatchers.Main) {
            val origin = Lines.origin(to)
            if (from != null && Lines.origin(from) != origin) {
                migrateCookies(context, from, to)
                if (clearFrom) clear(from)
            }
            activeOrigin = origin
        }
    }

    /** Copies every cookie of [from]'s origin into [to]'s, with the attributes recorded by
     *  [recordCookie]. */
    internal suspend fun migrateCookies(context: Context, from: String, to: String) {
        val cm = CookieManager.getInstance()
        val src = "${Lines.origin(from)}/"
        val dst = "${Lines.origin(to)}/"
        // Expire the destination's own cookies first, so it ends up with exactly the
        // source's cookies.
        for ((name, _) in pairs(cm.getCookie(dst)))
            setCookie(cm, dst, "$name=; Max-Age=0; Path=/")
        val cookies = pairs(cm.getCookie(src))
        for ((name, value) in cookies) {
            setCookie(cm, dst, "$name=$value${attributes(context, name)}")
        }
        cm.flush()
        Log.d(TAG, "cookies ${Lines.host(from)} -> ${Lines.host(to)}: ${cookies.map { it.first }}")
    }

    // Resumes once the cookie manager reports the write as done.
    private suspend fun setCookie(cm: CookieManager, url: String, cookie: String) {
        suspendCancellableCoroutine<Unit> { cont ->
            cm.setCookie(url, cookie) { cont.resume(Unit) }
        }
    }

    /** Expires every cookie of [from]'s origin and deletes its web storage. */
    internal suspend fun clear(from: String) {
        val cm = CookieManager.getInstance()
        val src = "${Lines.origin(from)}/"
        val names = pairs(cm.getCookie(src)).map { it.first }
        for (name in names) setCookie(cm, src, "$name=; Max-Age=0; Path=/")
        cm.flush()
        WebStorage.getInstance().deleteOrigin(Lines.origin(from))
        Log.d(TAG, "cleared retired line ${Lines.host(from)}: $names")
    }

    // Splits a Cookie header into name/value pairs.
    private fun pairs(header: String?): List<Pair<String, String>> =
        (header ?: "").split(';').mapNotNull { part ->
            val eq = part.indexOf('=')
            if (eq <= 0) null else part.substring(0, eq).trim() to part.substring(eq + 1).trim()
        }

    // Attributes last written for the cookie by page JS, minus Domain (host-scoped, not
    // transferable between lines); Path=/ if none was recorded or none is given.
    private fun attributes(context: Context, name: String): String {
        val stored = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE)
            .getString(name, null) ?: return "; Path=/"
        val attrs = stored.split(';').drop(1).map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("domain", ignoreCase = true) }
        return (if (attrs.any { it.startsWith("path", ignoreCase = true) }) attrs
                else attrs + "Path=/")
            .joinToString("") { "; $it" }
    }

    private fun recordCookie(context: Context, raw: String) {
        val name = raw.substringBefore('=').trim()
        if (name.isEmpty()) return
        context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE)
            .edit().putString(name, raw).apply()
    }

    private class Bridge(private val context: Context) {
        @JavascriptInterface
        fun postMessage(json: String) {
            receive(json, null)
        }

        // [sourceOrigin] is the sender's origin as reported by WebView, when available.
        fun receive(json: String, sourceOrigin: String?) {
            try {
                val msg = JSONObject(json)
                val origin = sourceOrigin ?: msg.optString("origin")
                // Only messages from the active origin are taken.
                if (origin != activeOrigin) return
                when (msg.optString("type")) {
                    "storage" -> saveSnapshot(
                        context, origin, msg.getJSONObject("items"),
                    )
                    "cookie" -> recordCookie(context, msg.optString("value"))
                }
            } catch (e: Exception) {
                Log.w(TAG, "bad message: ${e.message}")
            }
        }
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    private fun saveSnapshot(context: Context, origin: String, items: JSONObject) {
        val snap = JSONObject()
            .put("origin", origin)
            .put("savedAt", System.currentTimeMillis())
            .put("items", items)
        val file = File(context.filesDir, SNAPSHOT_FILE)
        // write-then-rename: a kill mid-write must not leave a truncated snapshot
        val tmp = File(context.filesDir, "$SNAPSHOT_FILE.tmp")
        tmp.writeText(snap.toString())
        tmp.renameTo(file)
    }

    @Synchronized
    private fun loadSnapshot(context: Context): JSONObject? = try {
        val file = File(context.filesDir, SNAPSHOT_FILE)
        if (file.exists()) JSONObject(file.readText()) else null
    } catch (e: Exception) {
        null
    }

    private fun restoreJs(payload: String) = """
        (function () {
          var P = $payload;
          if (location.origin !== P.origin) return false;
          try {
            if (localStorage.getItem('$RESTORED_KEY') === P.id) return false;
            localStorage.clear();
            Object.keys(P.items).forEach(function (k) { localStorage.setItem(k, P.items[k]); });
            localStorage.setItem('$RESTORED_KEY', P.id);
            return true;
          } catch (e) { return false; }
        })();
    """.trimIndent()
}
