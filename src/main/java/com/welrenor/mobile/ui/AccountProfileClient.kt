package com.welrenor.mobile.ui

import com.welrenor.mobile.platform.ConfigStore
import com.welrenor.shared.Http
import org.json.JSONObject

class AccountProfileClient(private val configStore: ConfigStore, private val http: Http) {
    /// The account's access token, refreshed once it has expired. Held under the store's lock so
    /// that two callers never spend the same refresh token.
    fun accessToken(): String = synchronized(configStore) {
        configStore.accessToken()?.let { return it }
        val refresh = checkNotNull(configStore.refreshToken()) { "请先登录账号" }
        configStore.updateSession(
            http.json("POST", "${configStore.baseUrl()}/api/session/refresh", JSONObject().put("refresh_token", refresh)),
        )
        checkNotNull(configStore.accessToken()) { "登录已过期，请重新登录" }
    }

    fun summary(): JSONObject =
        http.json("GET", "${configStore.baseUrl()}/api/account/summary", null, accessToken())
}
