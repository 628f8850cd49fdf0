/*
 * The start: runs the app in Robolectric, its host here, against the service stand-in, playing a
 * JSON-lines steps file as a person, the page and the browser would (see README). It launches the
 * screens and services the app starts as Android would and prints what reaches the page, each
 * screen started and the texts of a native screen or dialog when they change.
 */
package com.welrenor.stubs

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.view.View
import android.view.WindowInsets
import android.widget.EditText
import android.widget.TextView
import com.welrenor.shared.Http
import java.io.File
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
    private val stopped = mutableSetOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, Service>()
    private val printed = mutableMapOf<Any, Any>()
    private var browserUrl: String? = null
    private var startId = 0

    @Test fun run() {
        val steps = File(System.getProperty("steps") ?: error("name a steps file: -Dsteps=FILE")).readLines()
        KeyStoreStub.install()
        val stub = ServiceStub()
        System.setProperty("welrenor.server", stub.url)
        Page.enableBackCallbacks(app)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        launch(Intent(launcher))
        settle()
        for (line in steps.filter { it.isNotBlank() }) {
            println("\n> $line")
            val step = JSONObject(line)
            val page = stack.asReversed().firstNotNullOfOrNull { runCatching { Page(it.get()) }.getOrNull() }
            val text = { key: String -> step.getString(key) }
            when {
                step.has("send") -> page!!.post(JSONObject().put("id", "s${++startId}").put("action", text("send"))
                    .put("payload", step.optJSONObject("payload") ?: JSONObject()).toString())
                step.has("post") -> page!!.post(text("post"))
                step.has("open") -> launch(Intent(Intent.ACTION_VIEW, Uri.parse(text("open"))).setPackage(app.packageName))
                step.has("launch") -> launch(Intent(launcher).apply {
                    step.getJSONObject("launch").let { e -> e.keys().forEach { putExtra(it, e.getBoolean(it)) } }
                })
                step.has("signin") -> browse("$browserUrl&email=${Uri.encode(text("signin"))}")
                // Clicks the first visible TextView whose text matches exactly, through
                // performClick, which runs its listener even when the view is disabled or covered,
                // unlike a real touch.
                step.has("tap") -> find { it is TextView && it.text.toString() == text("tap") }.performClick()
                step.has("type") -> (find { it is EditText && it.hint?.toString() == text("into") } as EditText).setText(text("type"))
                step.has("notification") -> shadowOf(app.getSystemService(NotificationManager::class.java))
                    .allNotifications[step.getInt("notification")].contentIntent.send()
                step.has("back") -> Page.pressBack(front())
                step.has("release") -> step.getJSONObject("release").let { r ->
                    stub.releases.publish(r.getString("version"), r.getInt("code"), "apk $line".toByteArray())
                }
                // Delivers the picked file as a result whether or not the front screen asked for
                // one, where Android answers only a screen that started an activity for a result.
                step.has("pick") -> shadowOf(front()).callOnActivityResult(39021, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(text("pick")))))
                step.has("grant") -> {
                    shadowOf(app).grantPermissions(text("grant"))
                    // Installing apps is a settings toggle, not a runtime permission.
                    if (text("grant") == Manifest.permission.REQUEST_INSTALL_PACKAGES) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    // Reports every permission of the last request as granted, since the array is
                    // all zeros (PERMISSION_GRANTED), even those the step did not grant; Android
                    // reports each one's own result.
                    shadowOf(front()).lastRequestedPermission?.let { p ->
                        front().onRequestPermissionsResult(p.requestCode, p.requestedPermissions, IntArray(p.requestedPermissions.size))
                    }
                }
                // The insets go only to the WebView's parent and its children, not from the
                // window's root as Android dispatches them.
                step.has("insets") -> step.getJSONObject("insets").let { i ->
                    val ime = i.optInt("ime")
                    (page!!.view.parent as View).dispatchApplyWindowInsets(WindowInsets.Builder()
                        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, i.optInt("top"), 0, 0))
                        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, ime)).setVisible(WindowInsets.Type.ime(), ime > 0).build())
                }
            }
            settle(step.optLong("wait", 1000))
        }
        stack.reversed().forEach { it.pause().stop().destroy() }
        stub.close()
    }

    private fun front() = stack.last().get()

    private fun find(match: (View) -> Boolean): View = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window, front().window)
        .firstNotNullOfOrNull { w -> Page.views(w.decorView).firstOrNull(match) } ?: error("no such view on screen")

    /// Android's part: a screen of this app is launched (the singleTask MainActivity gets
    /// onNewIntent); a web page goes to the browser; anything else is only shown.
    private fun launch(intent: Intent) {
        println("screen started: ${describe(intent)}")
        val target = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)
            ?.activityInfo?.takeIf { it.packageName == app.packageName }?.name
            ?: return if (intent.data?.scheme in setOf("http", "https")) browse(intent.dataString!!) else Unit
        stack.firstOrNull { it.get().javaClass.name == target && target.endsWith(".MainActivity") }?.let { main ->
            while (stack.last() !== main) stack.removeAt(stack.size - 1).pause().stop().destroy()
            main.newIntent(intent)
            if (stopped.remove(main)) { main.restart(); main.resume(); main.windowFocusChanged(true) }
            return
        }
        stack.lastOrNull()?.pause()?.windowFocusChanged(false)
        val next = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), intent.setClassName(app, target)).setup()
        next.windowFocusChanged(true)
        stack.lastOrNull()?.let { stopped += it.stop() }
        stack += next
    }

    /// The browser's part: fetch the page from the stand-in; a return link to the app is opened.
    private fun browse(url: String) {
        browserUrl = url
        val conn = Http().connect("GET", url).apply { instanceFollowRedirects = false }
        val location = conn.getHeaderField("Location")
        val body = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() }
        println("browser: $url -> ${conn.responseCode} ${location ?: body.orEmpty().take(200)}")
        // An http Location is printed but not followed as a browser would; any other scheme is
        // handed to launch, as a browser passes an app link to Android.
        if (location != null && !location.startsWith("http")) launch(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
    }

    private fun describe(intent: Intent) = listOfNotNull(intent.component?.shortClassName ?: intent.action, intent.dataString,
        intent.extras?.let { b -> b.keySet().joinToString(", ", "{", "}") { "$it=${b.get(it)}" } }).joinToString(" ")

    private fun settle(quietMs: Long = 1000) {
        var last = System.currentTimeMillis()
        Page.settle(60_000) {
            if (report()) last = System.currentTimeMillis()
            System.currentTimeMillis() - last > quietMs
        }
    }

    private fun report(): Boolean {
        var any = false
        val say = { key: Any, value: Any, line: String -> if (printed.put(key, value) != value) { println(line); any = true } }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { any = true; launch(it) }
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            any = true
            println("service started: ${describe(intent)}")
            val name = intent.component!!.className
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().get() }
                .onStartCommand(intent, 0, ++startId)
        }
        stack.mapNotNull { runCatching { Page(it.get()) }.getOrNull() }.forEach { page ->
            val web = page.shadow
            // The page's part: each load of the entry page fetches it and bridge.js through the
            // app's asset gate, then finishes.
            val loads = web.reloadInvocations + (if (web.lastLoadedUrl != null) 1 else 0)
            if (printed.put(page.view, loads) != loads) {
                listOf("index.html", "bridge.js").forEach { name ->
                    val r = web.webViewClient.shouldInterceptRequest(page.view, Page.request(web.lastLoadedUrl.replace("index.html", name)))
                    println("page loads $name -> ${r?.statusCode} ${r?.mimeType}")
                }
                web.performSuccessfulPageLoadClientCallbacks()
            }
            val scripts = web.scripts.toList()
            scripts.drop(printed.put(web, scripts.size) as Int? ?: 0).forEach { script ->
                any = true
                val events = Page.eventsIn(script)
                when {
                    script.startsWith("window.POS && window.POS.receive(") -> println("reply: ${Page.replyIn(script)}")
                    events.isNotEmpty() -> events.forEach { println("event: ${it.name} ${it.detail ?: ""}") }
                    else -> println("page runs: ${script.take(160)}")
                }
            }
        }
        stack.filter { it.get().isFinishing }.forEach { c ->
            any = true
            println("screen finished: ${c.get().javaClass.simpleName}")
            val wasFront = c === stack.last()
            stack.remove(c)
            c.pause().stop().destroy()
            if (wasFront) stack.lastOrNull()?.let { stopped.remove(it); it.restart(); it.resume(); it.windowFocusChanged(true) }
        }
        val shown = { v: View -> Page.views(v).filterIsInstance<TextView>().joinToString(" | ") { it.text.ifEmpty { it.hint ?: "" }.toString() } }
        stack.lastOrNull()?.get()?.takeIf { a -> runCatching { Page(a) }.isFailure }?.let { a ->
            shown(a.window.decorView).let { say(a, it, "${a.javaClass.simpleName} shows: $it") }
        }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d -> shown(d.window!!.decorView).let { say(d, it, "dialog shows: $it") } }
        return any
    }
}
