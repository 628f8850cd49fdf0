package com.welrenor.mobile.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller.*
import com.welrenor.mobile.BuildConfig
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.core.PhoneRelease
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.Executors

class PhoneUpdates(private val app: PhoneApp) {
    enum class Phase { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, READY, INSTALLING }
    data class State(val phase: Phase = Phase.IDLE, val release: PhoneRelease? = null, val progress: Int = 0,
        val error: String? = null, val busy: Boolean = false)

    @Volatile var state = State()
        private set
    private val worker = Executors.newSingleThreadExecutor()
    // Touched on the main thread only.
    private val observers = mutableSetOf<() -> Unit>()
    private var noticed: PhoneRelease? = null
    private var confirmation: Intent? = null
    private val apk get() = File(app.cacheDir, "update.apk")

    @Synchronized private fun publish(next: State) {
        state = next
        app.mainExecutor.execute { observers.toList().forEach { it() } }
    }

    @Synchronized fun check(force: Boolean) {
        // A check on resume leaves a found release alone, so it never interrupts an update in progress.
        if (state.busy || !force && state.release != null) return
        val before = state.copy(error = null)
        publish(before.copy(phase = Phase.CHECKING, busy = true))
        worker.execute {
            publish(runCatching {
                val j = app.http.json("GET", "${app.configStore.baseUrl()}/api/app/release")
                val r = PhoneRelease(j.getString("version"), j.getInt("code"), j.getString("sha256"), j.getString("url"))
                when {
                    r.code <= BuildConfig.VERSION_CODE -> State(Phase.CURRENT)
                    // The same release keeps its phase, so a finished download is not thrown away.
                    r == before.release -> before
                    else -> State(Phase.AVAILABLE, r)
                }
            // Http.Failure and check() carry Chinese messages for the screen; other errors do not.
            }.getOrElse { before.copy(error = (it as? IllegalStateException)?.message ?: "检查更新失败") })
        }
    }

    fun observe(listener: () -> Unit) { observers += listener }
    fun removeObserver(listener: () -> Unit) { observers -= listener }

    @Synchronized fun download(release: PhoneRelease): Boolean {
        if (state.busy || release != state.release) return false
        publish(state.copy(phase = Phase.DOWNLOADING, progress = 0, error = null, busy = true))
        worker.execute {
            publish(runCatching {
                val conn = app.http.send(app.http.connect("GET", release.url))
                val total = conn.contentLengthLong
                val input = DigestInputStream(conn.inputStream, MessageDigest.getInstance("SHA-256"))
                input.use { apk.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    var done = 0L
                    generateSequence { input.read(buf).takeIf { it >= 0 } }.forEach { n ->
                        out.write(buf, 0, n)
                        done += n
                        val pct = if (total > 0) (done * 100 / total).toInt() else 0
                        if (pct != state.progress) publish(state.copy(progress = pct))
                    }
                } }
                val sha = input.messageDigest.digest().joinToString("") { "%02x".format(it) }
                check(sha.equals(release.sha256, true)) { "安装包校验失败，已删除" }
                state.copy(phase = Phase.READY, progress = 100, busy = false)
            }.getOrElse {
                apk.delete()
                state.copy(phase = Phase.AVAILABLE, busy = false, error = (it as? IllegalStateException)?.message ?: "下载失败")
            })
        }
        return true
    }

    @Synchronized fun install(release: PhoneRelease) {
        if (state.busy || state.phase != Phase.READY || release != state.release) return
        publish(state.copy(phase = Phase.INSTALLING, error = null, busy = true))
        worker.execute {
            publish(runCatching {
                val installer = app.packageManager.packageInstaller
                val id = installer.createSession(SessionParams(SessionParams.MODE_FULL_INSTALL))
                installer.openSession(id).use { session ->
                    session.openWrite("update.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) } }
                    // Mutable so the installer can add its status and confirmation intent.
                    val status = Intent(app, InstallStatusReceiver::class.java)
                    session.commit(PendingIntent.getBroadcast(app, id, status, PendingIntent.FLAG_MUTABLE).intentSender)
                }
                state.copy(busy = false)
            }.getOrElse { state.copy(phase = Phase.READY, busy = false, error = "无法开始安装") })
        }
    }

    fun takeConfirmation(): Intent? = confirmation.also { confirmation = null }

    fun confirmationFailed() = publish(state.copy(phase = Phase.READY, error = "无法打开安装确认页面"))

    fun claimNotice(): PhoneRelease? = state.release?.takeIf { it != noticed }?.also { noticed = it }

    class InstallStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = PhoneApp.of(context).updates.run {
            // Success needs nothing here: the new version replaces this process.
            when (intent.getIntExtra(EXTRA_STATUS, STATUS_SUCCESS)) {
                STATUS_SUCCESS -> {}
                STATUS_PENDING_USER_ACTION -> {
                    confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    publish(state)
                }
                else -> publish(state.copy(phase = Phase.READY, error = intent.getStringExtra(EXTRA_STATUS_MESSAGE) ?: "安装未完成"))
            }
        }
    }
}
