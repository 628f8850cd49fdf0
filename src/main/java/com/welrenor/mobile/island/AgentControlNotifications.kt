package com.welrenor.mobile.island

import com.welrenor.mobile.PhoneApp
import com.welrenor.shared.ServerConfig

class AgentControlNotifications(private val app: PhoneApp) {
    fun start() {}

    companion object {
        fun fingerprint(config: ServerConfig): String = TODO()
    }
}
