package com.welrenor.mobile.dashboard

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.welrenor.mobile.PhoneApp
import org.json.JSONArray
import org.json.JSONObject

/// The ledger of the account in use when opened; amounts are kept in cents so totals add up exactly.
class FinanceStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "finance-${PhoneApp.of(context).configStore.partition()}.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE entry (id INTEGER PRIMARY KEY AUTOINCREMENT, cents INTEGER NOT NULL, category TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun dispatch(action: String, payload: JSONObject): JSONObject {
        when (action) {
            "finance.add" -> {
                val cents = Math.round(requireNotNull(payload.optString("amount").toDoubleOrNull()) { "请输入有效金额" } * 100)
                require(cents != 0L) { "金额不能为零" }
                val category = payload.optString("category").trim()
                require(category.isNotEmpty()) { "请选择分类" }
                writableDatabase.execSQL("INSERT INTO entry (cents, category) VALUES (?, ?)", arrayOf(cents, category))
            }
            "finance.delete" -> writableDatabase.execSQL("DELETE FROM entry WHERE id = ?", arrayOf(payload.optLong("id")))
        }
        val entries = JSONArray()
        var total = 0L
        readableDatabase.rawQuery("SELECT id, cents, category FROM entry ORDER BY id DESC", null).use { c ->
            while (c.moveToNext()) {
                total += c.getLong(1)
                entries.put(JSONObject().put("id", c.getLong(0)).put("amount", c.getLong(1) / 100.0).put("category", c.getString(2)))
            }
        }
        return JSONObject().put("entries", entries).put("total", total / 100.0)
    }
}
