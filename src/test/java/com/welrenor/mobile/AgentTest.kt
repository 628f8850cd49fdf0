package com.welrenor.mobile

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore.Images.Media
import com.welrenor.mobile.ui.MainActivity
import com.welrenor.stubs.Page
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private val app get() = RuntimeEnvironment.getApplication() as PhoneApp
    private val c1 = """{"conversation_id":"00000000-0000-4000-8000-000000000001","text":"好吗？"}"""

    private fun open(email: String? = null) = TestService.stub.let {
        email?.let { TestService.pair(app, it) }
        Robolectric.buildActivity(MainActivity::class.java).setup().let { it to Page(it.get()) }
    }

    private fun Page.ok(action: String, payload: String = c1) =
        send(action, JSONObject(payload)).also { assertTrue(it.toString(), it.getBoolean("ok")) }.get("data").toString()

    private fun Page.await(id: String, action: String, answer: () -> Unit): JSONObject {
        post("""{"id":"$id","action":"$action","payload":{}}""")
        answer()
        Page.settle { replies().any { it["id"] == id } }
        return replies().first { it["id"] == id }.getJSONObject("data")
    }

    @Test fun readsAndCaches() {
        val page = open("reads@a").second
        assertEquals("null", page.ok("agent.conversation.cache"))
        page.ok("agent.send")
        val read = listOf("agent.bootstrap", "agent.tasks", "agent.commands", "agent.conversation").map { page.ok(it) }.last()
        assertTrue("收到" in read && read == open().second.ok("agent.conversation.cache"))
    }

    @Test fun writesWhileStopped() {
        val (c, page) = open("writes@a")
        File(app.cacheDir, "agent-attachments/f1").writeText("hi")
        c.pause().stop()
        val sent = page.ok("agent.send", c1.replace("}", ""","attachments":[{"local_id":"f1"}]}"""))
        assertTrue("\"size\":2" in sent)
        assertEquals("页面已离开，请返回后刷新", page.send("agent.tasks").getString("error"))
        assertTrue("已执行" in page.ok("agent.commands.execute"))
        val control = JSONObject(sent).getJSONObject("reply").getJSONObject("control")["id"]
        assertTrue("answer" in page.ok("agent.control.answer", """{"control_id":"$control"}"""))
    }

    @Test fun drafts() {
        val page = open("drafts@a").second
        page.ok("agent.draft.save")
        assertEquals(c1, page.ok("agent.draft.load"))
        page.ok("agent.draft.clear")
        assertEquals("null", page.ok("agent.draft.load"))
        page.ok("agent.draft.save")
        TestService.pair(app, "drafts2@a")
        assertEquals("null", page.ok("agent.draft.load"))
    }

    @Test fun eventsOfThisIdentityOnly() {
        val page = open("events@a").second
        val events = { page.events().count { it.name == "welrenor:agent-event" } }
        page.ok("agent.subscribe")
        page.ok("agent.send")
        assertTrue(Page.settle { events() == 1 })
        page.ok("agent.unsubscribe")
        page.ok("agent.send")
        page.ok("agent.subscribe", """{"since":2}""")
        TestService.pair(app, "events2@a")
        repeat(3) { page.ok("agent.send") }
        Page.settle(2500)
        assertEquals(1, events())
    }

    @Test fun attachments() {
        val (c, page) = open("files@a")
        val screen = shadowOf(c.get())
        val image = File(app.cacheDir, "big.png")
        image.outputStream().use { Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pick = { code: Int ->
            page.await("k$code", "agent.attachments.pick") {
                Page.settle { screen.peekNextStartedActivityForResult() != null }
                screen.receiveResult(screen.nextStartedActivityForResult.intent, code, Intent().setData(Uri.fromFile(image)))
            }
        }
        assertEquals(false, pick(Activity.RESULT_CANCELED)["picked"])
        val up = JSONObject(page.ok("agent.attachments.upload", pick(Activity.RESULT_OK).put("original", false).toString()))
        assertTrue(up["name"] == "big.png" && up["type"] == "image/jpeg" && up.getInt("size") < image.length())
        val row = c.get().contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(Media.DISPLAY_NAME, "p.jpg") })
        shadowOf(c.get().contentResolver).registerInputStream(row, "ok".byteInputStream())
        val gallery = page.await("g", "agent.attachments.gallery") {
            assertTrue(Page.settle { screen.lastRequestedPermission?.requestCode == 39022 })
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
            c.get().onRequestPermissionsResult(39022, arrayOf(), intArrayOf())
        }
        assertTrue("p.jpg" in page.ok("agent.attachments.select", gallery.getJSONArray("photos")[0].toString()))
    }

    @Test fun googleConnection() {
        val (c, page) = open("google@a")
        val url = JSONObject(page.ok("agent.connection.authorize", "{}")).getString("url")
        assertTrue(Page.settle { shadowOf(app).nextStartedActivity?.dataString == url })
        val back = app.http.connect("GET", url).apply { instanceFollowRedirects = false }.getHeaderField("Location")
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$back?x=1")))
        assertTrue(Page.settle { page.events().any { "connected" in "${it.detail}" } })
        assertEquals(1, page.events().count { it.name == "welrenor:agent-connections-return" })
    }

    @Test fun controlNotifications() {
        val (c, page) = open("controls@a")
        val id = JSONObject(page.ok("agent.send", c1.replace("好", "删"))).getJSONObject("reply").getJSONObject("control").getString("id")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        c.pause().resume()
        assertTrue(Page.settle { manager.getNotification(id, 0) != null })
        val intent = shadowOf(manager.getNotification(id, 0).contentIntent).savedIntent
        c.newIntent(Intent(intent).putExtra("com.welrenor.mobile.AGENT_ACCOUNT", "other"))
        c.newIntent(Intent(intent).putExtra("com.welrenor.mobile.AGENT_CONTROL", "x"))
        assertTrue(page.shadow.scripts.none { "openControl" in it })
        c.newIntent(intent)
        assertTrue(page.shadow.scripts.any { "openControl(\"00000000-0000-4000-8000-000000000001\",\"$id\")" in it })
    }
}
