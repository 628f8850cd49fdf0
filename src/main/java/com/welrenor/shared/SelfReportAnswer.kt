package com.welrenor.shared

data class SelfReportAnswer(
    val answeredAtMs: Long,
    val promptedAtMs: Long?,
    val promptId: String?,
    val answers: Map<Question, Int>,
)
