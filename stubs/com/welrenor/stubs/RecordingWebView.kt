/*
 * Stand-in for the page's JavaScript engine, which Robolectric's WebView lacks: keeps every
 * evaluated script and answers its callback as bridge.js would (Dashboard.navigate and back over
 * a stack of screens; no window.Agent). Registered in robolectric.properties.
 */
package com.welrenor.stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()
    val screens = mutableListOf("home")

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        callback?.onReceiveValue(answer(script))
    }

    private fun answer(script: String): String {
        if ("window.Dashboard.back()" in script) {
            return if (screens.size > 1) { screens.removeAt(screens.size - 1); "true" } else "false"
        }
        if ("window.Agent" in script) return "false"
        Regex("Dashboard\\.navigate\\('([^']*)'\\)").find(script)?.let { m ->
            if (screens.last() != m.groupValues[1]) screens += m.groupValues[1]
            return "true"
        }
        return "null"
    }
}
