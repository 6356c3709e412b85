/*
 * Loads and saves the current shop's profile as one key-value row per field in T_SHOP_SETTING.
 * ShopInfo carries the fields, and both its values() order and its setValue indexes follow KEYS.
 * That is how getShopInfo maps each stored key back to its field and how saveShopInfo writes field
 * i under KEYS[i]. parseShopInfo builds a ShopInfo from a cloud JSON reply without touching the
 * database.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.model.SqlModel;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Objects;

/**
 * 当前店铺的资料（店铺资料页编辑），保存在店铺设置表（T_SHOP_SETTING）中，每项一个键（KEYS）
 */
public class ShopDataStore extends SqlModel {
    public static final String KEY_NAME = "shop_name";
    public static final String KEY_ADDRESS = "shop_address";
    public static final String KEY_PHONE = "shop_phone";
    /** 依次对应 ShopInfo 的各项（见 values / setValues） */
    private static final String[] KEYS = {KEY_NAME, "shop_type", "shop_crowd_oriented", "shop_industry",
            "shop_province", "shop_city", "shop_district", KEY_ADDRESS, KEY_PHONE, "shop_email", "shop_roc_no",
            "shop_gst_reg_no"};

    /**
     * 店铺类型：1 单店，2 连锁（直营），3 加盟
     */
    public static class ShopType {
        public static boolean isValid(int shopType) {
            // Accepts only 1 to 3, so 0 (type not chosen) is invalid.
            return shopType >= 1 && shopType <= 3;
        }
    }

    /**
     * 店铺资料，没有设置的项为空串，店铺类型未选时为 0。经营类别（industry）和面向人群（crowdOriented）
     * 是逗号分隔的编码。
     */
    public static class ShopInfo {
        /** 店铺 id */
        public long id;
        public String shopName = "";
        public int shopType;
        public String crowdOriented = "";
        public String industry = "";
        public String province = "";
        public String city = "";
        public String district = "";
        public String detailedAddress = "";
        public String tel = "";
        public String email = "";
        public String rocNo = "";
        public String gstRegNo = "";

        /** 完整地址：省、市、区和详细地址连在一起 */
        public String getAddress() {
            return province + city + district + detailedAddress;
        }

        /**
         * The order must match KEYS. shopType is written as text, so an unchosen type is stored as
         * "0".
         */
        String[] values() {
            return new String[]{shopName, String.valueOf(shopType), crowdOriented, industry, province, city, district,
                    detailedAddress, tel, email, rocNo, gstRegNo};
        }

        void setValue(String key, String value) {
            // An unknown key gives index -1 and falls through to default, so it is ignored.
            switch (Arrays.asList(KEYS).indexOf(key)) {
                case 0: shopName = value; break;
                // An empty value reads as 0; any other non-numeric text throws
                // NumberFormatException.
                case 1: shopType = value.isEmpty() ? 0 : Integer.parseInt(value); break;
                case 2: crowdOriented = value; break;
                case 3: industry = value; break;
                case 4: province = value; break;
                case 5: city = value; break;
                case 6: district = value; break;
                case 7: detailedAddress = value; break;
                case 8: tel = value; break;
                case 9: email = value; break;
                case 10: rocNo = value; break;
                case 11: gstRegNo = value; break;
                default: break;
            }
        }

        /** 各项都相同（null 与空串相同）；id 不比较 */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ShopInfo)) {
                return false;
            }
            String[] values = values();
            String[] others = ((ShopInfo) o).values();
            for (int i = 0; i < values.length; i++) {
                // Null and "" compare equal, so a null email equals an empty one.
                if (!Objects.equals(values[i] == null ? "" : values[i], others[i] == null ? "" : others[i])) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Equal infos always have the same shopType, so this agrees with equals, though many
            // unequal infos share a hash.
            return shopType;
        }
    }

    public ShopDataStore(Context context) {
        super(context, "T_SHOP_SETTING");
    }

    public ShopInfo getShopInfo() {
        ShopInfo info = new ShopInfo();
        // Throws NumberFormatException if the shop ID is not numeric.
        info.id = Long.parseLong(getShopId());
        // The shop ID is bound first, then all 12 keys, with one placeholder per key in the in
        // list.
        String[] args = new String[KEYS.length + 1];
        args[0] = getShopId();
        System.arraycopy(KEYS, 0, args, 1, KEYS.length);
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < KEYS.length; i++) {
            marks.append(", ?");
        }
        Cursor cursor = getDatabase().rawQuery("select sKey, sValue from T_SHOP_SETTING where nShopID = ? "
                + "and sKey in (" + marks + ")", args);
        try {
            while (cursor.moveToNext()) {
                // A key absent from the table leaves its field at the default, and a null stored
                // value is read as "".
                info.setValue(cursor.getString(0), cursor.getString(1) == null ? "" : cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return info;
    }

    /**
     * 保存全部资料，成功时返回 true
     */
    public boolean saveShopInfo(ShopInfo info) {
        String[] values = info.values();
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            for (int i = 0; i < KEYS.length; i++) {
                ContentValues row = new ContentValues();
                row.put("nShopID", getShopId());
                row.put("sKey", KEYS[i]);
                row.put("sValue", values[i] == null ? "" : values[i]);
                row.put("nOperationTime", System.currentTimeMillis());
                // A failed write returns before setTransactionSuccessful, so endTransaction rolls
                // back the keys already written in this call and the stored profile stays as it
                // was.
                if (database.insertWithOnConflict("T_SHOP_SETTING", null, row, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    return false;
                }
            }
            database.setTransactionSuccessful();
            return true;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 云端返回的店铺资料（键同上传时：shop_name、shop_type、cursine 为经营类别、crowd_oriented、
     * country 为省份、city、area 为区县、address 为详细地址），没有的项为空串
     */
    public ShopInfo parseShopInfo(JSONObject json, String shopId) {
        ShopInfo info = new ShopInfo();
        info.id = Long.parseLong(shopId);
        info.shopName = json.optString("shop_name");
        // optInt gives 0 when shop_type is missing or not a number, which means type not chosen;
        // missing string keys come back as "".
        info.shopType = json.optInt("shop_type");
        info.industry = json.optString("cursine");
        info.crowdOriented = json.optString("crowd_oriented");
        info.province = json.optString("country");
        info.city = json.optString("city");
        info.district = json.optString("area");
        // Phone, email and the two registration numbers are not read from the JSON, so they stay
        // "".
        info.detailedAddress = json.optString("address");
        return info;
    }
}
