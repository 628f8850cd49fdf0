/*
 * Hosts the dashboard as a WebView page served only from bundled assets, and connects its
 * JavaScript to the native repositories. The page posts JSON requests through
 * NativeBridge.postMessage. Each request is routed by its action to one of several executors, runs
 * against the dashboard, finance, learning or agent code, and is answered by evaluating
 * window.POS.receive on the UI thread. Lifecycle callbacks maintain the active and closed flags,
 * two generation counters and the account partition. Worker code checks these before and after its
 * work, so results for a stopped Activity, a superseded request or a previous account are dropped.
 * Deep links and notification extras are replayed into the page after it loads, on resume and on
 * new intents, and are cleared once the page accepts them.
 */
package com.welrenor.mobile.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.view.HapticFeedbackConstants.*
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher
import com.welrenor.mobile.CollectorService
import com.welrenor.mobile.InputService
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.Status
import com.welrenor.mobile.dashboard.AgentRepository
import com.welrenor.mobile.dashboard.DashboardRepository
import com.welrenor.mobile.dashboard.FinanceStore
import com.welrenor.mobile.dashboard.StateLearningRepository
import com.welrenor.mobile.island.AgentControlNotifications
import com.welrenor.shared.ProtocolJson
import com.welrenor.shared.Question
import com.welrenor.shared.QueueChannel
import com.welrenor.shared.SelfReportAnswer
import com.welrenor.shared.flushSelfReports
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns every executor it creates and shuts all of them down in onDestroy, so tasks never outlive
 * the Activity's WebView.
 */
