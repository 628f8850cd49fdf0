/*
 * Part of the service stand-in (see ServiceStub.kt): the routes for this area.
 */
package com.welrenor.stubs

class AccountRoutes(private val stub: ServiceStub) {
    init {
    }
}
