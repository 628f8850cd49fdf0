package com.welrenor.mobile

import com.welrenor.stubs.KeyStoreStub
import com.welrenor.stubs.ServiceStub
import org.json.JSONObject

/// One service stand-in for the whole test run, with the app pointed at it.
object TestService {
    val stub: ServiceStub by lazy {
        KeyStoreStub.install()
        ServiceStub().also { System.setProperty("welrenor.server", it.url) }
    }

    /// Pairs the app as the sign-in and code exchange would, for tests of what comes after.
    fun pair(app: PhoneApp, email: String = "user@example.com", consent: Boolean = true) {
        val code = stub.mintCode(email)
        val body = JSONObject().put("code", code).put("installation_id", app.configStore.installationId())
        app.configStore.enroll(app.http.json("POST", "${app.configStore.baseUrl()}/api/pairing/exchange", body), consent)
    }
}
