package com.welrenor.shared

data class ServerConfig(val baseUrl: String, val deviceId: Long, val token: String)
