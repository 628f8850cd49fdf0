/*
 * The page's part for the start and the tests: sends bridge messages as bridge.js does and reads
 * back the replies and events the app evaluated in the page.
 */
package com.welrenor.stubs

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.window.OnBackInvokedCallback
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

class Page(activity: Activity) {
    val view = views(activity.window.decorView, true).filterIsInstance<WebView>().firstOrNull() ?: error("no WebView on screen")
    val shadow: RecordingWebView get() = Shadow.extract(view)
    private var next = 0

    class Event(val name: String, val detail: Any?)

    /// Posts a message as window.POS.send would and waits for its reply ({id, ok, data|error}).
    fun send(action: String, payload: JSONObject = JSONObject()): JSONObject {
        val id = "p${++next}"
        post(JSONObject().put("id", id).put("action", action).put("payload", payload).toString())
        var reply: JSONObject? = null
        settle(30_000) { reply = replies().lastOrNull { it.optString("id") == id }; reply != null }
        return reply ?: error("no reply to $action")
    }

    fun post(raw: String) {
        val bridge = shadowOf(view).getJavascriptInterface("WelreNorNative")
        bridge.javaClass.getMethod("postMessage", String::class.java).also { it.isAccessible = true }.invoke(bridge, raw)
    }

    fun replies(): List<JSONObject> = shadow.scripts.filter { it.startsWith("window.POS && window.POS.receive(") }.map(::replyIn)

    fun events(): List<Event> = shadow.scripts.flatMap(::eventsIn)

    companion object {
        /// Stands in for the manifest's android:enableOnBackInvokedCallback="true" (see README).
        fun enableBackCallbacks(app: android.app.Application) = app.applicationInfo.setEnableOnBackInvokedCallback(true)

        /// The system's back: the topmost registered callback, else the Activity's own handling.
        fun pressBack(activity: Activity) {
            val proxy = activity.onBackInvokedDispatcher
            val d = proxy.javaClass.getDeclaredField("mActualDispatcher").apply { isAccessible = true }.get(proxy)
            val top = d?.javaClass?.getMethod("getTopCallback")?.invoke(d) as OnBackInvokedCallback?
            // ViewRootImpl's own callback replays a back key, which Robolectric's window drops.
            if (top == null || top.javaClass.name.startsWith("android.view.ViewRootImpl")) activity.onBackPressed() else top.onBackInvoked()
        }

        fun request(url: String, method: String = "GET") = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = url.endsWith("index.html")
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

        fun replyIn(script: String) = JSONObject(JSONTokener(script.substringAfter("JSON.parse(")).nextValue() as String)

        fun eventsIn(script: String) =
            Regex("new (Custom)?Event\\((['\"])(.+?)\\2(,\\{detail:(JSON\\.parse\\()?)?").findAll(script).map { m ->
                val detail = if (m.groupValues[4].isEmpty()) null else script.substring(m.range.last + 1).let { rest ->
                    val value = JSONTokener(rest).nextValue()
                    if (m.groupValues[5].isNotEmpty()) JSONTokener(value as String).nextValue() else value
                }
                Event(m.groupValues[3], detail)
            }.toList()

        /// Runs the main looper until the condition holds or the time is up.
        fun settle(timeoutMs: Long = 10_000, done: () -> Boolean = { false }): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return true
                if (System.currentTimeMillis() > end) return false
                Thread.sleep(20)
            }
        }

        fun views(v: View, hidden: Boolean = false): List<View> = if (!hidden && v.visibility != View.VISIBLE) emptyList()
            else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), hidden) } } ?: emptyList())
    }
}
