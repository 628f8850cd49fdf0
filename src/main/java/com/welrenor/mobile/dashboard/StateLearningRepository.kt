package com.welrenor.mobile.dashboard

import com.welrenor.mobile.PhoneApp
import org.json.JSONObject

class StateLearningRepository(private val app: PhoneApp) {
    fun dispatch(action: String, payload: JSONObject): JSONObject {
        val config = checkNotNull(app.configStore.load()) { "请先登录账号并连接本机" }
        return app.http.json("POST", "${config.baseUrl}/api/learning/${action.removePrefix("learning.")}", payload, config.token)
    }
}
