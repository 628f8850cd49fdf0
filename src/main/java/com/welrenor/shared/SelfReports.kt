package com.welrenor.shared

fun flushSelfReports(http: Http, outbox: Outbox, config: ServerConfig): Int = TODO()
