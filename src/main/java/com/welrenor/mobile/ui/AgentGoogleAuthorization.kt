package com.welrenor.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.welrenor.mobile.dashboard.AgentRepository
import kotlin.concurrent.thread
import org.json.JSONObject

class AgentGoogleAuthorization(
    private val activity: Activity,
    private val agent: AgentRepository,
    private val isActive: () -> Boolean,
    private val publish: (JSONObject, Long) -> Unit,
) {
    @Volatile private var follower: Any? = null

    fun open(flow: JSONObject, payload: JSONObject, ticket: Long): JSONObject {
        if (flow.optString("status") != "pending") return flow
        activity.runOnUiThread { if (isActive()) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(flow.getString("url")))) }
        val me = Any().also { follower = it }
        thread {
            var state = flow
            // Consent happens in the browser; the settings wait until the page is in front again.
            while (follower === me && agent.isIdentityCurrent(ticket)) {
                Thread.sleep(1000)
                if (state.optString("status") == "pending") {
                    state = runCatching { agent.dispatch("agent.connection.flow", JSONObject().put("flow_id", flow["id"]), ticket) as JSONObject }
                        .getOrElse { return@thread }
                } else if (isActive()) return@thread publish(state.optJSONObject("settings") ?: state, ticket)
            }
        }
        return flow
    }

    fun close() { follower = null }
}
