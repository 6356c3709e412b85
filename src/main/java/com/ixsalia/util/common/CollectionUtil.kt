/*
 * Generic collection helpers driven by caller-supplied Filter and KeyExtractor callbacks, so they
 * can be used from Java without lambdas. findFirst scans in iteration order and returns null when
 * nothing matches.
 */
package com.ixsalia.util.common

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.jvm.JvmStatic

object CollectionUtil {
    @JvmStatic
    fun <T> findFirst(collection: Collection<T>, filter: Filter<T>): T? {
        for (t in collection) {
            if (filter.accept(t)) {
                return t
            }
        }
        return null
    }

    interface Filter<T> {
        fun accept(value: T): Boolean
    }

    interface KeyExtractor<K, V> {
        fun extract(value: V): K
    }

    /**
     * 按 [extractor] 取得的键分组，只保留通过 [filter] 的元素，分组按首次出现的顺序排列
     */
    fun <K, V> groupBy(collection: Collection<V>, extractor: KeyExtractor<K, V>, filter: Filter<V>): HashMap<K, ArrayList<V>> {
        // A LinkedHashMap is returned behind the HashMap type, so groups keep first-seen key
        // order. Rejected elements never create an empty group.
        val result = LinkedHashMap<K, ArrayList<V>>()
        for (it in collection) {
            if (!filter.accept(it)) continue
            extractor.extract(it).let { key ->
                if (!result.containsKey(key)) {
                    result[key] = ArrayList()
                }
                result[key]!!.add(it)
            }
        }
        return result
    }
}
