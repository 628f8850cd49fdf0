package com.welrenor.shared

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/// What waits for upload, per channel, oldest first.
class Outbox(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "outbox.db", null, 1) {

    class Item(val id: Long, val payload: String)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE queue (id INTEGER PRIMARY KEY AUTOINCREMENT, channel TEXT NOT NULL, payload TEXT NOT NULL, at_ms INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun enqueue(channel: QueueChannel, payload: String, atMs: Long) {
        writableDatabase.insertOrThrow("queue", null, ContentValues().apply {
            put("channel", channel.name)
            put("payload", payload)
            put("at_ms", atMs)
        })
    }

    fun count(channel: QueueChannel): Int = readableDatabase
        .rawQuery("SELECT COUNT(*) FROM queue WHERE channel = ?", arrayOf(channel.name))
        .use { it.moveToFirst(); it.getInt(0) }

    fun take(channel: QueueChannel, limit: Int): List<Item> = readableDatabase
        .rawQuery("SELECT id, payload FROM queue WHERE channel = ? ORDER BY id LIMIT ?", arrayOf(channel.name, limit.toString()))
        .use { c -> generateSequence { if (c.moveToNext()) Item(c.getLong(0), c.getString(1)) else null }.toList() }

    fun delete(ids: List<Long>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            ids.forEach { db.delete("queue", "id = ?", arrayOf(it.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
