/*
 * Part of the service stand-in (see ServiceStub.kt): the app's latest release and its APK, which
 * the start and the tests publish.
 */
package com.welrenor.stubs

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ReleaseRoutes(private val stub: ServiceStub) {
    private val apks = ConcurrentHashMap<Int, ByteArray>()
    @Volatile private var latest: JSONObject? = null

    /// Makes this the latest release; publishing a code again replaces its APK.
    fun publish(version: String, code: Int, apk: ByteArray) {
        apks[code] = apk
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        latest = JSONObject().put("version", version).put("code", code).put("sha256", sha)
            .put("url", "${stub.url}/api/app/releases/$code.apk")
    }

    init {
        stub.route("GET", "/api/app/release") { latest ?: throw ServiceStub.Failure(404, "还没有发布的版本") }
        stub.route("GET", "/api/app/releases/(\\d+)\\.apk") { c ->
            apks[c.groups[0].toInt()] ?: throw ServiceStub.Failure(404, "没有这个版本")
        }
    }
}
