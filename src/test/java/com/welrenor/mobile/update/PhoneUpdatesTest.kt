package com.welrenor.mobile.update

import android.app.*
import android.content.Intent
import android.content.pm.PackageInstaller.*
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.welrenor.mobile.*
import com.welrenor.mobile.ui.*
import com.welrenor.stubs.Page
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PhoneUpdatesTest {
    private val stub = TestService.stub
    private val app = RuntimeEnvironment.getApplication() as PhoneApp
    private val updates = app.updates

    private fun available(code: Int) = updates.run {
        stub.releases.publish("0.3.$code", code, ByteArray(code))
        // Robolectric keeps this flag from one test to the next.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        check(true)
        Page.settle { !state.busy }
        state.release!!
    }
    private fun screen(intent: Intent? = null) = Robolectric.buildActivity(AppUpdateActivity::class.java, intent).setup().windowFocusChanged(true)
    private fun view(a: Activity, i: Int) = (shadowOf(a).contentView as ViewGroup).getChildAt(i)
    private fun tap(a: Activity, i: Int) { view(a, i).performClick(); Page.settle { !updates.state.busy } }
    private fun status(a: Activity) = (view(a, 0) as TextView).text.toString()
    private fun confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun check() {
        val a = screen().get()
        stub.releases.publish("0.3.16", 70, ByteArray(1))
        tap(a, 3)
        assertEquals("已是最新版本", status(a))
        stub.releases.publish("0.3.71", 71, ByteArray(1))
        tap(a, 3)
        System.setProperty("welrenor.server", "http://127.0.0.1:1")
        try { tap(a, 3) } finally { System.setProperty("welrenor.server", stub.url) }
        assertEquals("发现新版本 0.3.71\n检查更新失败", status(a))
    }

    @Test fun notice() {
        TestService.pair(app, "updates@example.com")
        stub.releases.publish("0.3.16", 70, ByteArray(1))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        assertTrue(Page.settle { updates.state.phase == PhoneUpdates.Phase.CURRENT })
        stub.releases.publish("0.3.17", 71, ByteArray(1))
        updates.check(true)
        assertTrue(Page.settle { ShadowAlertDialog.getLatestAlertDialog() != null })
        confirmDialog()
        assertEquals(71, shadowOf(main).nextStartedActivity.getIntExtra("update_version_code", 0))
        assertNull(updates.claimNotice())
    }

    @Test fun openedFromNotice() {
        val release = available(72)
        val a = screen(AppUpdateActivity.intent(Robolectric.setupActivity(Activity::class.java), release)).get()
        Page.settle { !updates.state.busy }
        assertEquals("0.3.72 已下载，可以安装", status(a))
    }

    @Test fun download() {
        val release = available(73)
        val a = screen().get()
        stub.releases.publish("0.3.73", 73, ByteArray(10))
        assertFalse(updates.download(release.copy(code = 76)))
        view(a, 2).performClick()
        assertFalse(updates.download(release))
        Page.settle { !updates.state.busy }
        assertEquals("发现新版本 0.3.73\n安装包校验失败，已删除", status(a))
        assertFalse(File(app.cacheDir, "update.apk").exists())
    }

    @Test fun install() {
        available(74)
        val c = screen()
        tap(c.get(), 2)
        confirmDialog()
        assertNotNull(shadowOf(c.get()).nextStartedActivity)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        c.recreate().windowFocusChanged(true)
        assertTrue(Page.settle { updates.state.run { phase == PhoneUpdates.Phase.INSTALLING && !busy } })
        val confirm = Intent("confirm")
        // Robolectric's manifest carries no receivers, so the installer's status is handed over directly.
        PhoneUpdates.InstallStatusReceiver().onReceive(app, Intent().putExtra(EXTRA_STATUS, STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertTrue(Page.settle { shadowOf(c.get()).nextStartedActivity == confirm })
    }
}
