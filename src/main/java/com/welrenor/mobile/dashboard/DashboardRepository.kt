package com.welrenor.mobile.dashboard

import android.content.Context
import com.welrenor.mobile.PhoneApp
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class DashboardRepository(private val app: PhoneApp) {
    private val kept = app.getSharedPreferences("dashboard_cache", Context.MODE_PRIVATE)
    @Volatile private var inFlight: HttpURLConnection? = null
    private val cancels = AtomicInteger()

    fun load(date: String, days: Int): JSONObject {
        val ticket = cancels.get()
        val config = checkNotNull(app.configStore.load()) { "请先登录账号并连接本机" }
        // Keyed before the request, so an account switched to meanwhile never gets this answer.
        val key = key(date, days)
        val conn = app.http.connect("GET", "${config.baseUrl}/api/dashboard?date=$date&days=$days", config.token).also { inFlight = it }
        val data = runCatching { app.http.read(app.http.send(conn)) }
        // Counted, as cancel() may come before inFlight is set. A cancelled load is neither shown nor logged.
        if (cancels.get() != ticket) throw CancellationException()
        return data.getOrThrow().also { kept.edit().putString(key, "$it").apply() }
    }

    fun cached(date: String, days: Int) = kept.getString(key(date, days), null)?.let(::JSONObject)

    fun cancel() {
        cancels.incrementAndGet()
        inFlight?.disconnect()
    }

    private fun key(date: String, days: Int) = "${app.configStore.partition()}/$date/$days"
}
