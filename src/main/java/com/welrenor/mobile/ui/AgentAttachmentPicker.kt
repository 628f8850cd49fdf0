package com.welrenor.mobile.ui

import android.app.Activity
import android.content.Intent
import java.io.File
import org.json.JSONObject

class AgentAttachmentPicker(private val activity: Activity, private val isCurrent: (Long) -> Boolean) {
    fun pick(kind: String, ticket: Long): JSONObject = TODO()
    fun result(resultCode: Int, data: Intent?) {}
    fun file(id: String, ticket: Long, original: Boolean): File = TODO()
    fun close() {}
}
