/*
 * Parses JSON text with fastjson into HashMaps: parseToMap for one object, parse(String, Context)
 * for a reply's data field, and parse(String) for a list of item maps. Bad input is printed and
 * returned as null, "" or an empty list rather than thrown. parseMap, parseList and parse(Object)
 * only route to these.
 */
package com.ixsalia.util.json;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON 文本转 Map
 * 嵌套的对象和数组保持 fastjson 的类型, 其 toString 仍是 JSON 文本。
 */
public class JsonParser {

    /**
     * @return 解析出的键值; 文本为空或不是 JSON 对象时返回 null
     */
    @SuppressWarnings("unchecked")
    public static <T> HashMap<String, T> parseToMap(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            Object parsed = JSON.parse(json);
            if (parsed instanceof JSONObject) {
                // Copies the entries into a new HashMap, so later changes to the result do not
                // reach the parsed object.
                return new HashMap<>((Map<String, T>) (Map<String, ?>) parsed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 接口应答 {"result", "msg_no", "message", "data"} 中的 data（JSON 文本）；应答失败、没有 data 或无法解析时返回空串
     */
    public static String parse(String json, Context context) {
        HashMap<String, Object> map = parseToMap(json);
        // Only a real boolean true in result passes; a string "true" or a missing result gives "".
        if (map == null || !Boolean.TRUE.equals(map.get("result")) || map.get("data") == null) {
            return "";
        }
        // A nested object or array turns back into JSON text through toString, and a string data
        // value is returned as is.
        return map.get("data").toString();
    }

    /**
     * 与 parseToMap 相同
     */
    public static HashMap<String, Object> parseMap(String json) {
        return parseToMap(json);
    }

    /**
     * JSON 数组（或带 data 数组的对象）转为每项一个 Map；各项的数字、布尔等简单值转为字符串。
     * 文本无法解析时返回空列表。
     */
    public static ArrayList<HashMap<String, Object>> parse(String json) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return list;
        }
        try {
            Object parsed = JSON.parse(json);
            if (parsed instanceof JSONObject) {
                // An object is replaced by its data field, so {"data":[...]} and a bare array give
                // the same list.
                parsed = ((JSONObject) parsed).get("data");
            }
            if (parsed instanceof com.alibaba.fastjson.JSONArray) {
                for (Object item : (com.alibaba.fastjson.JSONArray) parsed) {
                    // Array items that are not objects, such as plain numbers, are skipped.
                    if (item instanceof JSONObject) {
                        HashMap<String, Object> map = new HashMap<>();
                        for (Map.Entry<String, Object> entry : ((JSONObject) item).entrySet()) {
                            Object value = entry.getValue();
                            boolean nested = value instanceof JSONObject || value instanceof com.alibaba.fastjson.JSONArray;
                            // Numbers and booleans become strings, e.g. 12.5 becomes "12.5"; null
                            // values and nested objects or arrays keep their type.
                            map.put(entry.getKey(), value == null || nested ? value : String.valueOf(value));
                        }
                        list.add(map);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** 同 parse(String)，json 为 JSON 文本（或 toString 是 JSON 文本的对象） */
    public static ArrayList<HashMap<String, Object>> parse(Object json) {
        return parse(json == null ? null : json.toString());
    }

    /** 同 parse(String) */
    public static ArrayList<HashMap<String, Object>> parseList(String json) {
        return parse(json);
    }

    /** 同 parse(Object)；各项按调用方需要的 Map 类型返回（简单值都已是字符串） */
    @SuppressWarnings("unchecked")
    public static <T extends Map<String, ?>> ArrayList<T> parseList(Object json) {
        // The cast is unchecked: every item is still a HashMap of String to Object, whatever T the
        // caller names.
        return (ArrayList<T>) (ArrayList<?>) parse(json);
    }
}
