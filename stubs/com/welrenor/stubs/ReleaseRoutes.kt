/*
 * Part of the service stand-in (see ServiceStub.kt): the routes for this area.
 */
package com.welrenor.stubs

class ReleaseRoutes(private val stub: ServiceStub) {
    init {
    }

    fun publish(version: String, code: Int, apk: ByteArray) {}
}
