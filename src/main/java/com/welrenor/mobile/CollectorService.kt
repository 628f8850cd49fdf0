package com.welrenor.mobile

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class CollectorService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context, action: String?) {
            Unit
        }
    }
}
