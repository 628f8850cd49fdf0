package com.welrenor.mobile.ui

import android.app.Activity
import com.welrenor.mobile.dashboard.AgentRepository
import org.json.JSONObject

class AgentGoogleAuthorization(
    private val activity: Activity,
    private val agent: AgentRepository,
    private val isActive: () -> Boolean,
    private val publish: (JSONObject, Long) -> Unit,
) {
    fun open(flow: JSONObject, payload: JSONObject, ticket: Long): JSONObject = TODO()
    fun close() {}
}
