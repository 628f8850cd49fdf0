package com.welrenor.mobile

import com.welrenor.mobile.ui.MainActivity
import com.welrenor.stubs.Page
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun starts() {
        TestService.stub
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = Page(c.get())
        println("REPLY " + page.send("local.status"))
        println("REPLY " + page.send("nope"))
        page.events().forEach { println("EVENT ${it.name} ${it.detail}") }
    }
}
