package com.welrenor.mobile.dashboard

import com.welrenor.mobile.PhoneApp
import org.json.JSONObject

class DashboardRepository(private val app: PhoneApp) {
    fun load(date: String, days: Int): JSONObject = TODO()
    fun cached(date: String, days: Int): JSONObject? = TODO()
    fun cancel() {}
}
