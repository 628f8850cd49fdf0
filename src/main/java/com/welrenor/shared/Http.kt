package com.welrenor.shared

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/// JSON over HttpURLConnection. When the system property `welrenor.server` is set, every request
/// goes to that scheme and host instead of the URL's own, keeping path and query.
class Http {

    /// A non-2xx answer; the message is the server's own when it sent one.
    class Failure(val code: Int, message: String) : IllegalStateException(message)

    fun connect(method: String, url: String, bearer: String? = null): HttpURLConnection {
        val target = System.getProperty("welrenor.server")?.let { server ->
            val u = URL(url)
            server.trimEnd('/') + u.path + (u.query?.let { "?$it" } ?: "")
        } ?: url
        return (URL(target).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20_000
            readTimeout = 20_000
            bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
    }

    /// Sends the body and checks the status; the caller reads the answer.
    fun send(conn: HttpURLConnection, body: ByteArray? = null, type: String = "application/json"): HttpURLConnection {
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", type)
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }
        }
        val code = conn.responseCode
        if (code !in 200..299) {
            val text = conn.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
            val message = runCatching { JSONObject(text).getString("error") }.getOrNull()
            conn.disconnect()
            throw Failure(code, message ?: "服务返回 $code")
        }
        return conn
    }

    fun read(conn: HttpURLConnection): JSONObject =
        conn.inputStream.use { JSONObject(it.readBytes().decodeToString().ifEmpty { "{}" }) }

    fun json(method: String, url: String, body: JSONObject? = null, bearer: String? = null): JSONObject =
        read(send(connect(method, url, bearer), body?.toString()?.toByteArray()))
}
