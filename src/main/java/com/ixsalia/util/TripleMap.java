/*
 * Keeps one table row as an insertion-ordered map from each key to a one-entry map of flag to
 * value.
 */
package com.ixsalia.util;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 表格的一行：每个键（列名）对应一个值和一个标记（如该格有错误），
 * get(键) 得到以标记为键的值。
 */
public class TripleMap<K, B, V> {
    private final LinkedHashMap<K, HashMap<B, V>> cells = new LinkedHashMap<>();

    public void put(K key, B flag, V value) {
        // Each put builds a new cell, so repeating a key drops its earlier flag and value.
        HashMap<B, V> cell = new HashMap<>();
        cell.put(flag, value);
        cells.put(key, cell);
    }

    /**
     * 没有这个键时为空表
     */
    public HashMap<B, V> get(K key) {
        HashMap<B, V> cell = cells.get(key);
        return cell == null ? new HashMap<>() : cell;
    }
}
