package com.welrenor.mobile.ui

import android.app.Activity
import org.json.JSONObject

class AgentPhotoLibrary(private val activity: Activity, private val isCurrent: (Long) -> Boolean) {
    fun list(payload: JSONObject, ticket: Long): JSONObject = TODO()
    fun select(payload: JSONObject, ticket: Long, picker: AgentAttachmentPicker): JSONObject = TODO()
    fun permissionResult() {}
    fun close() {}
}
