package com.welrenor.shared

import org.json.JSONArray
import org.json.JSONObject

fun flushSelfReports(http: Http, outbox: Outbox, config: ServerConfig) = flushOutbox(http, outbox, config, QueueChannel.SELF_REPORT)

/// Returns how many items went up. A batch leaves the outbox only once the service accepted it.
fun flushOutbox(http: Http, outbox: Outbox, config: ServerConfig, channel: QueueChannel): Int {
    var sent = 0
    while (true) {
        val batch = outbox.take(channel, 100).ifEmpty { return sent }
        val items = JSONArray(batch.map { JSONObject(it.payload) })
        http.json("POST", "${config.baseUrl}/api/uploads/${channel.name.lowercase()}", JSONObject().put("items", items), config.token)
        outbox.delete(batch.map { it.id })
        sent += batch.size
    }
}
