package com.welrenor.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.welrenor.mobile.*
import com.welrenor.mobile.platform.ConfigStore
import com.welrenor.stubs.Page
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val stub = TestService.stub
    private val store = app.configStore
    private fun started() = shadowOf(app).nextStartedActivity
    private fun open(s: String? = null, i: Intent = Intent(app, AccountActivity::class.java).putExtra("open_section", s)) =
        Robolectric.buildActivity(AccountActivity::class.java, i).setup().get()
    private fun kind(a: Activity) = Page(a).send("local.status").getJSONObject("data")["accountKind"]
    private fun pairExpired(consent: Boolean = true) { stub.accessTtlSeconds = 10; pair("s@x.cn", consent); stub.accessTtlSeconds = 900 }

    @Test fun pairsBySigningIn() {
        val main = mainScreen()
        open().tap("登录账号")
        assertEquals("https://app.service.example/signin?return=welrenor-trial://pair", started().dataString)
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("welrenor-trial://pair?code=" + stub.mintCode("p@x.cn"))))
        val link = started()
        open(i = link).apply { tap("允许收集本机数据"); tap("确认连接"); shows("账号：p@x.cn") }
        open(i = link).apply { tap("确认连接"); shows("配对码无效或已使用"); type("配对码", ""); tap("确认连接"); shows("请输入配对码") }
        assertEquals("account true", "${kind(main.pause().resume().get())} ${store.canCollect()}")
    }

    @Test fun connectsByHand() {
        open("pair").apply {
            type("服务地址", "https://x.cn"); type("设备编号", "7"); type("设备令牌（留空不变）", "t")
            tap("保存连接"); shows("应用使用固定服务地址")
            type("服务地址", store.baseUrl()); tap("保存连接"); shows("本机已连接（设备 7）")
        }
        open("pair").apply { tap("保存连接"); shows("本机已连接（设备 7）") }
        assertEquals("t legacy", "${store.load()?.token} ${kind(mainScreen().get())}")
    }

    @Test fun opensSectionsFromTheBridge() {
        pair()
        val page = Page(mainScreen().get())
        page.send("account.devices"); open(i = started()).shows("设备 ${store.deviceId()}（本机）")
        page.send("agent.model.open"); open(i = started()).apply {
            tap("保存模型密钥"); shows("请填写模型密钥")
            type("模型密钥", "sk-1234"); tap("保存模型密钥"); shows("已连接，密钥尾号 1234")
        }
    }

    @Test fun summarisesWithARefreshedToken() {
        pairExpired()
        val page = Page(mainScreen().get())
        assertEquals("s@x.cn", page.send("account.profile.summary").getJSONObject("data")["email"])
        pairExpired()
        store.save(store.baseUrl(), 1, null)
        assertEquals("账号已切换，请重试", page.send("account.profile.summary")["error"])
    }

    @Test fun settingsDriveTheAppAndChartHaptics() {
        pair()
        open().apply {
            tap("允许收集本机数据"); tap("详细日志"); tap("触感强度：强"); type("刻度间隔（毫秒）", "300"); tap("保存刻度间隔"); shows("已保存")
            // Earlier saves also say 已保存.
            Page.settle { ChartHapticsSettings(this).load().intervalMs == 300L }
            tap("App 版本 0.3.16")
        }
        assertEquals("${AppUpdateActivity::class.java.name} false false", "${started().component?.className} ${store.canCollect()} ${store.verbose()}")
        assertEquals("""{"enabled":true,"intervalMs":300,"strength":"strong"}""", "${Page(mainScreen().windowFocusChanged(true).get()).events().last { it.name == "welrenor:chart-haptics-changed" }.detail}")
    }

    @Test fun signsOutOnlyTheAccountItOpenedFor() {
        pair()
        val main = mainScreen()
        val stale = open()
        pair()
        stale.apply { tap("退出登录"); shows("账号已切换，请重新打开退出页面") }
        open().apply { tap("退出登录"); shows("登录账号") }
        assertEquals("none", kind(main.pause().resume().get()))
    }

    @Test fun configStoreRules() {
        store.save(store.baseUrl(), 5, "t"); assertTrue(store.canCollect())
        app.getSharedPreferences("welrenor_config_trial", 0).edit().putString("token_ct", "A".repeat(24)).commit()
        val fresh = ConfigStore(app, app.log)
        assertEquals("null false 1", "${fresh.load()} ${fresh.hasToken()} ${ShadowLog.getLogs().count { "decrypted" in it.msg }}")
        pairExpired(consent = false)
        assertEquals("s@x.cn true false 32 null true",
            "${store.email()} ${store.load() != null} ${store.canCollect()} ${store.partition().length} ${store.accessToken()} ${store.refreshToken() != null}")
    }
}
