package com.ixsalia.util.common

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * JSON 与对象互转 (Moshi)
 */
object JsonUtil {

    private val moshi: Moshi = Moshi.Builder().add(ArrayListAdapterFactory).build()

    /**
     * Moshi 只认 List 等接口类型；实体里声明为 ArrayList 的字段按 List 读写
     */
    private object ArrayListAdapterFactory : JsonAdapter.Factory {
        override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
            if (annotations.isNotEmpty() || Types.getRawType(type) != ArrayList::class.java) {
                return null
            }
            val element = if (type is ParameterizedType) type.actualTypeArguments[0] else Any::class.java
            val list = moshi.adapter<List<Any?>>(Types.newParameterizedType(List::class.java, element))
            return object : JsonAdapter<ArrayList<Any?>>() {
                override fun fromJson(reader: JsonReader): ArrayList<Any?>? = list.fromJson(reader)?.let { ArrayList(it) }

                override fun toJson(writer: JsonWriter, value: ArrayList<Any?>?) = list.toJson(writer, value)
            }.nullSafe()
        }
    }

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
