package com.welrenor.mobile

import android.view.accessibility.AccessibilityEvent
import com.welrenor.stubs.Page
import java.net.ServerSocket
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val stub = TestService.stub
    private val screen = mainScreen()
    private val page = Page(screen.get())
    private val input = Robolectric.buildService(InputService::class.java).create().get()

    private fun send(action: String, payload: String = "{}") = page.send(action, JSONObject(payload))
    private fun ok(action: String, payload: String = "{}") = send(action, payload).getJSONObject("data")
    private fun front(vararg pkgs: String) = pkgs.forEach {
        input.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = it })
    }

    /// Runs the last started service as Android would, until it stops itself.
    private fun collect(): String? {
        val intent = generateSequence { shadowOf(app).nextStartedService }.last()
        val s = Robolectric.buildService(CollectorService::class.java, intent).create().startCommand(0, 1).get()
        Page.settle { shadowOf(s).stopSelfId == 1 }
        return intent.action
    }

    @Test fun questions() {
        val q = ok("selfReport.questions").getJSONArray("questions").getJSONObject(2)
        assertEquals("stress 压力 1 5 很大", "${q["key"]} ${q["title"]} ${q["min"]} ${q["max"]} ${q.getJSONArray("labels")[4]}")
    }

    @Test fun submit() {
        assertEquals("请先登录账号并连接本机", send("selfReport.submit", "{mood:3}")["error"])
        pair("submit@d")
        assertEquals(1, ok("selfReport.submit", "{answers:{mood:4,energy:2,x:1}}")["pending"])
        assertEquals("com.welrenor.mobile.UPLOAD_NOW", collect())
        assertEquals("{\"mood\":4,\"energy\":2} 0", "${stub.uploads.uploads.last().item["answers"]} ${Status.pending}")
    }

    @Test fun collector() {
        pair("collector@d")
        input.onServiceConnected()
        front("com.example.maps")
        CollectorService.start(app, null)
        collect()
        val s = ok("local.status")
        assertEquals("com.example.maps true true true 0", "${stub.uploads.uploads.last().item["package"]} ${s["accessibilityConnected"]} ${s["connected"]} ${s["recording"]} ${s["pending"]}")
        input.onUnbind(null)
        assertEquals(false, ok("local.status")["accessibilityConnected"])
    }

    @Test fun recordsWithConsentKeepsRefusedUploads() {
        pair("rules@d", consent = false)
        front("a")
        app.configStore.setCollectionConsent(true)
        front("a", "a", "b")
        stub.devices.values.first { it.user.email == "rules@d" }.token = "revoked"
        CollectorService.start(app, null)
        collect()
        assertEquals("true 2", "${Status.authFailed} ${Status.pending}")
    }

    @Test fun dashboard() {
        pair("dash@d", consent = false)
        val range = "{date:'${LocalDate.now()}',days:2}"
        assertEquals(JSONObject.NULL, send("dashboard.cache", range)["data"])
        ok("selfReport.submit", "{mood:4}")
        val data = ok("dashboard.load", range)
        val day = data.getJSONArray("days").getJSONObject(1)
        assertEquals("1 {\"mood\":4} true", "${day["self_reports"]} ${day["averages"]} ${data.has("local")}")
        assertEquals("${data["days"]}", "${ok("dashboard.cache", range)["days"]}")
        // The first load hangs on a server that read its request and never answers.
        ServerSocket(0).use {
            System.setProperty("welrenor.server", "http://127.0.0.1:${it.localPort}")
            page.post("{id:'old',action:'dashboard.load',payload:$range}")
            it.accept().getInputStream().read()
            System.setProperty("welrenor.server", stub.url)
            send("dashboard.load", range)
        }
        assertEquals("操作失败，请重试 0", "${page.replies().first { it["id"] == "old" }["error"]} ${ShadowLog.getLogs().count { "dashboard.load" in it.msg }}")
    }

    @Test fun learning() {
        pair("learn@d", consent = false)
        ok("selfReport.submit", "{energy:5}")
        ok("learning.feedback", "{state:'tired'}")
        assertEquals("{\"self_reports\":1,\"feedback\":1}", "${ok("learning.bootstrap")}")
        assertEquals("{\"self_reports\":0,\"feedback\":0}", "${ok("learning.withdraw")}")
    }

    @Test fun ledger() {
        pair("ledger-a@d")
        assertEquals("[请输入有效金额, 金额不能为零, 请选择分类]",
            "${listOf("{amount:'x',category:'餐'}", "{amount:0,category:'餐'}", "{amount:3,category:' '}").map { send("finance.add", it)["error"] }}")
        ok("finance.add", "{amount:'12.5',category:'餐饮'}")
        val id = ok("finance.add", "{amount:7.3,category:'交通'}").getJSONArray("entries").getJSONObject(0)["id"]
        assertEquals(19.8, ok("finance.list")["total"])
        assertEquals(12.5, ok("finance.delete", "{id:$id}")["total"])
        pair("ledger-b@d")
        screen.pause().resume()
        assertEquals(0, ok("finance.list").getJSONArray("entries").length())
    }
}
