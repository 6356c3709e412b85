/*
 * Keeps the product type list as one JSON string through the app's database helper. getCachedTypes
 * reads that string with Gson into a list of string-to-string maps. saveCachedTypes writes it with
 * a Moshi adapter for List<Map<String, String>> obtained from JsonUtil.
 */
package com.ixsalia.product;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.util.common.JsonUtil;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductTypeCache {
    public static List<HashMap<String, String>> getCachedTypes() {
        List<HashMap<String, String>> typeList = new ArrayList<HashMap<String, String>>();
        String json = RootApplication.getDbHelper().getProductTypeCacheJson();
        // A null or empty stored string is not parsed, and the method returns an empty list.
        if (!TextUtils.isEmpty(json)) {
            typeList.addAll(new Gson().fromJson(json, new TypeToken<List<HashMap<String, String>>>() {}.getType()));
        }

        return typeList;
    }

    public static void saveCachedTypes(List<HashMap<String, String>> typeList) {

        final ParameterizedType type = Types.newParameterizedType(List.class,
                Types.newParameterizedType(Map.class, String.class, String.class));

        JsonAdapter<List<HashMap<String, String>>> typesJsonAdapter = JsonUtil.INSTANCE.adapter(type);
        String typesJson = typesJsonAdapter.toJson(typeList);
        RootApplication.getDbHelper().setProductTypeCacheJson(typesJson);
    }
}
