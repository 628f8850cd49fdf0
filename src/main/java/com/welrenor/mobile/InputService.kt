package com.welrenor.mobile

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

class InputService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent) = Unit
    override fun onInterrupt() = Unit

    companion object {
        @Volatile var instance: InputService? = null
    }
}
