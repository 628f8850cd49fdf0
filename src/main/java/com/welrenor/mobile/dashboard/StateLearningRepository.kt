package com.welrenor.mobile.dashboard

import com.welrenor.mobile.PhoneApp
import org.json.JSONObject

class StateLearningRepository(private val app: PhoneApp) {
    fun dispatch(action: String, payload: JSONObject): JSONObject = TODO()
}
