package com.welrenor.mobile.island

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.ui.AccountProfileClient
import com.welrenor.mobile.ui.MainActivity
import com.welrenor.shared.ServerConfig
import java.security.MessageDigest
import kotlin.concurrent.thread

class AgentControlNotifications(private val app: PhoneApp) {
    // Idempotent: each control's notification is tagged by its id, so a later check replaces it.
    fun start() {
        val config = app.configStore.load() ?: return
        thread {
            runCatching {
                val controls = app.http.json("GET", "${config.baseUrl}/api/agent/controls", null,
                    AccountProfileClient(app.configStore, app.http).accessToken()).getJSONArray("controls")
                val manager = app.getSystemService(NotificationManager::class.java)
                manager.createNotificationChannel(NotificationChannel("agent", "助手待确认", NotificationManager.IMPORTANCE_HIGH))
                for (i in 0 until controls.length()) {
                    val c = controls.getJSONObject(i)
                    val id = c.getString("id")
                    val open = Intent(app, MainActivity::class.java).putExtra("com.welrenor.mobile.AGENT_CONTROL", id)
                        .putExtra("com.welrenor.mobile.AGENT_CONVERSATION", c.getString("conversation_id"))
                        .putExtra("com.welrenor.mobile.AGENT_ACCOUNT", fingerprint(config))
                    manager.notify(id, 0, Notification.Builder(app, "agent").setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle("助手等待你的确认").setContentText(c.optString("question")).setAutoCancel(true).setOnlyAlertOnce(true)
                        .setContentIntent(PendingIntent.getActivity(app, id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE)).build())
                }
            }.onFailure { app.log.warn("agent controls check failed", it) }
        }
    }

    companion object {
        // Names the account without carrying its token.
        fun fingerprint(config: ServerConfig): String = MessageDigest.getInstance("SHA-256")
            .digest("${config.baseUrl}|${config.deviceId}".toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
    }
}
