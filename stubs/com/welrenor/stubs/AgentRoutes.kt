/*
 * Part of the service stand-in: the assistant, per account. Its language model is not rebuilt: it
 * echoes each message, and a question ("…？") raises a control. GET /agent/consent stands in for
 * Google's consent page: it ends the flow.
 */
package com.welrenor.stubs

import com.welrenor.mobile.platform.ConfigStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class AgentRoutes(private val stub: ServiceStub) {
    class Account {
        val conversations = HashMap<String, JSONObject>()
        val controls = LinkedHashMap<String, JSONObject>()
        val tasks = JSONArray()
        val commands = JSONArray()
        val events = JSONArray()
        val settings = JSONObject()
    }
    private val accounts = ConcurrentHashMap<Long, Account>()
    private val flows = ConcurrentHashMap<String, Pair<Account, JSONObject>>()

    private fun on(method: String, path: String, handler: (ServiceStub.Call, Account) -> Any?) =
        stub.route(method, "/api/agent/$path") { c ->
            val a = accounts.getOrPut(c.session().device.user.id) { Account() }
            synchronized(a) { handler(c, a) }
        }

    init {
        on("GET", "bootstrap") { _, a -> JSONObject().put("settings", a.settings) }
        on("GET", "conversation") { c, a -> a.conversations[c.query["conversation_id"].orEmpty()] ?: JSONObject() }
        on("GET", "tasks") { _, a -> JSONObject().put("tasks", a.tasks) }
        on("GET", "commands") { _, a -> JSONObject().put("commands", a.commands) }
        on("GET", "controls") { _, a -> JSONObject().put("controls", JSONArray(a.controls.values)) }
        on("GET", "events") { c, a ->
            val since = c.query["since"]?.toIntOrNull() ?: 0
            JSONObject().put("events", JSONArray((since until a.events.length()).map { a.events[it] })).put("next", a.events.length())
        }
        on("POST", "attachments") { c, _ ->
            JSONObject().put("id", "${UUID.randomUUID()}").put("name", c.query["name"]).put("type", c.query["type"]).put("size", c.body.size)
        }
        on("POST", "send") { c, a ->
            val body = c.json()
            val text = body.optString("text")
            val files = body.optJSONArray("attachments") ?: JSONArray()
            val id = body.optString("conversation_id").ifEmpty { "${UUID.randomUUID()}" }
            val reply = JSONObject().put("role", "assistant")
                .put("text", "收到：$text" + (0 until files.length()).joinToString("") { "［附件 ${files.getJSONObject(it)["name"]}］" })
            if (text.endsWith("？")) {
                // Named by what was asked, so a steps file can answer it.
                val control = JSONObject().put("id", "${UUID.nameUUIDFromBytes("$id:$text".toByteArray())}")
                    .put("conversation_id", id).put("question", text)
                a.controls[control.getString("id")] = control
                reply.put("control", control)
            }
            a.conversations.getOrPut(id) { JSONObject().put("id", id).put("messages", JSONArray()) }.getJSONArray("messages")
                .put(JSONObject().put("role", "user").put("text", text)).put(reply)
            a.tasks.put("回复：$text")
            a.events.put(JSONObject().put("conversation_id", id).put("message", reply))
            JSONObject().put("conversation_id", id).put("attachments", files).put("reply", reply)
        }
        on("POST", "commands/execute") { c, a ->
            val command = c.json().optString("command")
            JSONObject().put("command", command).put("output", "已执行：$command").also { a.commands.put(it) }
        }
        on("POST", "control/answer") { c, a ->
            val body = c.json()
            a.controls.remove(body.optString("control_id"))?.put("answer", body.optString("answer")) ?: throw ServiceStub.Failure(409, "确认已失效")
        }
        on("POST", "connection/authorize") { _, a ->
            val id = "${UUID.randomUUID()}"
            JSONObject().put("id", id).put("status", "pending")
                .put("url", "${ConfigStore.DEFAULT_BASE_URL}/agent/consent?flow=$id").also { flows[id] = a to it }
        }
        on("POST", "connection/flow") { c, _ ->
            flows[c.json().optString("flow_id")]?.second ?: throw ServiceStub.Failure(404, "授权已失效")
        }
        // Any GET naming a live flow marks it connected at once, with no sign-in or choice, and
        // redirects straight into the app; Google's consent page asks the user to sign in and
        // grant access first.
        stub.route("GET", "/agent/consent") { c ->
            val (a, flow) = flows[c.query["flow"].orEmpty()] ?: throw ServiceStub.Failure(404, "授权已失效")
            synchronized(a) { flow.put("status", "connected").put("settings", a.settings.put("google", "connected")) }
            ServiceStub.Redirect("welrenor-trial://agent/connections")
        }
    }
}
