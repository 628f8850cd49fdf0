/*
 * Part of the service stand-in: the account's summary, its devices and the agent's model
 * connection, for the user whose access token signs the call.
 */
package com.welrenor.stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class AccountRoutes(private val stub: ServiceStub) {
    private val modelKeys = ConcurrentHashMap<Long, String>()

    private fun devicesOf(user: ServiceStub.User) = stub.devices.values.filter { it.user == user }

    private fun model(user: Long) = modelKeys[user].let { JSONObject().put("connected", it != null).put("key_hint", it?.takeLast(4)) }

    init {
        stub.route("GET", "/api/account/summary") { c ->
            c.session().device.user.let { JSONObject().put("email", it.email).put("device_count", devicesOf(it).size) }
        }
        stub.route("GET", "/api/account/devices") { c ->
            JSONObject().put("devices", JSONArray(devicesOf(c.session().device.user).map { JSONObject().put("id", it.id) }))
        }
        stub.route("GET", "/api/agent/model") { c -> model(c.session().device.user.id) }
        stub.route("POST", "/api/agent/model") { c ->
            val user = c.session().device.user.id
            modelKeys[user] = c.json().optString("api_key").trim().ifEmpty { throw ServiceStub.Failure(400, "请填写模型密钥") }
            model(user)
        }
    }
}
