package com.ixsalia.util.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

/**
 * JSON 文本转 Map
 * 嵌套的对象和数组保持 fastjson 的类型, 其 toString 仍是 JSON 文本。
 */
public class JsonParser {

    /**
     * @return 解析出的键值; 文本为空或不是 JSON 对象时返回 null
     */
    public static HashMap<String, Object> parseToMap(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            Object parsed = JSON.parse(json);
            if (parsed instanceof JSONObject) {
                return new HashMap<>((JSONObject) parsed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 与 parseToMap 相同
     */
    public static HashMap<String, Object> parseMap(String json) {
        return parseToMap(json);
    }
}
