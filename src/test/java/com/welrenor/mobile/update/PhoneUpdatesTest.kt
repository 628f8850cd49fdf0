package com.welrenor.mobile.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.TestService
import com.welrenor.mobile.ui.AppUpdateActivity
import com.welrenor.mobile.ui.MainActivity
import com.welrenor.mobile.update.PhoneUpdates.Phase
import com.welrenor.stubs.Page
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PhoneUpdatesTest {
    private val stub = TestService.stub
    private val app = RuntimeEnvironment.getApplication() as PhoneApp
    private val updates = app.updates

    private fun available(code: Int) = stub.releases.publish("0.3.$code", code, ByteArray(300_000) { it.toByte() }).let {
        // Robolectric keeps this flag from one test to the next.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        updates.check(true)
        Page.settle { updates.state.phase == Phase.AVAILABLE }
        updates.state.release!!
    }
    private fun screen(notice: Boolean = false) = Robolectric.buildActivity(AppUpdateActivity::class.java,
        AppUpdateActivity.intent(Robolectric.buildActivity(Activity::class.java).get(), updates.state.release.takeIf { notice })).setup().windowFocusChanged(true)
    private fun views(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        .let { g -> List(g.childCount) { g.getChildAt(it) } }
    private fun tap(a: Activity, i: Int) { views(a)[i].performClick(); Page.settle { !updates.state.busy } }
    private fun confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun status(a: Activity) = (views(a)[0] as TextView).text.toString()

    @Test fun check() {
        var onMain = true
        updates.observe { onMain = onMain && Looper.getMainLooper().isCurrentThread }
        val a = screen().get()
        stub.releases.publish("0.3.16", 70, ByteArray(1))
        tap(a, 3)
        assertEquals("已是最新版本", status(a))
        stub.releases.publish("0.3.71", 71, ByteArray(1))
        tap(a, 3)
        assertEquals("发现新版本 0.3.71", status(a))
        System.setProperty("welrenor.server", "http://127.0.0.1:1")
        try { tap(a, 3) } finally { System.setProperty("welrenor.server", stub.url) }
        assertEquals("发现新版本 0.3.71\n检查更新失败", status(a))
        assertTrue(onMain)
    }

    @Test fun notice() {
        TestService.pair(app, "updates@example.com")
        stub.releases.publish("0.3.17", 71, ByteArray(1))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        assertTrue(Page.settle { ShadowAlertDialog.getLatestAlertDialog() != null })
        confirmDialog()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(AppUpdateActivity::class.java.name, opened.component?.className)
        assertEquals(71, opened.getIntExtra("update_version_code", 0))
    }

    @Test fun screenStartsTheNoticedUpdate() {
        available(72)
        screen(notice = true)
        assertTrue(Page.settle { updates.state.phase >= Phase.READY })
    }

    @Test fun download() {
        available(73)
        val a = screen().get()
        tap(a, 2)
        assertEquals("0.3.73 已下载，可以安装", status(a))
        assertEquals(300_000L, File(app.cacheDir, "update.apk").length())
    }

    @Test fun install() {
        available(74)
        val c = screen()
        tap(c.get(), 2)
        confirmDialog()
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(c.get()).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        c.recreate().windowFocusChanged(true)
        assertTrue(Page.settle { updates.state.run { phase == Phase.INSTALLING && !busy } })
        val confirm = Intent("confirm.install")
        // Robolectric's manifest carries no receivers, so the installer's status is handed over directly.
        PhoneUpdates.InstallStatusReceiver().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertTrue(Page.settle { shadowOf(c.get()).nextStartedActivity?.action == confirm.action })
    }

    @Test fun downloadRules() {
        val release = available(75)
        assertFalse(updates.download(release.copy(code = 76)))
        stub.releases.publish("0.3.75", 75, ByteArray(10))
        assertTrue(updates.download(release))
        assertFalse(updates.download(release))
        Page.settle { !updates.state.busy }
        assertEquals(Phase.AVAILABLE, updates.state.phase)
        assertEquals("安装包校验失败，已删除", updates.state.error)
        assertFalse(File(app.cacheDir, "update.apk").exists())
        assertEquals(release, updates.claimNotice())
        assertNull(updates.claimNotice())
    }
}
