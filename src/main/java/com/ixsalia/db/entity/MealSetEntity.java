package com.ixsalia.db.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 套餐商品。套餐内的单品保存在 t_product.sSpareField3，格式为
 * [{"productID":1,"productName":"可乐","qty":1}, ...]
 */
public class MealSetEntity extends ProductEntity {
    /** 本次点单选中的套餐单品，默认为套餐设置的单品 */
    private String productItemListTemporary;

    public MealSetEntity(long ID, String name, String name2, double price, int status, long typeID,
                         double memberPrice, String productItems) {
        super(ID, name, name2, price, 0, status, typeID, "", memberPrice, "", 0);
        this.productItemListTemporary = productItems;
    }

    /**
     * 每次解析出新的数组；内容无法解析时返回空数组
     */
    public JSONArray getProductItemListTemporary() {
        if (productItemListTemporary == null || productItemListTemporary.isEmpty()) {
            return new JSONArray();
        }
        try {
            return new JSONArray(productItemListTemporary);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * 套餐单品名称和数量，例如 "可乐x1,薯条x2"
     */
    public String getMealsetProductNameList() {
        JSONArray items = getProductItemListTemporary();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (names.length() > 0) {
                names.append(",");
            }
            names.append(item.optString("productName"));
            double qty = item.optDouble("qty", 1);
            names.append("x");
            names.append(qty == Math.rint(qty) ? String.valueOf((long) qty) : String.valueOf(qty));
        }
        return names.toString();
    }
}
