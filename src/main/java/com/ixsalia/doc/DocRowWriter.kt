/*
 * Turns any entity into a table row by serializing it with JsonUtil and using each JSON key as a
 * column name. The JSON field names must therefore match the table's columns.
 */
package com.ixsalia.doc

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.ixsalia.util.common.JsonUtil
import org.json.JSONObject

/**
 * 把单据对象按其 JSON（键为列名）写成表的一行，本地记录与同步的数据一致
 */
internal object DocRowWriter {

    fun toContentValues(entity: Any): ContentValues {
        val json = JSONObject(JsonUtil.toJson(entity))
        val values = ContentValues()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Int widens to Long, other non-Long numbers become Double, and Boolean becomes 1 or
            // 0. Strings, nested objects and arrays are stored as text.
            when (val value = json.get(key)) {
                JSONObject.NULL -> values.putNull(key)
                is Int -> values.put(key, value.toLong())
                is Long -> values.put(key, value)
                is Number -> values.put(key, value.toDouble())
                is Boolean -> values.put(key, if (value) 1 else 0)
                else -> values.put(key, value.toString())
            }
        }
        return values
    }

    /**
     * 插入一行；同一主键的行已存在时替换
     */
    fun insert(db: SQLiteDatabase, table: String, entity: Any) {
        // Writing the same document twice overwrites the row instead of failing.
        db.insertWithOnConflict(table, null, toContentValues(entity), SQLiteDatabase.CONFLICT_REPLACE)
    }
}
