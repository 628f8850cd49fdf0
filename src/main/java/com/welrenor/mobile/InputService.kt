package com.welrenor.mobile

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.welrenor.shared.QueueChannel
import org.json.JSONObject

class InputService : AccessibilityService() {
    private var front: String? = null

    public override fun onServiceConnected() { instance = this }

    override fun onUnbind(intent: Intent?) = super.onUnbind(intent).also { instance = null }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val app = PhoneApp.of(this)
        val pkg = event.packageName?.toString() ?: return
        // Windows changing inside the app already in front are not app switches.
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || pkg == front || !app.configStore.canCollect()) return
        front = pkg
        val at = app.clock.wallMs()
        app.outbox.enqueue(QueueChannel.APP_SWITCH, JSONObject().put("package", pkg).put("at_ms", at).toString(), at)
    }

    override fun onInterrupt() = Unit

    companion object {
        @Volatile var instance: InputService? = null
    }
}
