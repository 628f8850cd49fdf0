package com.welrenor.mobile

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.welrenor.mobile.ui.MainActivity
import com.welrenor.stubs.*
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.*

/// One service stand-in for the whole test run, with the app pointed at it.
object TestService {
    val stub: ServiceStub by lazy {
        KeyStoreStub.install()
        ServiceStub().also { System.setProperty("welrenor.server", it.url) }
    }
}

val app get() = RuntimeEnvironment.getApplication() as PhoneApp

/// Pairs the app through the service, as signing in would.
fun pair(email: String = "user@example.com", consent: Boolean = true) {
    val body = JSONObject().put("code", TestService.stub.mintCode(email)).put("installation_id", app.configStore.installationId())
    app.configStore.enroll(app.http.json("POST", "${app.configStore.baseUrl()}/api/pairing/exchange", body), consent)
}

fun mainScreen(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

private fun Activity.on(label: String) = Page.views(window.decorView).filterIsInstance<TextView>().firstOrNull { it.text == label || it.hint == label }
fun Activity.tap(label: String) = on(label)!!.performClick()
fun Activity.type(hint: String, text: String) = on(hint)!!.setText(text)
fun Activity.shows(text: String) = assertTrue(text, Page.settle { on(text) != null })
