/*
 * Gives implementers shared helpers over their database connection. rawQuery and queryCursor run
 * SQL that a lambda builds at call time, with no bind arguments, and execSql runs a statement. The
 * Cursor extensions read rows: yieldList continues from the cursor's current position, first and
 * readFirst jump to the first row, and the column readers look columns up by name. contentValues
 * copies one row and keeps its numeric and null types. The set operator chooses a ContentValues
 * put overload from the runtime type of the value.
 */
package com.ixsalia.db.base

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

/**
 * 直接在 [database] 上执行 SQL 的类共用的写法：查询、执行、逐行读取游标、复制和修改 ContentValues。
 */
interface DaoTraits {
    val database: SQLiteDatabase

    /** 执行查询，调用方负责关闭游标 */
    fun rawQuery(sql: () -> String): Cursor = database.rawQuery(sql(), null)

    fun execSql(sql: () -> String) = database.execSQL(sql())

    /** 从当前位置起逐行转换 */
    fun <T> Cursor.yieldList(transform: (Cursor) -> T): List<T> {
        // A negative count would make the ArrayList constructor throw, so it is clamped to zero
        // and used only as a starting capacity.
        val list = ArrayList<T>(count.coerceAtLeast(0))
        // This does not rewind the cursor. A fresh cursor at position -1 yields every row, but one
        // that was already moved yields only the rows after it.
        while (moveToNext()) {
            list.add(transform(this))
        }
        return list
    }

    /** 转换第一行，没有数据时抛出 NoSuchElementException */
    fun <T> Cursor.first(transform: (Cursor) -> T): T {
        // moveToFirst rewinds even after earlier moves, and it returns false only when the cursor
        // has no rows.
        if (!moveToFirst()) {
            throw NoSuchElementException("cursor is empty")
        }
        return transform(this)
    }

    /** 同 [rawQuery] */
    fun queryCursor(sql: () -> String): Cursor = rawQuery(sql)

    /** 在第一行上读取，没有数据时为 null */
    fun <T> Cursor.readFirst(read: Cursor.() -> T): T? = if (moveToFirst()) read() else null

    /** 空值为空串 */
    fun Cursor.readString(column: String): String = nullableString(column) ?: ""

    fun Cursor.nullableString(column: String): String? {
        // An unknown column name throws IllegalArgumentException, rather than returning -1 as a
        // missing column.
        val index = getColumnIndexOrThrow(column)
        return if (isNull(index)) null else getString(index)
    }

    /** 空值为 0 */
    fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))

    /** 当前行的全部列 */
    fun Cursor.contentValues(): ContentValues {
        val values = ContentValues()
        DatabaseUtils.cursorRowToContentValues(this, values)
        // cursorRowToContentValues 把数值读成字符串，这里按列的实际类型放回
        for (i in 0 until columnCount) {
            // STRING and BLOB columns keep what cursorRowToContentValues stored. For example, an
            // INTEGER column holding 5 ends up as Long 5 instead of the string "5".
            when (getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> values.put(getColumnName(i), getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> values.put(getColumnName(i), getDouble(i))
                Cursor.FIELD_TYPE_NULL -> values.putNull(getColumnName(i))
            }
        }
        return values
    }

    /**
     * The copy constructor gives a separate map, so later puts on the copy leave the source
     * unchanged.
     */
    fun ContentValues.copy(): ContentValues = ContentValues(this)

    operator fun ContentValues.set(key: String, value: Any?) {
        // The branch is chosen by runtime type. For example, values["qty"] = 3 stores Int 3, and a
        // String or any other unlisted type is stored as its toString() text.
        when (value) {
            null -> putNull(key)
            is Long -> put(key, value)
            is Int -> put(key, value)
            is Double -> put(key, value)
            is Float -> put(key, value)
            is Boolean -> put(key, value)
            is ByteArray -> put(key, value)
            else -> put(key, value.toString())
        }
    }
}
