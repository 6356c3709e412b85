/*
 * Converts between JSON text and objects through one Moshi instance that is built once. Parsing
 * gets an adapter for a class or Type. Writing splits collections and maps by hand, so each
 * element uses its own runtime class.
 */
package com.ixsalia.util.common

import com.ixsalia.models.AddressProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * JSON 与对象互转 (Moshi)
 */
object JsonUtil {

    /**
     * Factories added here are tried in order before the reflective KotlinJsonAdapterFactory,
     * which is added last.
     */
    private val moshi: Moshi = Moshi.Builder()
        // Moshi 只认 List/Collection 声明的字段，ArrayList 字段按元素类型当作 List 读写
        .add(JsonAdapter.Factory { type, annotations, moshi ->
            if (annotations.isEmpty() && Types.getRawType(type) == ArrayList::class.java)
                // For an ArrayList of Item this returns Moshi's List adapter for Item; returning
                // null lets the next factory try. Fields with annotations are left to their own
                // adapters.
                moshi.adapter<Any>(Types.newParameterizedType(List::class.java, Types.collectionElementType(type, Collection::class.java)))
            else null
        })
        // 地区数据 (AddressProvider) 用自己的读取方法
        .add(AddressProvider.Country.CountryJsonAdapter())
        .add(AddressProvider.Province.ProvinceJsonAdapter())
        .add(AddressProvider.City.CityJsonAdapter())
        .add(AddressProvider.District.DistrictJsonAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * 解析 JSON 文本, 文本为空时返回 null; 格式不对时抛出异常
     */
    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        // Whitespace-only text also returns null, without calling Moshi.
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
        // 集合的元素类型运行时已擦除，逐个按元素自己的类型转换
        if (value is Collection<*>) {
            // Each element goes through toJson again, so a list of mixed classes writes each
            // item's own fields; an empty collection gives [].
            return value.joinToString(",", "[", "]") { toJson(it) }
        }
        if (value is Map<*, *>) {
            // Keys are written as JSON strings through toString, e.g. a key 1 becomes "1"; a null
            // key becomes the quoted string "null".
            return value.entries.joinToString(",", "{", "}") { toJson(it.key.toString()) + ":" + toJson(it.value) }
        }
        // The runtime class decides the fields, so a subclass writes its own fields even when it
        // is passed as a base type.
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
