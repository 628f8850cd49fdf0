package com.welrenor.shared

object ProtocolJson {
    fun selfReport(answer: SelfReportAnswer): String = TODO()
}
