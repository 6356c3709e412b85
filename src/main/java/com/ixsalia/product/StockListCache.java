/*
 * Keeps unsubmitted stock-document rows between visits. save turns the row list into JSON with
 * Gson and stores it in a private SharedPreferences file, under a key built from the current shop
 * id. load parses it back, so each shop sees only its own rows.
 */
package com.ixsalia.product;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsalia.basic.RootApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 出入库单中尚未提交的商品行，按店铺保存，下次打开出入库界面时恢复。提交或清空后保存空列表。
 */
public final class StockListCache {
    private static final String PREFERENCES = "stock_list_cache";
    private static final Gson GSON = new Gson();

    private StockListCache() {
    }

    private static SharedPreferences preferences() {
        return RootApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String key() {
        // The shop id is read on every call, so switching shops switches to a different saved
        // list.
        return "rows_" + RootApplication.getDbHelper().getShopId();
    }

    /**
     * 保存当前的商品行（会复制一份，之后修改列表不影响保存的内容）
     */
    public static void save(List<HashMap<String, String>> rows) {
        // apply writes in the background; a null list is stored as an empty JSON array.
        preferences().edit().putString(key(), GSON.toJson(rows == null ? new ArrayList<>() : new ArrayList<>(rows))).apply();
    }

    /**
     * 上次保存的商品行，没有时为空列表
     */
    public static List<HashMap<String, String>> load() {
        String json = preferences().getString(key(), null);
        // When nothing has been saved for this shop yet, the result is an empty list, not null.
        if (json == null) {
            return new ArrayList<>();
        }
        try {
            List<HashMap<String, String>> rows = GSON.fromJson(json, new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType());
            // Gson returns null for the stored text "null". That case and any parse error both
            // give back an empty, editable list.
            return rows == null ? new ArrayList<>() : rows;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
