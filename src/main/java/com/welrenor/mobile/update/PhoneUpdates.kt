package com.welrenor.mobile.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.core.PhoneRelease

class PhoneUpdates(private val app: PhoneApp) {
    enum class Phase { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, READY, INSTALLING }
    data class State(
        val phase: Phase = Phase.IDLE,
        val release: PhoneRelease? = null,
        val progress: Int = 0,
        val error: String? = null,
        val busy: Boolean = false,
    )

    @Volatile var state = State()
        private set

    fun check(force: Boolean) {}
    fun observe(listener: () -> Unit) {}
    fun removeObserver(listener: () -> Unit) {}
    fun download(release: PhoneRelease): Boolean = TODO()
    fun install(release: PhoneRelease) {}
    fun takeConfirmation(): Intent? = null
    fun confirmationFailed() {}
    fun claimNotice(): PhoneRelease? = null

    class InstallStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {}
    }
}
