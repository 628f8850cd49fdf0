package com.welrenor.shared

class Log(private val tag: String = "Welrenor") {
    fun warn(message: String, error: Throwable? = null) {
        android.util.Log.w(tag, message, error)
    }
}
