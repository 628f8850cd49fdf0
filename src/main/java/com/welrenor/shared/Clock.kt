package com.welrenor.shared

class Clock {
    fun wallMs(): Long = System.currentTimeMillis()
}
