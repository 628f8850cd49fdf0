package com.welrenor.mobile.ui

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.pm.PackageManager
import android.provider.MediaStore.Images.Media
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject

class AgentPhotoLibrary(private val activity: Activity, private val isCurrent: (Long) -> Boolean) {
    @Volatile private var waiting: CompletableFuture<Unit>? = null

    fun list(payload: JSONObject, ticket: Long): JSONObject {
        if (!granted()) {
            val pending = CompletableFuture<Unit>().also { waiting = it }
            activity.runOnUiThread { activity.requestPermissions(arrayOf(Manifest.permission.READ_MEDIA_IMAGES), 39022) }
            pending.get()
            if (!granted()) return JSONObject().put("granted", false)
        }
        check(isCurrent(ticket)) { "账号已切换，请刷新" }
        val photos = JSONArray()
        activity.contentResolver.query(
            Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID, Media.DISPLAY_NAME), null, null, "${Media.DATE_ADDED} DESC",
        )?.use { c -> while (c.moveToNext() && photos.length() < 60) photos.put(JSONObject().put("id", c.getLong(0)).put("name", c.getString(1))) }
        return JSONObject().put("granted", true).put("photos", photos)
    }

    fun select(payload: JSONObject, ticket: Long, picker: AgentAttachmentPicker) =
        picker.take(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, payload.getLong("id")), ticket)

    fun permissionResult() { waiting?.complete(Unit) }

    fun close() = permissionResult()

    private fun granted() = activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
}
