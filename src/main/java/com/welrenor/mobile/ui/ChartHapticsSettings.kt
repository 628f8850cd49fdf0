package com.welrenor.mobile.ui

import android.content.Context
import org.json.JSONObject

/// 图表触感设置：开关、强度（light / normal / strong）与刻度间隔，存于本机偏好。
class ChartHapticsSettings(context: Context) {
    class Preference(val enabled: Boolean, val intervalMs: Long, val strength: String) {
        fun toJson(): JSONObject = JSONObject()
            .put("enabled", enabled)
            .put("intervalMs", intervalMs)
            .put("strength", strength)
    }

    private val prefs = context.applicationContext.getSharedPreferences("chart_haptics", Context.MODE_PRIVATE)

    fun load() = Preference(
        prefs.getBoolean("enabled", true),
        prefs.getLong("interval_ms", 40L),
        prefs.getString("strength", null) ?: "normal",
    )

    fun save(value: Preference) {
        require(value.intervalMs in 20L..500L) { "刻度间隔需在 20 到 500 毫秒之间" }
        check(prefs.edit().putBoolean("enabled", value.enabled).putLong("interval_ms", value.intervalMs)
            .putString("strength", value.strength).commit())
    }

    companion object {
        val STRENGTHS = listOf("light", "normal", "strong")
    }
}
