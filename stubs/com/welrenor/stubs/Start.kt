/*
 * The start: runs the app in Robolectric, its host here, against the service stand-in, and plays
 * a JSON-lines steps file as a person, the page and the browser would, printing what the app does.
 *   mvn -q test -Dtest=Start -Dsteps=examples/start.jsonl
 * It launches each screen the app starts as Android would, runs started services, and prints
 * each reply that reaches window.POS.receive, each event dispatched to the page, each screen
 * started (with its extras) and the texts of a native screen when it shows.
 */
package com.welrenor.stubs

import android.app.Activity
import android.app.AlertDialog
import android.app.Service
import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, Service>()
    private val printed = mutableMapOf<RecordingWebView, Int>()
    private val loads = mutableMapOf<RecordingWebView, Int>()
    private val texts = mutableMapOf<Any, String>()
    private val stopped = mutableSetOf<ActivityController<out Activity>>()
    private var browserUrl: String? = null
    private var startId = 0

    @Test fun run() {
        val steps = File(System.getProperty("steps") ?: error("name a steps file: -Dsteps=FILE")).readLines()
        KeyStoreStub.install()
        val stub = ServiceStub()
        System.setProperty("welrenor.server", stub.url)
        println("service stand-in at ${stub.url}")
        Page.enableBackCallbacks(app)
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        for (line in steps.filter { it.isNotBlank() }) {
            println("\n> $line")
            val step = JSONObject(line)
            val page = stack.asReversed().firstNotNullOfOrNull { c -> runCatching { Page(c.get()) }.getOrNull() }
            when {
                step.has("send") -> page!!.post(JSONObject().put("id", "s${++startId}")
                    .put("action", step.getString("send")).put("payload", step.optJSONObject("payload") ?: JSONObject()).toString())
                step.has("post") -> page!!.post(step.getString("post"))
                step.has("open") -> launch(Intent(Intent.ACTION_VIEW, Uri.parse(step.getString("open"))).setPackage(app.packageName))
                step.has("launch") -> launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply {
                    step.getJSONObject("launch").let { e -> e.keys().forEach { k -> putExtra(k, e.getBoolean(k)) } }
                })
                step.has("signin") -> browse("$browserUrl&email=${Uri.encode(step.getString("signin"))}")
                step.has("tap") -> find(step.getString("tap")) { it is TextView && it.text.toString() == step.getString("tap") }.performClick()
                step.has("type") -> (find(step.getString("into")) { it is EditText && it.hint?.toString() == step.getString("into") } as EditText)
                    .setText(step.getString("type"))
                step.has("notification") -> shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
                    .allNotifications[step.getInt("notification")].contentIntent.send()
                step.has("back") -> Page.pressBack(front()!!)
                step.has("release") -> step.getJSONObject("release").let { r ->
                    stub.releases.publish(r.getString("version"), r.getInt("code"), "apk ${r.getString("version")}".toByteArray())
                }
                step.has("pick") -> shadowOf(front()).callOnActivityResult(39021, Activity.RESULT_OK,
                    Intent().setData(Uri.fromFile(File(step.getString("pick")))))
                step.has("grant") -> {
                    shadowOf(app).grantPermissions(step.getString("grant"))
                    // Installing apps is a settings toggle, not a runtime permission.
                    if (step.getString("grant") == android.Manifest.permission.REQUEST_INSTALL_PACKAGES) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    shadowOf(front()).lastRequestedPermission?.let { p ->
                        front()!!.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, IntArray(p.requestedPermissions.size))
                    }
                }
                step.has("insets") -> step.getJSONObject("insets").let { i ->
                    val ime = i.optInt("ime")
                    val insets = WindowInsets.Builder()
                        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, i.optInt("top"), 0, 0))
                        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, ime))
                        .setVisible(WindowInsets.Type.ime(), ime > 0).build()
                    (page!!.view.parent as View).dispatchApplyWindowInsets(insets)
                }
            }
            settle(step.optLong("wait", 1000))
        }
        stack.reversed().forEach { it.pause().stop().destroy() }
        stub.close()
    }

    private fun front(): Activity? = stack.lastOrNull()?.get()

    private fun find(label: String, match: (View) -> Boolean): View {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
            views(d.window!!.decorView).firstOrNull(match)?.let { return it }
        }
        return views(front()!!.window.decorView).firstOrNull(match) ?: error("nothing labelled $label on screen")
    }

    private fun views(v: View): List<View> = if (v is ViewGroup && v.visibility == View.VISIBLE)
        listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else if (v.visibility == View.VISIBLE) listOf(v) else emptyList()

    /// Android's part: a screen of this app is launched (singleTask MainActivity gets onNewIntent),
    /// anything else goes to the browser or is only shown.
    private fun launch(intent: Intent) {
        println("screen started: ${describe(intent)}")
        val target = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)
            ?.activityInfo?.takeIf { it.packageName == app.packageName }?.name
        if (target == null) {
            if (intent.action == Intent.ACTION_VIEW && intent.data?.scheme in setOf("http", "https")) browse(intent.dataString!!)
            return
        }
        stack.firstOrNull { it.get().javaClass.name == target && target.endsWith(".MainActivity") }?.let { main ->
            while (stack.last() !== main) stack.removeAt(stack.size - 1).pause().stop().destroy()
            main.newIntent(intent)
            if (stopped.remove(main)) { main.restart(); main.resume(); main.windowFocusChanged(true) }
            return
        }
        stack.lastOrNull()?.let { it.pause(); it.windowFocusChanged(false) }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(target) as Class<Activity>
        val next = Robolectric.buildActivity(cls, intent.setClassName(app, target)).setup()
        next.windowFocusChanged(true)
        stack.lastOrNull()?.let { it.stop(); stopped += it }
        stack += next
    }

    /// The browser's part: fetch the page from the stand-in; a return link to the app is opened.
    private fun browse(url: String) {
        browserUrl = url
        val u = URL(url)
        val conn = URL(System.getProperty("welrenor.server") + u.path + (u.query?.let { "?$it" } ?: "")).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        val location = conn.getHeaderField("Location")
        val body = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() }
        println("browser: $url -> ${conn.responseCode} ${location ?: body.orEmpty().take(200)}")
        if (location != null && !location.startsWith("http")) launch(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
    }

    private fun describe(intent: Intent) = listOfNotNull(
        intent.component?.shortClassName ?: intent.action, intent.dataString,
        intent.extras?.let { b -> b.keySet().joinToString(", ", "{", "}") { "$it=${b.get(it)}" } },
    ).joinToString(" ")

    /// Runs the app until nothing new happens for a while, printing what it did.
    private fun settle(quietMs: Long = 1000) {
        var last = System.currentTimeMillis()
        Page.settle(60_000) {
            if (report()) last = System.currentTimeMillis()
            System.currentTimeMillis() - last > quietMs
        }
    }

    private fun report(): Boolean {
        var any = false
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { any = true; launch(it) }
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            any = true
            println("service started: ${describe(intent)}")
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
            }
            service.onStartCommand(intent, 0, ++startId)
        }
        stack.mapNotNull { c -> runCatching { Page(c.get()) }.getOrNull() }.forEach { page ->
            val web = page.shadow
            // The page's part: each new load of the entry page fetches it and bridge.js through
            // the app's asset gate, then finishes.
            val loaded = web.reloadInvocations + (if (web.lastLoadedUrl != null) 1 else 0)
            if (loads[web] != loaded) {
                loads[web] = loaded
                listOf("index.html", "bridge.js").forEach { name ->
                    val r = web.webViewClient.shouldInterceptRequest(page.view, Page.request(web.lastLoadedUrl.replace("index.html", name)))
                    println("page loads $name -> ${r?.statusCode} ${r?.mimeType}")
                }
                web.performSuccessfulPageLoadClientCallbacks()
                any = true
            }
            val scripts = web.scripts.toList()
            scripts.drop(printed[web] ?: 0).forEach { script ->
                any = true
                val events = Page.eventsIn(script)
                when {
                    script.startsWith("window.POS && window.POS.receive(") -> println("reply: ${Page.replyIn(script)}")
                    events.isNotEmpty() -> events.forEach { println("event: ${it.name} ${it.detail ?: ""}") }
                    else -> println("page runs: ${script.take(160)}")
                }
            }
            printed[web] = scripts.size
        }
        stack.filter { it.get().isFinishing }.forEach { c ->
            any = true
            println("screen finished: ${c.get().javaClass.simpleName}")
            val wasFront = c === stack.last()
            stack.remove(c)
            c.pause().stop().destroy()
            if (wasFront) stack.lastOrNull()?.let { stopped.remove(it); it.restart(); it.resume(); it.windowFocusChanged(true) }
        }
        val a = front() ?: return any
        if (runCatching { Page(a) }.isFailure) {
            val shown = views(a.window.decorView).filterIsInstance<TextView>()
                .joinToString(" | ") { it.text.ifEmpty { it.hint ?: "" }.toString() }
            if (texts[a] != shown) { texts[a] = shown; println("${a.javaClass.simpleName} shows: $shown"); any = true }
        }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { d ->
            val shown = views(d.window!!.decorView).filterIsInstance<TextView>().joinToString(" | ") { it.text.toString() }
            if (texts[d] != shown) { texts[d] = shown; println("dialog shows: $shown"); any = true }
        }
        return any
    }
}
