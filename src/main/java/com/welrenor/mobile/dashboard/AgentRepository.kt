package com.welrenor.mobile.dashboard

import com.welrenor.mobile.PhoneApp
import java.io.File
import org.json.JSONObject

class AgentRepository(
    private val app: PhoneApp,
    private val attachmentFile: (id: String, originalQuality: Boolean, ticket: Long) -> File,
    private val publishAgent: (event: String, data: JSONObject, ticket: Long) -> Unit,
) {
    fun identityGeneration(): Long = 0
    fun isIdentityCurrent(ticket: Long): Boolean = true
    fun isWrite(action: String): Boolean = false
    fun dispatch(action: String, payload: JSONObject, ticket: Long): Any = TODO()
    fun uploadAttachment(payload: JSONObject, file: File, ticket: Long): JSONObject = TODO()
    fun pause() {}
    fun close() {}
}
