package com.welrenor.mobile

/// What the collector last saw, read by the dashboard's local.status.
object Status {
    @Volatile var serviceRunning = false
    @Volatile var connected = false
    @Volatile var configured = false
    @Volatile var authFailed = false
    @Volatile var recording = false
    @Volatile var pending = 0
    @Volatile var lastUploadWallMs: Long? = null
    @Volatile var pausedUntilMs: Long? = null
}
