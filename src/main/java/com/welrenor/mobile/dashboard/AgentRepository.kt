package com.welrenor.mobile.dashboard

import android.content.Context
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.ui.AccountProfileClient
import java.io.File
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

class AgentRepository(
    private val app: PhoneApp,
    private val attachmentFile: (id: String, originalQuality: Boolean, ticket: Long) -> File,
    private val publishAgent: (event: String, data: JSONObject, ticket: Long) -> Unit,
) {
    private var identity: String? = null
    private var generation = 0L
    @Volatile private var events: Any? = null

    @Synchronized fun identityGeneration(): Long {
        val now = app.configStore.partition()
        if (now != identity) { identity = now; generation++ }
        return generation
    }

    fun isIdentityCurrent(ticket: Long) = identityGeneration() == ticket

    fun isWrite(action: String) = action.removeSuffix(".cache") !in READS && action != "agent.subscribe"

    fun dispatch(action: String, payload: JSONObject, ticket: Long): Any {
        // Caches and drafts are kept per partition, so another account on this phone never sees them.
        val store = app.getSharedPreferences("agent_" + app.configStore.partition(), Context.MODE_PRIVATE)
        val id = payload.optString("conversation_id")
        val key = (if (action.startsWith("agent.draft.")) "draft" else action.removeSuffix(".cache")) + "/" + id
        when (action) {
            "agent.draft.save" -> store.edit().putString(key, "$payload").apply()
            "agent.draft.clear" -> store.edit().remove(key).apply()
            "agent.subscribe" -> subscribe(payload.optLong("since"), ticket)
            "agent.unsubscribe" -> pause()
            in READS -> return call(path(action) + "?conversation_id=" + enc(id))
                .also { store.edit().putString(key, "$it").apply() }
            else -> {
                if (action.endsWith(".cache") || action == "agent.draft.load") return store.getString(key, null)?.let(::JSONObject) ?: JSONObject.NULL
                payload.optJSONArray("attachments")?.let { list ->
                    for (i in 0 until list.length()) list.optJSONObject(i)?.takeIf { it.has("local_id") }?.let { a ->
                        list.put(i, uploadAttachment(a, attachmentFile(a.getString("local_id"), a.optBoolean("original", true), ticket), ticket))
                    }
                }
                return call(path(action), payload)
            }
        }
        return JSONObject().put("ok", true)
    }

    fun uploadAttachment(payload: JSONObject, file: File, ticket: Long): JSONObject {
        // A reduced copy of an image is always JPEG.
        val type = if (file.name.endsWith(".jpg")) "image/jpeg" else payload.optString("type", "application/octet-stream")
        val path = "attachments?name=${enc(payload.optString("name", file.name))}&type=${enc(type)}"
        return app.http.read(app.http.send(connect("POST", path), file.readBytes(), type))
    }

    // The poller notices within a second; it is not interrupted, so a sleep never throws.
    fun pause() { events = null }

    fun close() = pause()

    private fun subscribe(from: Long, ticket: Long) {
        var since = from
        val me = Any().also { events = it }
        thread {
            while (events === me && isIdentityCurrent(ticket)) {
                runCatching {
                    val got = call("events?since=$since")
                    val list = got.getJSONArray("events")
                    for (i in 0 until list.length()) if (events === me) publishAgent("welrenor:agent-event", list.getJSONObject(i), ticket)
                    since = got.getLong("next")
                }
                Thread.sleep(1000)
            }
        }
    }

    private fun path(action: String) = action.removePrefix("agent.").replace('.', '/')
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun connect(method: String, path: String) = app.http.connect(
        method, "${app.configStore.baseUrl()}/api/agent/$path", AccountProfileClient(app.configStore, app.http).accessToken(),
    )

    private fun call(path: String, body: JSONObject? = null) =
        app.http.read(app.http.send(connect(if (body == null) "GET" else "POST", path), body?.toString()?.toByteArray()))
}

private val READS = setOf("agent.bootstrap", "agent.conversation", "agent.tasks", "agent.commands")
