/*
 * Serves one item table. It reads rows in local id order and turns each into T through the row
 * function, adds rows from JSON content, and updates either the sync columns or the content of a
 * row by local id. Nothing is cached, so every read sees the latest writes.
 */
package com.server.auditor.ssh.client.database.adapters

import android.content.ContentValues
import android.database.sqlite.SQLiteOpenHelper
import com.server.auditor.ssh.client.database.models.SyncableModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Reads and writes one item table of the local database; every table has the same columns.
 */
class ItemDBAdapter<M, T : SyncableModel>(
    private val database: SQLiteOpenHelper,
    val table: String,
    private val row: (Long, Long, Int, String?, Boolean, JsonObject) -> T
) : AdapterInterface<M, T> {

    /**
     * sqlFilter is a raw WHERE clause without arguments; use closes the cursor even if a row
     * fails.
     */
    override fun getItemList(sqlFilter: String?): List<T> =
        database.readableDatabase.query(table, null, sqlFilter, null, null, null, "_id").use { cursor ->
            List(cursor.count) {
                cursor.moveToPosition(it)
                // The row function gets local id, server id, status, updated_at, shared flag and
                // parsed content, in that order; content that isn't a JSON object throws.
                row(
                    cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("id_on_server")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                    cursor.getString(cursor.getColumnIndexOrThrow("updated_at")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("is_shared")) != 0,
                    Json.parseToJsonElement(cursor.getString(cursor.getColumnIndexOrThrow("content"))).jsonObject
                )
            }
        }

    /** Adds an item; returns its local id. */
    fun add(content: JsonObject, status: Int): Long {
        val values = ContentValues().apply {
            put("content", content.toString())
            put("status", status)
        }
        // Columns not given take their defaults (id_on_server -1, not shared); a failed insert
        // throws SQLException.
        return database.writableDatabase.insertOrThrow(table, null, values)
    }

    fun updateSyncState(idInDatabase: Long, idOnServer: Long, status: Int) {
        val values = ContentValues().apply {
            put("id_on_server", idOnServer)
            put("status", status)
        }
        // An unknown local id updates nothing.
        database.writableDatabase.update(table, values, "_id = ?", arrayOf(idInDatabase.toString()))
    }

    fun updateContent(idInDatabase: Long, content: JsonObject) {
        val values = ContentValues().apply { put("content", content.toString()) }
        database.writableDatabase.update(table, values, "_id = ?", arrayOf(idInDatabase.toString()))
    }
}
