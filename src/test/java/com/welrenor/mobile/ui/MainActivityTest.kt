package com.welrenor.mobile.ui

import android.content.Intent
import android.graphics.Insets
import android.view.*
import com.welrenor.mobile.*
import com.welrenor.stubs.Page
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stub = TestService.stub

    @Test fun assetGateServesOnlyListedShippedFiles() {
        val page = Page(mainScreen().get())
        val base = "https://appassets.androidplatform.net/dashboard/"
        assertEquals("${base}index.html", page.shadow.lastLoadedUrl)
        val answers = listOf(Page.request("${base}index.html"), Page.request("${base}secret.txt"), Page.request("https://other.example/dashboard/index.html"),
            Page.request("${base}index.html", "POST"), Page.request("${base}app.css")).map { page.shadow.webViewClient.shouldInterceptRequest(page.view, it)!! }
        assertEquals("[200, 403, 403, 403, 404] no-store", "${answers.map { it.statusCode }} ${answers[0].responseHeaders["Cache-Control"]}")
        assertTrue("bridge.js" in answers[0].data.readBytes().decodeToString())
    }

    @Test fun bridgeAnswersKnownActionsAndDropsBadMessages() {
        val page = Page(mainScreen().get())
        assertEquals("none", page.send("local.status").getJSONObject("data")["accountKind"])
        assertEquals("不支持的操作", page.send("no.such.action")["error"])
        page.post("{not json")
        page.post("""{"id":"bad id!","action":"local.status"}""")
        page.post("""{"id":"big","action":"local.status","payload":{"x":"${"x".repeat(70_000)}"}}""")
        Page.settle(500)
        assertEquals(2, page.replies().size)
    }

    @Test fun backStateIslandAndInsetsReachThePage() {
        Page.enableBackCallbacks(app)
        val controller = mainScreen(Intent().putExtra("com.welrenor.mobile.OPEN_CURRENT_STATE", true))
        val page = Page(controller.get())
        controller.pause().resume()
        assertEquals(1, page.shadow.scripts.count { "navigate('home')" in it })
        (page.view.parent as View).dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 96, 0, 0)).build())
        assertTrue("--android-safe-top',(96/" in page.shadow.scripts.last())
        page.shadow.screens += "finance"
        Page.pressBack(controller.get())
        assertFalse(controller.get().isFinishing)
        Page.pressBack(controller.get())
        assertTrue(controller.get().isFinishing)
    }
}
