package com.ixsalia.util.common

import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import java.io.IOException
import java.lang.reflect.Type

/**
 * JSON 与对象互转 (Moshi)
 */
object JsonUtil {

    private val moshi: Moshi = Moshi.Builder().build()

    /**
     * 解析 JSON 文本, 文本为空时返回 null; 格式不对时抛出异常
     */
    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        if (json.isNullOrBlank()) {
            return null
        }
        return moshi.adapter(clazz).fromJson(json)
    }

    /**
     * 从 reader 读一个对象
     */
    @JvmStatic
    @Throws(IOException::class)
    fun <T> fromJson(reader: JsonReader, type: Type): T? {
        return moshi.adapter<T>(type).fromJson(reader)
    }

    /**
     * 对象转 JSON 文本, null 转为 "null"
     */
    @JvmStatic
    fun toJson(value: Any?): String {
        if (value == null) {
            return "null"
        }
        return moshi.adapter(value.javaClass).toJson(value)
    }

    /**
     * 与 toJson 相同
     */
    @JvmStatic
    fun toJsonString(value: Any?): String = toJson(value)

    /**
     * 指定类型（可为泛型类型）的 JSON 转换器
     */
    fun <T> adapter(type: java.lang.reflect.Type): com.squareup.moshi.JsonAdapter<T> = moshi.adapter(type)
}
