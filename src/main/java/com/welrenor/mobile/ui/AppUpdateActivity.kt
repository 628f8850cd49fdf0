/*
 * Shows the progress of an app update held by the shared updates object, and lets the user check
 * for, download and install a release. onResume registers a listener that re-renders whenever
 * updates notifies it, and onPause removes that listener. Besides drawing the views, render acts
 * on the state, but only while the screen is resumed and focused: it launches a pending
 * confirmation intent, and it installs once a requested download reaches READY. Two flags,
 * installAfterDownload and resumeInstall, are saved across recreation. When the launching intent
 * names the current release by its code and hash, the update starts on first creation.
 */
package com.welrenor.mobile.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.R
import com.welrenor.mobile.core.PhoneRelease
import com.welrenor.mobile.update.PhoneUpdates

internal class AppUpdateActivity : Activity() {
    private val app by lazy { PhoneApp.of(this) }
    private val updates by lazy { app.updates }
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var updateButton: Button
    private lateinit var checkButton: Button
    /**
     * Set when the user asks to update before the file is ready. render uses it once the phase is
     * READY, and any error clears it.
     */
    private var installAfterDownload = false
    /**
     * True while the user is in the unknown-sources settings. On return, onResume turns it into
     * installAfterDownload only if the permission was granted.
     */
    private var resumeInstall = false
    /**
     * Kept in one field so that observe and removeObserver receive the same function instance.
     */
    private val listener: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.DashboardTheme)
        super.onCreate(savedInstanceState)
        installAfterDownload = savedInstanceState?.getBoolean("install_after_download") == true
        resumeInstall = savedInstanceState?.getBoolean("resume_install") == true
        status = TextView(this)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        updateButton = Button(this).apply { setOnClickListener { onUpdateClicked() } }
        checkButton = Button(this).apply { text = "检查更新"; setOnClickListener { onCheckClicked() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(status, progress, updateButton, checkButton).forEach { addView(it) }
        })
        // Only the release the notice named starts at once; a recreated screen already acted on it.
        val release = updates.state.release
        if (savedInstanceState == null && release != null && intent.getIntExtra(EXTRA_CODE, -1) == release.code &&
            intent.getStringExtra(EXTRA_HASH) == release.sha256) onUpdateClicked()
    }

    private fun onUpdateClicked() {
        val state = updates.state
        val release = state.release ?: return
        // READY means the file is already downloaded. Any other phase starts a download, which
        // installs itself once it completes.
        if (state.phase == PhoneUpdates.Phase.READY) requestInstall(release) else requestDownload(release)
    }

    private fun onCheckClicked() {
        updates.check(true)
    }

    override fun onResume() {
        super.onResume()
        // Views are only present once the layout has been built
        if (!this::status.isInitialized) return
        resumed = true
        updates.observe(listener)
        if (resumeInstall) {
            resumeInstall = false
            // If the user comes back without granting the permission, the flag is dropped and the
            // screen waits for another tap.
            if (packageManager.canRequestPackageInstalls()) installAfterDownload = true
        }
        render()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // render only acts on confirmations and pending installs while the window has focus.
        // Regaining focus, for example after a dialog closes, re-runs it.
        if (hasFocus && resumed) render()
    }

    override fun onPause() {
        // resumed stays false if onResume returned early, so this avoids removing an observer that
        // was never added.
        if (resumed) updates.removeObserver(listener)
        resumed = false
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("install_after_download", installAfterDownload)
        outState.putBoolean("resume_install", resumeInstall)
        super.onSaveInstanceState(outState)
    }

    private fun requestDownload(release: PhoneRelease) {
        installAfterDownload = true
        // Set before the call so that a render triggered meanwhile already sees it. It is cleared
        // if download returns false.
        if (!updates.download(release)) installAfterDownload = false
    }

    private fun requestInstall(release: PhoneRelease) {
        if (packageManager.canRequestPackageInstalls()) {
            updates.install(release)
            return
        }
        // Without the permission, the dialog points to settings, and installation continues
        // through onResume.
        AlertDialog.Builder(this)
            .setTitle("允许安装更新")
            .setMessage("在 Android 设置中允许 Personal OS 安装应用，再返回确认更新。")
            .setNegativeButton("稍后", null)
            .setPositiveButton("去设置") { _, _ ->
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.fromParts("package", packageName, null))
                // Set before leaving, so the flag is saved if the activity is destroyed while in
                // settings.
                resumeInstall = true
                runCatching { startActivity(intent) }
                    .onFailure {
                        resumeInstall = false
                        status.text = "无法打开安装权限设置"
                    }
            }
            .show()
    }

    private fun render() {
        val state = updates.state
        val release = state.release
        status.text = when (state.phase) {
            PhoneUpdates.Phase.IDLE -> "检查 App 版本"
            PhoneUpdates.Phase.CHECKING -> "正在检查更新"
            PhoneUpdates.Phase.CURRENT -> "已是最新版本"
            PhoneUpdates.Phase.AVAILABLE -> "发现新版本 ${release?.version.orEmpty()}"
            PhoneUpdates.Phase.DOWNLOADING -> "正在下载更新 ${state.progress}%"
            PhoneUpdates.Phase.READY -> "${release?.version.orEmpty()} 已下载，可以安装"
            PhoneUpdates.Phase.INSTALLING -> "请在 Android 安装页面确认更新"
        } + state.error?.let { "\n$it" }.orEmpty()
        progress.let { bar ->
            bar.visibility = if (state.phase == PhoneUpdates.Phase.DOWNLOADING) View.VISIBLE else View.GONE
            bar.progress = state.progress
        }
        updateButton.apply {
            visibility = if (state.phase == PhoneUpdates.Phase.AVAILABLE || state.phase == PhoneUpdates.Phase.READY) View.VISIBLE else View.GONE
            text = if (state.phase == PhoneUpdates.Phase.READY) "安装更新" else "更新"
        }
        checkButton.isEnabled = !state.busy
        // An error cancels a pending install, so a later READY does not install without a new tap.
        if (state.error != null) installAfterDownload = false
        if (resumed && hasWindowFocus()) {
            // A pending confirmation is handed out once. If its screen cannot start, the failure
            // is reported back.
            updates.takeConfirmation()?.let { intent ->
                runCatching { startActivity(intent) }.onFailure { updates.confirmationFailed() }
            }
            if (installAfterDownload && state.phase == PhoneUpdates.Phase.READY && release != null) {
                // Cleared before the request so that repeated renders do not show the permission
                // dialog again.
                installAfterDownload = false
                requestInstall(release)
            }
        }
    }

    /**
     * Whether the listener is currently registered. It also gates the actions in render.
     */
    private var resumed = false

    internal companion object {
        private const val EXTRA_CODE = "update_version_code"
        private const val EXTRA_HASH = "update_hash"
        /**
         * With a release, the intent carries its code and hash so that onCreate can start that
         * update at once.
         */
        internal fun intent(activity: Activity, release: PhoneRelease? = null): Intent =
            Intent(activity, AppUpdateActivity::class.java).also { intent ->
                release?.let {
                    intent.putExtra(EXTRA_CODE, it.code)
                    intent.putExtra(EXTRA_HASH, it.sha256)
                }
            }
    }
}
