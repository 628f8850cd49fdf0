/*
 * Part of the service stand-in: uploads (self-reports and app switches), the dashboard computed
 * from them, and state learning.
 */
package com.welrenor.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class UploadRoutes(private val stub: ServiceStub) {
    class Upload(val user: Long, val channel: String, val item: JSONObject)
    val uploads = CopyOnWriteArrayList<Upload>()
    private val feedback = CopyOnWriteArrayList<Long>()

    init {
        stub.route("POST", "/api/uploads/(self_report|app_switch)") { c ->
            val items = c.json().getJSONArray("items")
            val user = c.device().user.id
            for (i in 0 until items.length()) uploads += Upload(user, c.groups[0], items.getJSONObject(i))
        }
        stub.route("GET", "/api/dashboard") { c ->
            val user = c.device().user.id
            // A request that names no day means the service's today.
            val end = c.query["date"].let { if (it.isNullOrEmpty()) LocalDate.now() else LocalDate.parse(it) }
            val byDay = uploads.filter { it.user == user }
                .groupBy { Instant.ofEpochMilli(it.item.getLong("at_ms")).atZone(ZoneId.systemDefault()).toLocalDate() }
            JSONObject().put("days", JSONArray((c.query["days"]!!.toLong() - 1 downTo 0).map { back ->
                val day = end.minusDays(back)
                val (reports, switches) = byDay[day].orEmpty().partition { it.channel == "self_report" }
                val averages = reports.flatMap { r -> r.item.getJSONObject("answers").let { a -> a.keys().asSequence().map { it to a.getDouble(it) }.toList() } }
                    .groupBy({ it.first }, { it.second }).mapValues { it.value.average() }
                JSONObject().put("date", "$day").put("self_reports", reports.size).put("averages", JSONObject(averages)).put("app_switches", switches.size)
            }))
        }
        stub.route("POST", "/api/learning/(bootstrap|withdraw|feedback)") { c ->
            val user = c.device().user.id
            val reports = { uploads.filter { it.user == user && it.channel == "self_report" } }
            when (c.groups[0]) {
                "feedback" -> feedback += user
                "withdraw" -> { uploads.removeAll(reports()); feedback.removeIf { it == user } }
            }
            JSONObject().put("self_reports", reports().size).put("feedback", feedback.count { it == user })
        }
    }
}
