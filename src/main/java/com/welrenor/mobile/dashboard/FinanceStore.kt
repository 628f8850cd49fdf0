package com.welrenor.mobile.dashboard

import android.content.Context
import org.json.JSONObject

class FinanceStore(context: Context) {
    fun dispatch(action: String, payload: JSONObject): JSONObject = TODO()
    fun close() {}
}
