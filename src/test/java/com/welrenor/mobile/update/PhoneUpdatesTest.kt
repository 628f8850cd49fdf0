package com.welrenor.mobile.update

import android.app.*
import android.content.Intent
import android.content.pm.PackageInstaller.*
import com.welrenor.mobile.*
import com.welrenor.mobile.ui.AppUpdateActivity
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
    private val updates = app.updates

    private fun publish(code: Int, size: Int = 1) = stub.releases.publish("0.3.$code", code, ByteArray(size))
    private fun available(code: Int) = updates.run {
        publish(code, code)
        // Robolectric keeps this flag from one test to the next.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        check(true)
        Page.settle { !state.busy }
        state.release!!
    }
    private fun screen(intent: Intent? = null) = Robolectric.buildActivity(AppUpdateActivity::class.java, intent).setup().windowFocusChanged(true)
    private fun confirmDialog() {
        assertTrue(Page.settle { ShadowAlertDialog.getLatestAlertDialog() != null })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Page.settle(0)
    }

    @Test fun check() {
        with(screen().get()) {
            publish(70)
            tap("检查更新"); shows("已是最新版本")
            publish(71)
            tap("检查更新"); shows("发现新版本 0.3.71")
            System.setProperty("welrenor.server", "http://127.0.0.1:1")
            try { tap("检查更新"); shows("发现新版本 0.3.71\n检查更新失败") } finally { System.setProperty("welrenor.server", stub.url) }
        }
    }

    @Test fun notice() {
        pair("updates@u")
        publish(70)
        mainScreen().windowFocusChanged(true)
        assertTrue(Page.settle { updates.state.phase == PhoneUpdates.Phase.CURRENT })
        publish(71)
        updates.check(true)
        confirmDialog()
        assertEquals(71, shadowOf(app).nextStartedActivity.getIntExtra("update_version_code", 0))
        assertNull(updates.claimNotice())
    }

    @Test fun openedFromNotice() {
        screen(AppUpdateActivity.intent(Robolectric.setupActivity(Activity::class.java), available(72))).get().shows("0.3.72 已下载，可以安装")
    }

    @Test fun download() {
        val release = available(73)
        val a = screen().get()
        publish(73, 10)
        assertFalse(updates.download(release.copy(code = 76)))
        a.tap("更新")
        assertFalse(updates.download(release))
        a.shows("发现新版本 0.3.73\n安装包校验失败，已删除")
        assertFalse(File(app.cacheDir, "update.apk").exists())
    }

    @Test fun install() {
        available(74)
        val c = screen()
        c.get().tap("更新")
        confirmDialog()
        assertNotNull(shadowOf(app).nextStartedActivity)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        c.recreate().windowFocusChanged(true)
        assertTrue(Page.settle { updates.state.run { phase == PhoneUpdates.Phase.INSTALLING && !busy } })
        val confirm = Intent("confirm")
        // Robolectric's manifest carries no receivers, so the installer's status is handed over directly.
        PhoneUpdates.InstallStatusReceiver().onReceive(app, Intent().putExtra(EXTRA_STATUS, STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertTrue(Page.settle { shadowOf(c.get()).nextStartedActivity == confirm })
    }
}
