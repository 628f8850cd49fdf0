package com.welrenor.shared

import org.json.JSONObject

object ProtocolJson {
    fun selfReport(answer: SelfReportAnswer): String = JSONObject()
        .put("at_ms", answer.answeredAtMs)
        .put("prompted_at_ms", answer.promptedAtMs)
        .put("prompt_id", answer.promptId)
        .put("answers", JSONObject(answer.answers.mapKeys { it.key.key }))
        .toString()
}
