package com.welrenor.mobile

import android.app.Application
import android.content.Context
import com.welrenor.mobile.island.AgentControlNotifications
import com.welrenor.mobile.platform.ConfigStore
import com.welrenor.mobile.update.PhoneUpdates
import com.welrenor.shared.Clock
import com.welrenor.shared.Http
import com.welrenor.shared.Log
import com.welrenor.shared.Outbox

class PhoneApp : Application() {
    val log = Log()
    val http = Http()
    val clock = Clock()
    val configStore by lazy { ConfigStore(this, log) }
    val outbox by lazy { Outbox(this) }
    val updates by lazy { PhoneUpdates(this) }
    val agentControls by lazy { AgentControlNotifications(this) }

    companion object {
        fun of(context: Context): PhoneApp = context.applicationContext as PhoneApp
    }
}
