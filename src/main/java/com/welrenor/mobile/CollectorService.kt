package com.welrenor.mobile

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.welrenor.shared.Http
import com.welrenor.shared.QueueChannel
import com.welrenor.shared.flushOutbox
import java.util.concurrent.Executors

class CollectorService : Service() {
    // Uploads must stay off the main thread; one worker keeps them in start order.
    private val worker = Executors.newSingleThreadExecutor()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Status.serviceRunning = true
        worker.execute {
            val app = PhoneApp.of(this)
            val config = app.configStore.load()
            Status.configured = config != null
            Status.recording = app.configStore.canCollect()
            if (config != null) {
                val failed = runCatching { QueueChannel.entries.forEach { flushOutbox(app.http, app.outbox, config, it) } }.exceptionOrNull()
                Status.connected = failed == null
                Status.authFailed = (failed as? Http.Failure)?.code == 401
                if (failed == null) Status.lastUploadWallMs = app.clock.wallMs() else app.log.warn("upload failed", failed)
            }
            Status.pending = QueueChannel.entries.sumOf { app.outbox.count(it) }
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Status.serviceRunning = false
        worker.shutdown()
        super.onDestroy()
    }

    companion object {
        fun start(context: Context, action: String?) = context.startService(Intent(context, CollectorService::class.java).setAction(action))
    }
}
