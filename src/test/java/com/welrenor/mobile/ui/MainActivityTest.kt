package com.welrenor.mobile.ui

import android.content.Intent
import android.graphics.Insets
import android.view.View
import android.view.WindowInsets
import com.welrenor.mobile.TestService
import com.welrenor.stubs.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun service() {
        TestService.stub
        Page.enableBackCallbacks(RuntimeEnvironment.getApplication())
    }

    private fun open(intent: Intent? = null) = Page(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())

    @Test fun assetGateServesOnlyListedShippedFiles() {
        val page = open()
        val base = "https://appassets.androidplatform.net/dashboard/"
        assertEquals("${base}index.html", page.shadow.lastLoadedUrl)
        val client = page.shadow.webViewClient
        val index = client.shouldInterceptRequest(page.view, Page.request("${base}index.html"))!!
        assertEquals(200, index.statusCode)
        assertEquals("no-store", index.responseHeaders["Cache-Control"])
        assertTrue(index.data.readBytes().decodeToString().contains("bridge.js"))
        listOf(Page.request("${base}secret.txt"), Page.request("https://other.example/dashboard/index.html"), Page.request("${base}index.html", "POST"))
            .forEach { assertEquals(403, client.shouldInterceptRequest(page.view, it)!!.statusCode) }
        assertEquals(404, client.shouldInterceptRequest(page.view, Page.request("${base}app.css"))!!.statusCode)
    }

    @Test fun bridgeAnswersKnownActionsAndDropsBadMessages() {
        val page = open()
        assertEquals("none", page.send("local.status").getJSONObject("data").getString("accountKind"))
        assertEquals("不支持的操作", page.send("no.such.action").getString("error"))
        page.post("{not json")
        page.post("""{"id":"bad id!","action":"local.status"}""")
        page.post("""{"id":"big","action":"local.status","payload":{"x":"${"x".repeat(70_000)}"}}""")
        Page.settle(500)
        assertEquals(2, page.replies().size)
    }

    @Test fun backAsksThePageFirst() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = Page(controller.get())
        page.shadow.screens += "finance"
        val press = { Page.pressBack(controller.get()) }
        press()
        assertFalse(controller.get().isFinishing)
        press()
        assertTrue(controller.get().isFinishing)
    }

    @Test fun stateIslandNavigatesHomeOnceAndInsetsReachThePage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("com.welrenor.mobile.OPEN_CURRENT_STATE", true)).setup()
        val page = Page(controller.get())
        controller.pause().resume()
        assertEquals(1, page.shadow.scripts.count { "navigate('home')" in it })
        (page.view.parent as View).dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 96, 0, 0))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).setVisible(WindowInsets.Type.ime(), true).build())
        assertTrue(page.shadow.scripts.last().contains("--android-safe-top',(96/"))
        assertEquals(true, (page.events().last { it.name == "welrenor:ime-changed" }.detail as org.json.JSONObject).getBoolean("visible"))
    }
}
