/*
 * Part of the service stand-in: the app's latest release and its APK, published by the start and
 * the tests.
 */
package com.welrenor.stubs

import java.security.MessageDigest
import org.json.JSONObject

class ReleaseRoutes(private val stub: ServiceStub) {
    @Volatile private var latest: Pair<JSONObject, ByteArray>? = null

    fun publish(version: String, code: Int, apk: ByteArray) {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        latest = JSONObject().put("version", version).put("code", code).put("sha256", sha).put("url", "${stub.url}/api/app/release.apk") to apk
    }

    init {
        stub.route("GET", "/api/app/release(\\.apk)?") { c ->
            val (release, apk) = latest ?: throw ServiceStub.Failure(404, "还没有发布的版本")
            if (c.groups[0].isEmpty()) release else apk
        }
    }
}
