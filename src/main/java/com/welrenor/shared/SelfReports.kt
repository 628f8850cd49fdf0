package com.welrenor.shared

import org.json.JSONArray
import org.json.JSONObject

fun flushSelfReports(http: Http, outbox: Outbox, config: ServerConfig) = flushOutbox(http, outbox, config, QueueChannel.SELF_REPORT)

/// A batch leaves the outbox only once the service accepted it.
fun flushOutbox(http: Http, outbox: Outbox, config: ServerConfig, channel: QueueChannel) {
    while (true) {
        val batch = outbox.take(channel, 100).ifEmpty { return }
        val body = JSONObject().put("items", JSONArray(batch.map { JSONObject(it.payload) }))
        http.json("POST", "${config.baseUrl}/api/uploads/${channel.name.lowercase()}", body, config.token)
        outbox.delete(batch.map { it.id })
    }
}
