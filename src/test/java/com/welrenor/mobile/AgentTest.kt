package com.welrenor.mobile

import android.app.*
import android.content.*
import android.graphics.Bitmap.*
import android.net.Uri
import android.provider.MediaStore.Images.Media
import com.welrenor.stubs.Page
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private val conversation = "00000000-0000-4000-8000-000000000001"
    private val c1 = """{"conversation_id":"$conversation","text":"好吗？"}"""
    // Built on first use, for an account of this test's own.
    private val screen by lazy { pair("${System.nanoTime()}@a"); mainScreen() }
    private val page by lazy { Page(screen.get()) }

    private fun ok(action: String, payload: String = c1, on: Page = page) =
        on.send(action, JSONObject(payload)).also { assertTrue("$it", it.getBoolean("ok")) }["data"].toString()

    private fun await(id: String, action: String, answer: () -> Unit): JSONObject {
        page.post("{id:'$id',action:'$action'}")
        answer()
        Page.settle { page.replies().any { it["id"] == id } }
        return page.replies().first { it["id"] == id }.getJSONObject("data")
    }

    @Test fun readsAndCaches() {
        assertEquals("null", ok("agent.conversation.cache"))
        ok("agent.send")
        val read = ok("agent.conversation")
        assertTrue("收到" in read && read == ok("agent.conversation.cache", on = Page(mainScreen().get())))
    }

    @Test fun writesWhileStopped() {
        screen.pause().stop()
        File(app.cacheDir, "agent-attachments/f1").writeText("hi")
        val sent = ok("agent.send", c1.replace("}", ""","attachments":[{"local_id":"f1"}]}"""))
        assertTrue("\"size\":2" in sent)
        assertEquals("页面已离开，请返回后刷新", page.send("agent.tasks")["error"])
        assertTrue("已执行" in ok("agent.commands.execute"))
        val control = JSONObject(sent).getJSONObject("reply").getJSONObject("control")["id"]
        assertTrue("answer" in ok("agent.control.answer", "{control_id:'$control'}"))
    }

    @Test fun drafts() {
        assertEquals("""[{"ok":true}, $c1, {"ok":true}, null, {"ok":true}]""", "${listOf("save", "load", "clear", "load", "save").map { ok("agent.draft.$it") }}")
        pair("drafts2@a")
        assertEquals("null", ok("agent.draft.load"))
    }

    @Test fun eventsOfThisIdentityOnly() {
        val events = { page.events().count { it.name == "welrenor:agent-event" } }
        ok("agent.subscribe")
        ok("agent.send")
        assertTrue(Page.settle { events() == 1 })
        ok("agent.unsubscribe")
        ok("agent.send")
        ok("agent.subscribe", "{since:2}")
        pair("events2@a")
        repeat(3) { ok("agent.send") }
        Page.settle(2500)
        assertEquals(1, events())
    }

    @Test fun attachments() {
        val shadow = shadowOf(screen.get())
        val image = File(app.cacheDir, "big.png")
        image.outputStream().use { createBitmap(3000, 2000, Config.ARGB_8888).compress(CompressFormat.PNG, 100, it) }
        val pick = { code: Int ->
            await("k$code", "agent.attachments.pick") {
                Page.settle { shadow.peekNextStartedActivityForResult() != null }
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, code, Intent().setData(Uri.fromFile(image)))
            }
        }
        assertEquals(false, pick(Activity.RESULT_CANCELED)["picked"])
        val up = JSONObject(ok("agent.attachments.upload", pick(Activity.RESULT_OK).put("original", false).toString()))
        assertTrue(up["name"] == "big.png" && up["type"] == "image/jpeg" && up.getInt("size") < image.length())
        val row = app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(Media.DISPLAY_NAME, "p.jpg") })
        shadowOf(app.contentResolver).registerInputStream(row, "ok".byteInputStream())
        val gallery = await("g", "agent.attachments.gallery") {
            assertTrue(Page.settle { shadow.lastRequestedPermission?.requestCode == 39022 })
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
            screen.get().onRequestPermissionsResult(39022, arrayOf(), intArrayOf())
        }
        assertTrue("p.jpg" in ok("agent.attachments.select", gallery.getJSONArray("photos")[0].toString()))
    }

    @Test fun googleConnection() {
        val url = JSONObject(ok("agent.connection.authorize", "{}")).getString("url")
        assertTrue(Page.settle { shadowOf(app).nextStartedActivity?.dataString == url })
        val back = app.http.connect("GET", url).apply { instanceFollowRedirects = false }.getHeaderField("Location")
        listOf(back, "$back?x=1").forEach { screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        assertTrue(Page.settle { page.events().any { "connected" in "${it.detail}" } })
        assertEquals(1, page.events().count { it.name == "welrenor:agent-connections-return" })
    }

    @Test fun controlNotifications() {
        // A question of its own: Robolectric keeps PendingIntents from earlier tests.
        val id = JSONObject(ok("agent.send", c1.replace("好", "删"))).getJSONObject("reply").getJSONObject("control")["id"]
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        screen.pause().resume()
        assertTrue(Page.settle { manager.getNotification("$id", 0) != null })
        val intent = shadowOf(manager.getNotification("$id", 0).contentIntent).savedIntent
        screen.newIntent(Intent(intent).putExtra("com.welrenor.mobile.AGENT_ACCOUNT", "other"))
        screen.newIntent(Intent(intent).putExtra("com.welrenor.mobile.AGENT_CONTROL", "x"))
        assertTrue(page.shadow.scripts.none { "openControl" in it })
        screen.newIntent(intent)
        assertTrue(page.shadow.scripts.any { "openControl(\"$conversation\",\"$id\")" in it })
    }
}
