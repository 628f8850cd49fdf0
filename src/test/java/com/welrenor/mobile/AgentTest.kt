package com.welrenor.mobile

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore.Images.Media
import com.welrenor.mobile.ui.AccountProfileClient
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

    private fun open(email: String) = TestService.stub.let {
        TestService.pair(app, email)
        Robolectric.buildActivity(MainActivity::class.java).setup().let { it to Page(it.get()) }
    }

    private fun Page.ok(action: String, payload: String = "{}") =
        send(action, JSONObject(payload)).also { assertTrue(it.toString(), it.getBoolean("ok")) }.get("data")

    private fun Page.obj(action: String, payload: String = "{}") = ok(action, payload) as JSONObject

    // Posts a message that waits on a screen, lets `answer` answer that screen, then takes the reply.
    private fun Page.await(id: String, action: String, answer: () -> Unit): JSONObject {
        post("""{"id":"$id","action":"$action","payload":{}}""")
        answer()
        Page.settle { replies().any { it["id"] == id } }
        return replies().first { it["id"] == id }.getJSONObject("data")
    }

    @Test fun readsAndTheirCacheTwins() {
        val page = open("reads@example.com").second
        assertEquals(JSONObject.NULL, page.ok("agent.tasks.cache"))
        val id = """{"conversation_id":"${page.obj("agent.send", """{"text":"你好"}""")["conversation_id"]}"}"""
        val read = page.ok("agent.conversation", id).toString()
        listOf("agent.bootstrap", "agent.tasks", "agent.commands").forEach { page.ok(it) }
        val again = Page(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertTrue(read.contains("收到：你好") && read == again.ok("agent.conversation.cache", id).toString())
        assertTrue(again.ok("agent.tasks.cache").toString().contains("你好"))
    }

    @Test fun writesRunWhileStoppedAndUploadLocalAttachmentsFirst() {
        val (c, page) = open("writes@example.com")
        val local = "00000000-0000-4000-8000-000000000001"
        File(app.cacheDir, "agent-attachments/$local").writeText("hi")
        c.pause().stop()
        val sent = page.obj("agent.send", """{"text":"继续吗？","attachments":[{"local_id":"$local","name":"a.txt"}]}""")
        assertTrue(sent.toString().contains("［附件 a.txt］"))
        assertEquals("页面已离开，请返回后刷新", page.send("agent.tasks").getString("error"))
        assertEquals("已执行：总结", page.obj("agent.commands.execute", """{"command":"总结"}""")["output"])
        val control = sent.getJSONObject("reply").getJSONObject("control")["id"]
        assertEquals("是", page.obj("agent.control.answer", """{"control_id":"$control","answer":"是"}""")["answer"])
    }

    @Test fun draftsPerConversationAndPartition() {
        val page = open("drafts@example.com").second
        val draft = """{"conversation_id":"c1","text":"草稿"}"""
        page.ok("agent.draft.save", draft)
        assertEquals("草稿", page.obj("agent.draft.load", draft)["text"])
        page.ok("agent.draft.clear", draft)
        assertEquals(JSONObject.NULL, page.ok("agent.draft.load", draft))
        page.ok("agent.draft.save", draft)
        TestService.pair(app, "drafts2@example.com")
        assertEquals(JSONObject.NULL, page.ok("agent.draft.load", draft))
    }

    @Test fun eventsUntilUnsubscribeAndNeverOfAnOldIdentity() {
        val page = open("events@example.com").second
        val events = { page.events().count { it.name == "welrenor:agent-event" } }
        page.ok("agent.subscribe")
        page.ok("agent.send", """{"text":"一"}""")
        assertTrue(Page.settle { events() == 1 })
        page.ok("agent.unsubscribe")
        page.ok("agent.send", """{"text":"二"}""")
        page.ok("agent.subscribe", """{"since":2}""")
        TestService.pair(app, "events2@example.com")
        val token = AccountProfileClient(app.configStore, app.http).accessToken()
        repeat(3) { app.http.json("POST", "https://app.service.example/api/agent/send", JSONObject().put("text", "他"), token) }
        Page.settle(2500)
        assertEquals(1, events())
    }

    @Test fun attachmentsPickGalleryAndUpload() {
        val (c, page) = open("files@example.com")
        val screen = shadowOf(c.get())
        val image = File(app.cacheDir, "big.png")
        image.outputStream().use { Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pick = { code: Int ->
            page.await("k$code", "agent.attachments.pick") {
                Page.settle { screen.peekNextStartedActivityForResult() != null }
                screen.receiveResult(screen.nextStartedActivityForResult.intent, code, Intent().setData(Uri.fromFile(image)))
            }
        }
        assertEquals(false, pick(RESULT_CANCELED)["picked"])
        val picked = pick(RESULT_OK)
        assertEquals("big.png" to "image/png", picked["name"] to picked["type"])
        val up = page.obj("agent.attachments.upload", """{"local_id":"${picked["local_id"]}","original":false}""")
        assertTrue(up["type"] == "image/jpeg" && up.getInt("size") < image.length())
        val row = c.get().contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(Media.DISPLAY_NAME, "p.jpg") })
        shadowOf(c.get().contentResolver).registerInputStream(row, "ok".byteInputStream())
        val gallery = page.await("g", "agent.attachments.gallery") {
            assertTrue(Page.settle { screen.lastRequestedPermission?.requestCode == 39022 })
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
            c.get().onRequestPermissionsResult(39022, arrayOf(), intArrayOf())
        }
        assertEquals("p.jpg", page.obj("agent.attachments.select", gallery.getJSONArray("photos")[0].toString())["name"])
    }

    @Test fun googleConnectionFollowsTheFlowAndTheReturnLinkOnce() {
        val (c, page) = open("google@example.com")
        val url = page.obj("agent.connection.authorize", """{"provider":"google"}""").getString("url")
        assertTrue(Page.settle { shadowOf(app).nextStartedActivity?.dataString == url })
        val back = app.http.connect("GET", url).apply { instanceFollowRedirects = false }.getHeaderField("Location")
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$back?x=1")))
        val changed = { page.events().firstOrNull { it.name == "welrenor:agent-settings-changed" }?.detail as JSONObject? }
        assertTrue(Page.settle { changed() != null })
        assertEquals(true, changed()!!.getJSONObject("google")["connected"])
        assertEquals(1, page.events().count { it.name == "welrenor:agent-connections-return" })
    }

    @Test fun controlNotificationsOpenTheControlOfThisAccountOnly() {
        val (c, page) = open("controls@example.com")
        val control = page.obj("agent.send", """{"text":"删除吗？"}""").getJSONObject("reply").getJSONObject("control")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(Page.settle { c.pause().resume(); manager.allNotifications.isNotEmpty() })
        val intent = shadowOf(manager.allNotifications[0].contentIntent).savedIntent
        c.newIntent(Intent(intent).putExtra("com.welrenor.mobile.AGENT_ACCOUNT", "other"))
        c.newIntent(Intent(intent).putExtra("com.welrenor.mobile.AGENT_CONTROL", "x"))
        assertTrue(page.shadow.scripts.none { "openControl" in it })
        c.newIntent(intent)
        assertTrue(page.shadow.scripts.any { "openControl(\"${control["conversation_id"]}\",\"${control["id"]}\")" in it })
    }
}