class MainActivity : Activity() {
  private lateinit var app: PhoneApp
  private lateinit var repository: DashboardRepository
  private lateinit var agent: AgentRepository
  private lateinit var agentAttachments: AgentAttachmentPicker
  private lateinit var agentPhotos: AgentPhotoLibrary
  private lateinit var agentGoogleAuthorization: AgentGoogleAuthorization
  private lateinit var finance: FinanceStore
  /**
   * Two threads, so two attachment actions can run at the same time without blocking other agent
   * traffic.
   */
  private val attachmentExecutor: ExecutorService = Executors.newFixedThreadPool(2) { r ->
    Thread(r, "phone-agent-attachments")
  }
  private val learning: StateLearningRepository by lazy { StateLearningRepository(app) }
  private lateinit var browser: WebView
  /**
   * True only between onResume and onStop; volatile because bridge and executor threads read it.
   */
  @Volatile private var active = false
  /**
   * Set once in onDestroy and never cleared; every late callback checks it before touching the
   * WebView.
   */
  @Volatile private var closed = false
  /**
   * Single-thread executors run the requests of one category strictly in submission order, so a
   * slow category cannot block another.
   */
  private val readExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "phone-ui-read") }
  private val cacheExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "phone-ui-cache") }
  private val ledgerExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "phone-ui-ledger") }
  private val controlExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "phone-ui-control") }
  /**
   * Pools of two let two agent reads, or two agent commands, proceed concurrently.
   */
  private val agentReadExecutor = Executors.newFixedThreadPool(2) { r -> Thread(r, "phone-agent-read") }
  private val agentCacheExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "phone-agent-cache") }
  private val agentWriteExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "phone-agent-write") }
  private val agentCommandExecutor = Executors.newFixedThreadPool(2) { r ->
    Thread(r, "phone-agent-command")
  }
  private val agentControlExecutor = Executors.newSingleThreadExecutor { r ->
    Thread(r, "phone-agent-control")
  }
  /**
   * Each dashboard.load request increments this and keeps its own value; a worker whose value no
   * longer matches has been superseded.
   */
  private val loadGeneration = AtomicLong()
  /**
   * Same scheme as loadGeneration, but for dashboard.cache requests.
   */
  private val cacheGeneration = AtomicLong()
  /**
   * Holds the baseUrl, deviceId and token triple seen at the last resume; null when no config is
   * stored.
   */
  private var uiIdentity: List<Any?>? = null
  /**
   * Stays false until the first onResume, so the first resume records the identity without
   * reloading the page.
   */
  private var knownIdentity = false
  /**
   * Cached with safeTopPx so the page is told about insets only when one of them changes.
   */
  private var imeVisible = false
  private var safeTopPx = 0
  private var updateDialog: AlertDialog? = null
  /**
   * Uptime in milliseconds of the last chart haptic that actually fired; read and written only on
   * the UI thread, inside chartHaptic.
   */
  private var lastChartHapticAt = 0L

  private val chartHapticsStore: ChartHapticsSettings by lazy { ChartHapticsSettings(this) }

  private val chartVibrator: Vibrator by lazy {
    getSystemService(VibratorManager::class.java).defaultVibrator
  }

  /**
   * A very short, faint pulse: 8 ms at amplitude 24 on the platform's 1–255 scale.
   */
  private val chartTickEffect: VibrationEffect by lazy {
    VibrationEffect.createOneShot(8L, 24)
  }

  /**
   * A slightly longer, much stronger pulse: 12 ms at amplitude 128.
   */
  private val chartStrongTickEffect: VibrationEffect by lazy {
    VibrationEffect.createOneShot(12L, 128)
  }

  /**
   * Marks chart vibrations as touch feedback when they are passed to vibrate.
   */
  private val chartTouchAttributes: VibrationAttributes by lazy {
    VibrationAttributes.Builder()
      .setUsage(VibrationAttributes.USAGE_TOUCH)
      .build()
  }

  /**
   * Kept as one lambda instance so removeObserver in onStop receives the same reference that
   * observe got in onResume.
   */
  private val updateListener = { showUpdateNotice() }

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    app = PhoneApp.of(this)
    repository = DashboardRepository(app)
    agent = AgentRepository(
      app,
      { id, originalQuality, ticket -> agentAttachments.file(id, ticket, originalQuality) },
      publishAgent = { event, data, ticket -> publishAgent(event, data, ticket) },
    )
    agentAttachments = AgentAttachmentPicker(this) { ticket ->
      !closed && agent.isIdentityCurrent(ticket)
    }
    agentPhotos = AgentPhotoLibrary(this) { ticket ->
      !closed && agent.isIdentityCurrent(ticket)
    }
    agentGoogleAuthorization = AgentGoogleAuthorization(
      this,
      agent,
      { active && !closed },
    ) { data, ticket -> publishAgent("welrenor:agent-settings-changed", data, ticket) }
    finance = FinanceStore(this)
    // A failed collector start is only logged; the dashboard still opens.
    try { CollectorService.start(this, null) } catch (e: Exception) {
      app.log.warn("start collector from dashboard failed", e)
    }
    val root = FrameLayout(this)
    root.setBackgroundColor(Color.rgb(234, 242, 252))
    // Left, right and bottom are applied as padding, but the top is not. The top inset goes to the
    // page as a CSS variable instead, so the page can draw under the status bar.
    root.setOnApplyWindowInsetsListener { view, insets ->
      val system = insets.getInsets(
        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
      )
      val ime = insets.getInsets(WindowInsets.Type.ime())
      // The larger of the navigation bar and the keyboard wins. For example, a 48 px bar with an
      // 800 px keyboard gives 800 px of bottom padding.
      val bottom = maxOf(system.bottom, ime.bottom)
      view.setPadding(system.left, 0, system.right, bottom)
      val visible = insets.isVisible(WindowInsets.Type.ime())
      if (imeVisible != visible || safeTopPx != system.top) {
        imeVisible = visible
        safeTopPx = system.top
        // The listener is installed before the WebView exists, hence the initialization check. Any
        // change seen before the page loads still reaches it through resumeUi.
        if (::browser.isInitialized && !closed) browser.evaluateJavascript(windowInsetsScript(), null)
      }
      // Consume the already-padded edges so the WebView does not apply them again.
      insets.inset(system.left, 0, system.right, bottom)
    }
    // Remote debugging of the page is enabled only in debuggable builds.
    WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    browser = WebView(this).apply {
      setBackgroundColor(Color.rgb(234, 242, 252))
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        // Dashboard pages are loaded only through app-owned HTTPS asset paths.
        allowFileAccess = false
        allowContentAccess = false
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        javaScriptCanOpenWindowsAutomatically = false
        setSupportMultipleWindows(false)
        mediaPlaybackRequiresUserGesture = true
        // Together with the no-store header, every asset is read again from the APK on each load.
        cacheMode = WebSettings.LOAD_NO_CACHE
      }
      // Exposes NativeBridge to page scripts as the global WelreNorNative; onDestroy removes it
      // before destroying the WebView.
      addJavascriptInterface(NativeBridge(), "WelreNorNative")
      webViewClient = object : WebViewClient() {
        override fun shouldInterceptRequest(
          view: WebView,
          request: WebResourceRequest,
        ): WebResourceResponse? {
          // Every request receives a local response, so nothing leaves the device. Only GET over
          // https on HOST under /dashboard/ with a listed name is served. For example,
          // /dashboard/app.css is served as text/css, while an unlisted path or another host gets
          // an empty 403.
          val url = request.url
          // For a path outside /dashboard/, removePrefix returns it unchanged, but the check below
          // rejects it before it is looked up.
          val name = url.path?.removePrefix("/dashboard/")
          if (request.method != "GET" || url.scheme != "https" ||
            url.host != HOST || url.path?.startsWith("/dashboard/") != true
          ) return blocked(403, "Forbidden")
          // Lookup in the allowlist; an exact name match is required.
          val mime = ASSETS[name] ?: return blocked(403, "Forbidden")
          return try {
            // The policy allows scripts, fonts and styles only from this origin, and images from
            // this origin or data URIs. connect-src 'none' stops the page from making network
            // calls; it reaches native code only through the bridge.
            WebResourceResponse(
              mime,
              "UTF-8",
              200,
              "OK",
              mapOf(
                "Cache-Control" to "no-store",
                "X-Content-Type-Options" to "nosniff",
                "Content-Security-Policy" to "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; font-src 'self'; connect-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'; frame-src 'none'",
              ),
              assets.open("dashboard/$name"),
            )
          } catch (e: Exception) {
            // A name that is listed but not present in the APK's assets is answered with 404.
            blocked(404, "Not Found")
          }
        }

        override fun shouldOverrideUrlLoading(
          view: WebView,
          request: WebResourceRequest,
        ): Boolean {
          // Only navigation to the dashboard entry page may load in the WebView; returning true
          // below cancels every other navigation.
          if (request.url.toString() == "${BASE}index.html") return false
          val target = request.url
          // A link goes to an external app only if it is a main-frame tap with a user gesture on
          // another host using https, http or mailto. Anything else is silently dropped.
          if (request.isForMainFrame && request.hasGesture() &&
            target.host != HOST &&
            target.scheme in setOf("https", "http", "mailto")
          ) {
            try {
              startActivity(Intent(Intent.ACTION_VIEW, target))
            } catch (e: Exception) {
              // Reached when no installed app can handle the link.
              app.log.warn("cannot open message link")
            }
          }
          return true
        }

        override fun onPageFinished(view: WebView, url: String) {
          // Also undoes the INVISIBLE set by onResume after an account switch, so the reloaded
          // page shows only once it has finished.
          view.visibility = View.VISIBLE
          // A page load can happen while an Activity is stopped.  Never touch the
          // hosted JavaScript context after that lifecycle edge.
          if (url == "${BASE}index.html" && active) {
            // Replays resume state and any pending intent actions into the freshly loaded page;
            // the ones already run from onResume may have found no page yet.
            resumeUi()
            connectionReturn()
            stateIslandReturn()
            agentControlReturn()
          }
        }

        override fun onRenderProcessGone(
          view: WebView,
          detail: RenderProcessGoneDetail,
        ): Boolean {
          // The WebView is unusable after its renderer dies. It is detached and destroyed, and
          // recreate() rebuilds the Activity with a new one. Returning true reports the crash as
          // handled, so the app process keeps running.
          app.log.warn("dashboard renderer exited; collector remains active")
          (view.parent as? ViewGroup)?.removeView(view)
          view.destroy()
          recreate()
          return true
        }
      }
      webChromeClient = object : WebChromeClient() {
        override fun onConsoleMessage(message: ConsoleMessage): Boolean {
          // Only error-level messages are logged, and only their line number, never the message
          // text. Returning true suppresses the default console output.
          if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            app.log.warn("dashboard javascript error at line ${message.lineNumber()}")
          }
          return true
        }
      }
    }
    root.addView(
      browser,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      ),
    )
    setContentView(root)
    // The pale page background needs dark system bar icons.
    window.insetsController?.setSystemBarsAppearance(
      WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
      WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
    )
    // Back asks the page to handle navigation first. The callback's result is the JSON text of the
    // boolean, so anything but "true" closes the Activity.
    onBackInvokedDispatcher.registerOnBackInvokedCallback(
      OnBackInvokedDispatcher.PRIORITY_DEFAULT,
    ) {
      browser.evaluateJavascript(
        "!!(window.Dashboard && window.Dashboard.back && window.Dashboard.back())",
      ) { result -> if (result != "true") finish() }
    }
    browser.loadUrl("${BASE}index.html")
    // An activation link opens the pairing screen. Otherwise a missing config sends the user to
    // account setup, while the dashboard stays behind it.
    if (!openDeviceActivation(intent) && app.configStore.load() == null) {
      startActivity(Intent(this, AccountActivity::class.java))
    }
  }

  override fun onResume() {
    super.onResume()
    // Set before the page is notified, so bridge work started by the resume event passes its
    // active checks.
    active = true
    app.agentControls.start()
    app.updates.observe(updateListener)
    app.updates.check(false)
    if (::browser.isInitialized) {
      browser.onResume()
      val identity = app.configStore.load()?.let { c ->
        listOf(c.baseUrl, c.deviceId, c.token)
      }
      // An identity change since the last resume means the account was switched elsewhere. Bumping
      // both generations and cancelling the repository discards in-flight dashboard work for the
      // old account.
      if (knownIdentity && identity != uiIdentity) {
        loadGeneration.incrementAndGet()
        cacheGeneration.incrementAndGet()
        repository.cancel()
        // The close is queued on the ledger executor, so finance tasks already submitted, which
        // hold the old store, finish before it closes.
        finance.let { old -> ledgerExecutor.execute { old.close() } }
        finance = FinanceStore(this)
        // The same call postMessage uses to take an agent ticket; the returned value is not used
        // here.
        agent.identityGeneration()
        // An epoch check cannot remove already-submitted JavaScript.  Covering
        // the WebView until the new WebView context is ready avoids a visible
        // flash of the previous account after switching.
        browser.visibility = View.INVISIBLE
        browser.reload()
      }
      knownIdentity = true
      uiIdentity = identity
      // May run before the page has loaded; onPageFinished repeats these calls once it has.
      resumeUi()
      stateIslandReturn()
      agentControlReturn()
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) showUpdateNotice()
  }

  private fun showUpdateNotice() {
    // At most one dialog is shown, and only while the Activity is resumed, focused and not
    // finishing.
    if (!active || !hasWindowFocus() || isFinishing || updateDialog != null) return
    // claimNotice yields null when there is nothing to show, which ends the call.
    val release = app.updates.claimNotice() ?: return
    updateDialog = AlertDialog.Builder(this)
      .setTitle("发现新版本")
      .setMessage("Personal OS ${release.version} 可以更新")
      .setNegativeButton("稍后", null)
      .setPositiveButton("更新") { _, _ ->
        startActivity(AppUpdateActivity.intent(this, release))
      }
      .show()
      .also { dialog -> dialog.setOnDismissListener { updateDialog = null } }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent, so the return handlers below read the new extras and data.
    setIntent(intent)
    if (!openDeviceActivation(intent)) {
      connectionReturn()
      stateIslandReturn()
      agentControlReturn()
    }
  }

  private fun openDeviceActivation(intent: Intent): Boolean {
    // Only a VIEW intent whose data yields a code for the welrenor-trial scheme counts as
    // activation; everything else returns false.
    if (intent.action != Intent.ACTION_VIEW) return false
    val dataString = intent.dataString ?: return false
    val code = DevicePairingState.browserReturnCode(dataString, "welrenor-trial")
      ?: return false
    // Consume the link before handing the code to another Activity so it is
    // not handled again.
    intent.data = null
    startActivity(Intent(this, AccountActivity::class.java)
      .putExtra("open_section", "pair")
      .putExtra("device_pairing_code", code))
    return true
  }

  private fun agentControlReturn() {
    // The conversation, the control and a stored config must all be present, and the account
    // fingerprint must match the current config. Otherwise the extras are ignored, so a
    // notification from another account opens nothing.
    val conversation = intent.getStringExtra("com.welrenor.mobile.AGENT_CONVERSATION")
      ?: return
    val control = intent.getStringExtra("com.welrenor.mobile.AGENT_CONTROL") ?: return
    val config = app.configStore.load() ?: return
    val account = intent.getStringExtra("com.welrenor.mobile.AGENT_ACCOUNT")
    if (account != AgentControlNotifications.fingerprint(config)) return
    // Both IDs must parse as UUIDs before they are placed in script, where they are also
    // JSON-quoted.
    if (runCatching {
        UUID.fromString(conversation)
        UUID.fromString(control)
      }.isFailure
    ) return
    // Only the conversation extra is removed, and only when the page reports success; that alone
    // stops later calls at the first guard. If the page is not ready, the extras stay and are
    // retried on the next page load, resume or new intent.
    browser.evaluateJavascript(
      "!!(window.Dashboard && window.Agent && " +
        "(window.Dashboard.navigate('assistant'), " +
        "window.Agent.openControl(${JSONObject.quote(conversation)},${JSONObject.quote(control)}), true))",
    ) { result -> if (result == "true") intent.removeExtra("com.welrenor.mobile.AGENT_CONVERSATION") }
  }

  private fun stateIslandReturn() {
    // Like agentControlReturn, the flag is kept until the page confirms it navigated home, so an
    // early call is retried later.
    if (!intent.getBooleanExtra("com.welrenor.mobile.OPEN_CURRENT_STATE", false)) return
    browser.evaluateJavascript(
      "!!(window.Dashboard && (window.Dashboard.navigate('home'), true))",
    ) { result -> if (result == "true") intent.removeExtra("com.welrenor.mobile.OPEN_CURRENT_STATE") }
  }

  @Deprecated("Uses the platform document picker callback")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Results for any other request code are ignored.
    if (requestCode == 39021) agentAttachments.result(resultCode, data)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Only this request code is forwarded, and the photo library receives no grant details.
    if (requestCode == 39022) agentPhotos.permissionResult()
  }

  private fun connectionReturn() {
    val uri = intent?.data ?: return
    if (intent.action == Intent.ACTION_VIEW &&
      uri.scheme == "welrenor-trial" &&
      uri.host == "agent" &&
      uri.path == "/connections" &&
      uri.query == null && uri.fragment == null
    ) {
      intent.data = null
      browser.evaluateJavascript(
        "window.dispatchEvent(new Event('welrenor:agent-connections-return'))",
        null,
      )
    }
  }

  override fun onStop() {
    // Cleared first, so workers that have not reached their active check fail it.
    active = false
    app.updates.removeObserver(updateListener)
    // Bumping both generations makes pending dashboard load and cache tasks end with
    // CancellationException.
    loadGeneration.incrementAndGet()
    cacheGeneration.incrementAndGet()
    if (::repository.isInitialized) repository.cancel()
    if (::agent.isInitialized) agent.pause()
    if (::browser.isInitialized) {
      // The page receives its pause event while its JavaScript still runs, before onPause suspends
      // the WebView.
      browser.evaluateJavascript("window.dispatchEvent(new Event('welrenor:pause'))", null)
      browser.onPause()
    }
    super.onStop()
  }

  override fun onDestroy() {
    // Set first, so bridge calls and queued UI callbacks that race teardown drop their work.
    closed = true
    repository.cancel()
    agent.close()
    agentGoogleAuthorization.close()
    agentAttachments.close()
    agentPhotos.close()
    attachmentExecutor.shutdownNow()
    // Closing through the executor before shutdown() lets queued finance tasks and then the close
    // run to completion.
    ledgerExecutor.execute { finance.close() }
    ledgerExecutor.shutdown()
    // Read and cache executors use shutdownNow, which discards queued tasks and interrupts running
    // ones. Write, command, control and ledger executors use shutdown, which lets queued work
    // finish.
    readExecutor.shutdownNow()
    cacheExecutor.shutdownNow()
    controlExecutor.shutdown()
    agentReadExecutor.shutdownNow()
    agentCacheExecutor.shutdownNow()
    agentControlExecutor.shutdownNow()
    agentWriteExecutor.shutdown()
    agentCommandExecutor.shutdown()
    browser.removeJavascriptInterface("WelreNorNative")
    (browser.parent as? ViewGroup)?.removeView(browser)
    browser.destroy()
    super.onDestroy()
  }

  /**
   * safeTopPx is in device pixels, while CSS needs density-independent ones. For example, 96 px at
   * a devicePixelRatio of 3 becomes 32px.
   */
  private fun windowInsetsScript() =
    "document.documentElement?.style.setProperty('--android-safe-top',($safeTopPx/(window.devicePixelRatio||1))+'px');" +
      "window.dispatchEvent(new CustomEvent('welrenor:ime-changed',{detail:{visible:$imeVisible}}));"

  private fun resumeUi() {
    // The settings JSON is embedded as a quoted string literal and parsed in the page, so its
    // content cannot break the surrounding script.
    val chartPreference = JSONObject.quote(chartHapticsStore.load().toJson().toString())
    browser.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent('welrenor:chart-haptics-changed',{detail:JSON.parse($chartPreference)}));" +
        windowInsetsScript() +
        "window.dispatchEvent(new Event('welrenor:resume'))",
      null,
    )
  }

  private fun publishAgent(event: String, data: JSONObject, identityTicket: Long) {
    // Checked on the calling thread to skip building the script, then again on the UI thread
    // because state can change in between. An event from a stale identity ticket is dropped.
    if (closed || !active) return
    val script =
      "window.dispatchEvent(new CustomEvent(${JSONObject.quote(event)},{detail:JSON.parse(${JSONObject.quote(data.toString())})}))"
    runOnUiThread {
      if (closed || !active || isFinishing || !agent.isIdentityCurrent(identityTicket)) return@runOnUiThread
      browser.evaluateJavascript(script, null)
    }
  }

  /**
   * The empty body and no-store header give the page nothing to cache or render for refused
   * requests.
   */
  private fun blocked(status: Int, reason: String) = WebResourceResponse(
    "text/plain",
    "UTF-8",
    status,
    reason,
    mapOf("Cache-Control" to "no-store"),
    ByteArrayInputStream(ByteArray(0)),
  )

  /**
   * Replies opened: true at once, even if the UI-thread check later skips starting the Activity.
   */
  private fun open(target: Class<out Activity>): JSONObject {
    runOnUiThread { if (active && !closed) startActivity(Intent(this, target)) }
    return JSONObject().put("opened", true)
  }

  /**
   * Absent values are written as JSONObject.NULL, so every key is always present in the reply.
   */
  private fun localStatus() = JSONObject()
    .put("serviceRunning", Status.serviceRunning)
    .put("connected", Status.connected)
    .put("configured", Status.configured)
    .put("authFailed", Status.authFailed)
    .put("recording", Status.recording)
    .put("accessibilityConnected", InputService.instance != null)
    .put("pending", Status.pending)
    .put("lastUploadWallMs", Status.lastUploadWallMs ?: JSONObject.NULL)
    .put("pausedUntilMs", Status.pausedUntilMs ?: JSONObject.NULL)
    .put("deviceId", app.configStore.deviceId() ?: JSONObject.NULL)
    .put("accountEmail", app.configStore.email() ?: JSONObject.NULL)
    .put(
      "accountKind",
      if (app.configStore.userId() != null) "account"
      else if (app.configStore.load() != null) "legacy"
      else "none",
    )

  private fun saveSelfReport(payload: JSONObject): JSONObject {
    check(app.configStore.load() != null) { "请先登录账号并连接本机" }
    // Answers may arrive either nested under "answers" or as the top-level object.
    val body = payload.optJSONObject("answers") ?: payload
    val keys = body.keys().asSequence().toSet()
    // Only keys that name a Question are read; unknown keys are ignored.
    val answers = Question.entries.filter { it.key in keys }.associateWith { q ->
      val raw = body.opt(q.key) as? Number ?: throw IllegalArgumentException("请完成${q.title}")
      val value = raw.toDouble()
      // With min 1 and max 5, 3 is accepted, while 3.5 (not integral), 6 (out of range) and NaN
      // (not finite) are rejected.
      require(
        value.isFinite() &&
          value % 1.0 == 0.0 &&
          value >= q.min &&
          value <= q.max,
      ) { "${q.title}的选项无效" }
      value.toInt()
    }
    require(answers.isNotEmpty()) { "请至少回答一道题" }
    // Wall-clock time taken once and used both as the report timestamp and as its queue time.
    val submittedAt = app.clock.wallMs()
    app.outbox.enqueue(
      QueueChannel.SELF_REPORT,
      ProtocolJson.selfReport(SelfReportAnswer(submittedAt, null, null, answers)),
      submittedAt,
    )
    // The report is already queued, so a failed upload start is only logged and the reply still
    // says queued.
    try {
      // Without a collecting device, flush self-reports directly instead of
      // starting the collector.
      if (app.configStore.canCollect()) {
        CollectorService.start(this, "com.welrenor.mobile.UPLOAD_NOW")
      } else {
        app.configStore.load()?.let { config ->
          flushSelfReports(app.http, app.outbox, config)
        }
      }
    } catch (e: Exception) {
      app.log.warn("start upload after self-report failed", e)
    }
    return JSONObject()
      .put("queued", true)
      .put("answeredAt", submittedAt)
      .put("pending", app.outbox.count(QueueChannel.SELF_REPORT))
  }


  private inner class NativeBridge {
    @JavascriptInterface
    fun chartHapticsSettings(): String {
      // Read synchronously on the bridge thread; the page receives the settings JSON as a string.
      return chartHapticsStore.load().toJson().toString()
    }

    @JavascriptInterface
    fun chartLongPressHaptic() {
      chartHaptic(CLOCK_TICK)
    }

    @JavascriptInterface
    fun chartTickHaptic() {
      chartHaptic(SEGMENT_FREQUENT_TICK)
    }

    private fun chartHaptic(feedback: Int) {
      // Taken on the bridge thread to measure how long the request waited before reaching the UI
      // thread.
      val requestedAt = SystemClock.uptimeMillis()
      runOnUiThread {
        if (closed || !active || !browser.hasWindowFocus()) return@runOnUiThread
        val preference = chartHapticsStore.load()
        if (!preference.enabled) return@runOnUiThread
        // The system-wide haptic setting is honoured, defaulting to enabled when it is absent.
        if (!browser.isHapticFeedbackEnabled ||
          Settings.System.getInt(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 0
        ) return@runOnUiThread

        val now = SystemClock.uptimeMillis()
        // Ticks are spaced by the user's interval, long presses by 200 ms. For example, with a 40
        // ms interval and the last haptic at 1000, a tick at 1030 is dropped and one at 1045
        // fires.
        val minimumInterval = if (feedback == SEGMENT_FREQUENT_TICK) {
          preference.intervalMs
        } else {
          200L
        }
        // A request that waited more than 100 ms is dropped, because it no longer matches the
        // finger position.
        if (now - requestedAt > 100L || now - lastChartHapticAt < minimumInterval) {
          return@runOnUiThread
        }
        lastChartHapticAt = now

        // With amplitude control, ticks always use a custom pulse, while a long press does so only
        // at light strength. Both then use the faint pulse unless a tick is set to strong.
        if (chartVibrator.hasAmplitudeControl() &&
          (feedback == SEGMENT_FREQUENT_TICK || preference.strength == "light")
        ) {
          val effect = if (feedback != SEGMENT_FREQUENT_TICK) {
            chartTickEffect
          } else {
            when (preference.strength) {
              "light" -> chartTickEffect
              "strong" -> chartStrongTickEffect
              else -> chartTickEffect
            }
          }
          chartVibrator.vibrate(effect, chartTouchAttributes)
        } else {
          // Without amplitude control, or for a non-light long press, "light" and "strong" remap
          // the requested constant and any other strength keeps it.
          val androidFeedback = when (preference.strength) {
            "light" -> SEGMENT_FREQUENT_TICK
            "strong" -> if (feedback == SEGMENT_FREQUENT_TICK) {
              // For example, a strong tick becomes SEGMENT_TICK and a strong long press becomes
              // LONG_PRESS.
              SEGMENT_TICK
            } else {
              LONG_PRESS
            }
            else -> feedback
          }
          browser.performHapticFeedback(androidFeedback)
        }
      }
    }

    @JavascriptInterface
    fun postMessage(raw: String) {
      // Oversized, non-JSON and badly identified messages are dropped without a reply, because
      // without a valid id the page could not match one.
      if (closed || raw.length > 65536) return
      val message = try {
        JSONObject(raw)
      } catch (e: Exception) {
        return
      }
      val id = message.optString("id")
      // The id must be 1 to 80 characters of letters, digits, underscore or hyphen, so it can be
      // echoed into the reply safely.
      if (!id.matches(Regex("[a-zA-Z0-9_-]{1,80}"))) return
      val action = message.optString("action")
      val payload = message.optJSONObject("payload") ?: JSONObject()
      // The partition, the ledger, the agent ticket and both generation values are captured here
      // on the bridge thread. The worker therefore judges the request against the state at the
      // time it was posted.
      val ownerPartition = app.configStore.partition()
      val ledger = finance
      val agentTicket = if (action.startsWith("agent.")) agent.identityGeneration() else null
      val loadVersion = if (action == "dashboard.load") {
        // A new load invalidates every earlier one and cancels the repository's current work, so
        // only the newest load continues.
        loadGeneration.incrementAndGet().also { repository.cancel() }
      } else null
      val cacheVersion = if (action == "dashboard.cache") cacheGeneration.incrementAndGet() else null
      // Order matters. For example, agent.attachments.upload goes to the attachment pool before
      // the agent write check runs, and agent.draft.save goes to agentCacheExecutor. Any other
      // agent action is routed by isWrite.
      val executor = when {
        action.startsWith("agent.attachments.") -> attachmentExecutor
        action == "dashboard.load" || action == "account.profile.summary" -> readExecutor
        action == "dashboard.cache" -> cacheExecutor
        action.startsWith("finance.") -> ledgerExecutor
        action == "agent.subscribe" || action == "agent.unsubscribe" -> agentControlExecutor
        action.startsWith("agent.draft.") ||
          action == "agent.conversation.cache" ||
          action == "agent.bootstrap.cache" ||
          action == "agent.tasks.cache" ||
          action == "agent.commands.cache" -> agentCacheExecutor
        action == "agent.commands.execute" -> agentCommandExecutor
        agentTicket != null && agent.isWrite(action) -> agentWriteExecutor
        agentTicket != null -> agentReadExecutor
        else -> controlExecutor
      }
      try {
        executor.execute {
        val response = JSONObject().put("id", id)
        try {
          // Rejects requests whose account changed between posting and running.
          check(ownerPartition == app.configStore.partition()) { "账号已切换，请刷新" }
          val data = when (action) {
            "local.status" -> localStatus()
            "selfReport.questions" -> JSONObject().put(
              "questions",
              JSONArray().apply {
                Question.entries.forEach { q ->
                  put(
                    JSONObject()
                      .put("key", q.key)
                      .put("title", q.title)
                      .put("min", q.min)
                      .put("max", q.max)
                      .put("labels", JSONArray(q.labels)),
                  )
                }
              },
            )
            "selfReport.submit" -> saveSelfReport(payload)
            "learning.bootstrap", "learning.withdraw", "learning.feedback" ->
              learning.dispatch(action, payload)
            "account.devices", "account.pair" -> {
              val section = if (action == "account.pair") {
                "pair"
              } else {
                "devices"
              }
              runOnUiThread {
                if (active && !closed && ownerPartition == app.configStore.partition()) {
                  startActivity(
                    Intent(this@MainActivity, AccountActivity::class.java)
                      .putExtra("open_section", section),
                  )
                }
              }
              JSONObject().put("opened", true)
            }
            "agent.model.open" -> {
              // The request is refused outright while inactive, and the UI-thread check covers a
              // stop that happens after this point.
              check(active) { "请返回助手页面后打开模型连接" }
              runOnUiThread {
                if (active && !closed) startActivity(
                  Intent(this@MainActivity, AccountActivity::class.java)
                    .putExtra("open_section", "model"),
                )
              }
              JSONObject().put("opened", true)
            }
            "account.profile.summary" -> {
              check(active) { "页面已离开，请返回后刷新" }
              AccountProfileClient(app.configStore, app.http).summary()
            }
            "account.open" -> open(AccountActivity::class.java)
            "dashboard.load" -> {
              // When superseded, the message lambda itself throws CancellationException. It is an
              // IllegalStateException with a null message, so the reply carries the generic error
              // and nothing is logged.
              check(loadVersion == loadGeneration.get()) { throw CancellationException() }
              check(active) { "页面已离开，请返回后刷新" }
              repository.load(
                payload.optString("date"),
                payload.optInt("days", 1),
              ).put("local", localStatus())
            }
            "dashboard.cache" -> {
              check(cacheVersion == cacheGeneration.get()) { throw CancellationException() }
              check(active) { "页面已离开，请返回后刷新" }
              val cached = repository.cached(
                payload.optString("date"),
                payload.optInt("days", 1),
              )
              // Checked again after the read, so a newer request or a stop during the read
              // discards this result.
              check(cacheVersion == cacheGeneration.get()) { throw CancellationException() }
              // With no cached data the reply data is JSON null instead of an object.
              cached?.put("local", localStatus()) ?: JSONObject.NULL
            }
            else -> if (action.startsWith("finance.")) {
              ledger.dispatch(action, payload)
            } else {
              if (agentTicket == null) throw IllegalArgumentException("不支持的操作")
              // Writes may run while the Activity is stopped so they are not lost, while reads
              // require an active page.
              check(agent.isWrite(action) || active) { "页面已离开，请返回后刷新" }
              when (action) {
                "agent.attachments.pick" ->
                  agentAttachments.pick(payload.optString("kind"), agentTicket)
                "agent.attachments.gallery" ->
                  agentPhotos.list(payload, agentTicket)
                "agent.attachments.select" ->
                  agentPhotos.select(payload, agentTicket, agentAttachments)
                "agent.attachments.upload" ->
                  agent.uploadAttachment(
                    payload,
                    agentAttachments.file(
                      payload.optString("local_id"),
                      agentTicket,
                      payload.optBoolean("original", true),
                    ),
                    agentTicket,
                  )
                "agent.connection.authorize", "agent.connection.flow" -> {
                  check(active) { "请返回助手设置后授权连接" }
                  // The dispatch result must be a JSONObject; anything else fails the cast and
                  // yields the generic error.
                  val flow = agent.dispatch(action, payload, agentTicket) as JSONObject
                  agentGoogleAuthorization.open(flow, payload, agentTicket)
                }
                else -> agent.dispatch(action, payload, agentTicket)
              }
            }
          }
          response.put("ok", true).put("data", data)
        } catch (e: OutOfMemoryError) {
          // Drop the large partially-built data graph before allocating the
          // replacement.
          response.remove("data")
          response.put("ok", false).put("error", "记录较多，暂时无法显示。请缩小日期范围后重试。")
          app.log.warn("dashboard data exceeded the UI memory budget")
        } catch (e: Exception) {
          // Only argument and state errors pass their message through, capped at 180 characters.
          // Every other error, and any null message, becomes the generic text.
          response.put("ok", false).put(
            "error",
            when (e) {
              is IllegalArgumentException,
              is IllegalStateException,
              -> e.message?.take(180)
              else -> "操作失败，请重试"
            } ?: "操作失败，请重试",
          )
          if (e !is CancellationException) {
            app.log.warn("dashboard action failed: $action (${e.javaClass.simpleName})")
          }
        }
        // Serialising a large result can run out of memory on its own, so the reply is rebuilt
        // without data.
        val receive = try {
          "window.POS && window.POS.receive(JSON.parse(${JSONObject.quote(response.toString())}))"
        } catch (e: OutOfMemoryError) {
          // Guarantee a terminal reply even when serialising the nested result
          // cannot allocate.
          response.remove("data")
          response.put("ok", false).put("error", "记录较多，暂时无法显示。请缩小日期范围后重试。")
          "window.POS && window.POS.receive(JSON.parse(${JSONObject.quote(response.toString())}))"
        }
        runOnUiThread {
          // A reply is delivered only if the Activity is alive and the account partition is
          // unchanged. For agent actions the identity ticket must also still be current; otherwise
          // the reply is dropped.
          if (closed || isFinishing || ownerPartition != app.configStore.partition()) return@runOnUiThread
          if (agentTicket != null && !agent.isIdentityCurrent(agentTicket)) return@runOnUiThread
          browser.evaluateJavascript(receive, null)
        }
      }
      } catch (e: RejectedExecutionException) {
        // An accepted bridge callback can race Activity.onDestroy; the executors
        // are already shut down.
      }
    }
  }

  private companion object {
    /**
     * Every request to this host is answered locally by shouldInterceptRequest, so the page
     * behaves as an https origin without network access.
     */
    const val HOST = "appassets.androidplatform.net"
    const val BASE = "https://$HOST/dashboard/"
    /**
     * Allowlist that maps each servable asset path under dashboard/ to its MIME type. A file
     * missing from this map is refused with 403 even if it exists in the APK.
     */
    val ASSETS = mapOf(
      "index.html" to "text/html",
      "app.css" to "text/css",
      "glass.css" to "text/css",
      "glass.js" to "application/javascript",
      "self-report.css" to "text/css",
      "bridge.js" to "application/javascript",
      "chart-gestures.js" to "application/javascript",
      "dashboard.js" to "application/javascript",
      "agent.js" to "application/javascript",
      "agent-onboarding.js" to "application/javascript",
      "agent-onboarding.css" to "text/css",
      "agent.css" to "text/css",
      "agent-markdown.js" to "application/javascript",
      "vendor/markdown-it.min.js" to "application/javascript",
      "vendor/katex.min.js" to "application/javascript",
      "vendor/texmath.js" to "application/javascript",
      "vendor/katex.min.css" to "text/css",
      "vendor/fonts/KaTeX_AMS-Regular.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Caligraphic-Bold.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Caligraphic-Regular.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Fraktur-Bold.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Fraktur-Regular.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Main-Bold.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Main-BoldItalic.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Main-Italic.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Main-Regular.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Math-BoldItalic.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Math-Italic.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_SansSerif-Bold.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_SansSerif-Italic.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_SansSerif-Regular.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Script-Regular.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Size1-Regular.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Size2-Regular.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Size3-Regular.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Size4-Regular.woff2" to "font/woff2",
      "vendor/fonts/KaTeX_Typewriter-Regular.woff2" to "font/woff2",
      "agent-model.js" to "application/javascript",
      "agent-tool-view.js" to "application/javascript",
      "agent-composer.js" to "application/javascript",
      "agent-tasks.js" to "application/javascript",
      "agent-commands.js" to "application/javascript",
      "agent-questions.js" to "application/javascript",
      "agent-settings.js" to "application/javascript",
      "agent-settings.css" to "text/css",
      "home-assistant.js" to "application/javascript",
      "home-metric-plot.js" to "application/javascript",
      "fonts/ibm-plex-mono-regular.ttf" to "font/ttf",
      "fonts/instrument-sans-regular.ttf" to "font/ttf",
      "fonts/noto-sans-sc-metrics.ttf" to "font/ttf",
      "finance.js" to "application/javascript",
      "icons.svg" to "image/svg+xml",
    )
  }
}
