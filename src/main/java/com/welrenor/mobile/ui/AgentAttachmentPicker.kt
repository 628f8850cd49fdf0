package com.welrenor.mobile.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

class AgentAttachmentPicker(private val activity: Activity, private val isCurrent: (Long) -> Boolean) {
    private val dir = File(activity.cacheDir, "agent-attachments").apply { mkdirs() }
    @Volatile private var waiting: CompletableFuture<Intent?>? = null

    fun pick(kind: String, ticket: Long): JSONObject {
        // Only one picker is on screen; a pick still waiting gets "nothing picked".
        close()
        val pending = CompletableFuture<Intent?>().also { waiting = it }
        activity.runOnUiThread {
            activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (kind == "image") "image/*" else "*/*"), 39021)
        }
        return pending.get()?.data?.let { take(it, ticket) } ?: JSONObject().put("picked", false)
    }

    fun result(resultCode: Int, data: Intent?) = waiting?.complete(data.takeIf { resultCode == Activity.RESULT_OK })

    fun take(uri: Uri, ticket: Long): JSONObject {
        check(isCurrent(ticket)) { "账号已切换，请刷新" }
        val resolver = activity.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "附件"
        val bytes = checkNotNull(resolver.openInputStream(uri)) { "无法读取所选文件" }.use { it.readBytes() }
        // Named by its content: the same file picked twice is one attachment.
        val id = UUID.nameUUIDFromBytes(bytes).toString()
        File(dir, id).writeBytes(bytes)
        return JSONObject().put("picked", true).put("local_id", id).put("name", name).put("size", bytes.size)
            .put("type", resolver.getType(uri) ?: "application/octet-stream")
    }

    fun file(id: String, ticket: Long, original: Boolean): File {
        check(isCurrent(ticket)) { "账号已切换，请刷新" }
        val file = File(dir, id)
        require('/' !in id && file.isFile) { "附件已失效，请重新选择" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (original || bounds.outWidth <= 0) return file
        // Decoded at about 1600 px on the long side, which is what a phone upload can afford.
        val sample = maxOf(bounds.outWidth, bounds.outHeight) / 1600 + 1
        val bitmap = checkNotNull(BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })) { "图片无法读取" }
        return File(dir, "$id.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) } }
    }

    fun close() { waiting?.complete(null) }
}
