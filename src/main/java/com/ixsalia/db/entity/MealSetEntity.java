/*
 * A set-meal product whose component list lives in a JSON string. The original string stays
 * unchanged and is parsed on demand into fixed items and selectable groups.
 * obtProductItemOfMealSet offers the groups, and setProductListOfMealSet merges a choice with the
 * fixed items, replacing both the temporary JSON and the cached list. getProductListOfMealSet and
 * getMealsetProductNameList then read that choice, and fall back to the fixed items before any
 * choice is made.
 */
package com.ixsalia.db.entity;

import com.ixsalia.db.model.ProductDao;
import com.ixsalia.product.models.RetailProductBusinessModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 套餐商品。套餐内的单品保存在 t_product.sSpareField3，格式为
 * [{"productID":1,"productName":"可乐","qty":1}, ...]；
 * 可选的一组单品写作 {"group":[{"productID":2,"productName":"薯条"}, ...],"selectCount":1}，点单时从中选出 selectCount 件。
 */
public class MealSetEntity extends ProductEntity {
    /** 本次点单选中的套餐单品，默认为套餐设置的单品 */
    private String productItemListTemporary;
    /** 套餐设置的单品，不随点单选择改变 */
    private final String mealSetItemsOriginal;

    public MealSetEntity(long ID, String name, String name2, double price, int status, long typeID,
                         double memberPrice, String productItems) {
        super(ID, name, name2, price, 0, status, typeID, "", memberPrice, "", 0);
        // Both strings start as the same configured items; only the temporary one is later
        // replaced by a choice.
        this.productItemListTemporary = productItems;
        this.mealSetItemsOriginal = productItems;
        setCategory(2);
    }

    private JSONArray mealSetItemArray() {
        try {
            // Null, empty and unparsable configurations all read as an empty array, giving no
            // fixed items and no groups.
            return mealSetItemsOriginal == null || mealSetItemsOriginal.isEmpty() ? new JSONArray() : new JSONArray(mealSetItemsOriginal);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * 每次解析出新的数组；内容无法解析时返回空数组
     */
    public JSONArray getProductItemListTemporary() {
        if (productItemListTemporary == null || productItemListTemporary.isEmpty()) {
            return new JSONArray();
        }
        try {
            // A fresh array on each call, so callers may change it without affecting this object.
            return new JSONArray(productItemListTemporary);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /** 本次点单的套餐单品（固定单品加上选中的单品），为空时取固定单品 */
    private ArrayList<ProductEntity> productListOfMealSet;

    /**
     * 套餐中可选的单品组，只含仍在商品资料中的单品
     *
     * @param productModel 商品资料（未使用时可为 null）
     * @param dao          用来确认单品是否仍存在
     * @return 没有可选组时为 null（直接点单）；某组的单品都已不存在时为空列表
     */
    public ArrayList<ProductItemInMealSetInfo> obtProductItemOfMealSet(RetailProductBusinessModel productModel, ProductDao dao) {
        JSONArray items = mealSetItemArray();
        ArrayList<ProductItemInMealSetInfo> groups = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONArray group = item == null ? null : item.optJSONArray("group");
            // Items without a "group" array are fixed items and are skipped here.
            if (group == null) {
                continue;
            }
            long[] ids = new long[group.length()];
            for (int k = 0; k < group.length(); k++) {
                // An entry that is not an object gets id 0, which is looked up like any other id.
                ids[k] = group.optJSONObject(k) == null ? 0L : group.optJSONObject(k).optLong("productID");
            }
            // Only ids still found remain, in the order queryProducts returns them. For example, a
            // group of ids 2, 3 and 4 with 3 deleted keeps 2 and 4.
            List<ProductEntity> existing = dao.queryProducts(ids);
            if (existing.isEmpty()) {
                // As soon as one group has no product left, the whole result becomes an empty
                // list, and groups already built are dropped.
                return new ArrayList<>();
            }
            long[] productIds = new long[existing.size()];
            String[] productNames = new String[existing.size()];
            for (int k = 0; k < existing.size(); k++) {
                productIds[k] = existing.get(k).ID;
                productNames[k] = existing.get(k).name;
            }
            // selectCount defaults to 1 and is raised to at least 1, so 0 or -2 becomes 1.
            groups.add(new ProductItemInMealSetInfo(productIds, productNames, Math.max(1, item.optInt("selectCount", 1))));
        }
        // null means there are no selectable groups, so the set can be ordered directly.
        return groups.isEmpty() ? null : groups;
    }

    /**
     * 记下本次点单的套餐单品：固定单品加上选中的单品（同一单品选中多次时数量累加）
     *
     * @param dao   为 null 时单品只带 ID 和名称
     * @param ids   选中的单品
     * @param names 选中单品的名称，与 ids 一一对应
     */
    public void setProductListOfMealSet(ProductDao dao, ArrayList<Long> ids, ArrayList<String> names) {
        // Starts from a fresh parse of the fixed items, so calling again replaces the previous
        // choice instead of adding to it.
        ArrayList<ProductEntity> list = fixedProducts();
        JSONArray chosen = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            long id = ids.get(i);
            // A missing name becomes "", which is used only when the dao gives no product.
            String name = i < names.size() ? names.get(i) : "";
            ProductEntity same = null;
            // Searches the fixed and already-added items, so an id that is fixed or chosen twice
            // raises that entry's quantity by 1. For example, fixed cola x1 with chosen ids [5, 5]
            // gives cola x1 and product 5 x2.
            for (ProductEntity entity : list) {
                if (entity.ID == id) {
                    same = entity;
                    break;
                }
            }
            if (same != null) {
                same.quantity += 1;
            } else {
                // When the dao finds the product, its name, second name and type replace the given
                // name; otherwise the given name is kept.
                ProductEntity entity = dao == null ? null : dao.getProductById(id);
                // Built like the fixed items, with quantity 1 for a first choice.
                ProductEntity component = new ProductEntity(id, entity == null ? name : entity.name,
                        entity == null ? "" : entity.name2, 1, 600001, entity == null ? 0L : entity.typeID);
                component.setProductOfMealSet(true);
                list.add(component);
            }
        }
        for (ProductEntity entity : list) {
            try {
                // Every entry, fixed or chosen, is written with its current quantity, in the
                // configured item shape without groups.
                chosen.put(new JSONObject().put("productID", entity.ID).put("productName", entity.name)
                        .put("qty", entity.quantity));
            } catch (JSONException e) {
                // Turns a JSONException, for example from a non-finite quantity, into an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
        }
        // Both fields are set only after the loop, so a failure keeps the previous choice.
        productItemListTemporary = chosen.toString();
        productListOfMealSet = list;
    }

    /**
     * 本次点单的套餐单品，价格为 0（价格计在套餐上），quantity 为每份套餐中的数量
     */
    public ArrayList<ProductEntity> getProductListOfMealSet() {
        // Filled lazily with the fixed items and then cached. The same list instance is returned
        // every time, so a caller's changes persist.
        if (productListOfMealSet == null) {
            productListOfMealSet = fixedProducts();
        }
        return productListOfMealSet;
    }

    private ArrayList<ProductEntity> fixedProducts() {
        ArrayList<ProductEntity> list = new ArrayList<>();
        JSONArray items = mealSetItemArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || item.has("group")) {
                continue;
            }
            // The id, name and qty come from the JSON, with qty defaulting to 1 and type id 0.
            ProductEntity component = new ProductEntity(item.optLong("productID"), item.optString("productName"), "",
                    item.optDouble("qty", 1), 600001, 0L);
            component.setProductOfMealSet(true);
            list.add(component);
        }
        return list;
    }

    /**
     * 套餐单品名称和数量，例如 "可乐x1,薯条x2"
     */
    public String getMealsetProductNameList() {
        JSONArray items = getProductItemListTemporary();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || item.has("group")) {
                continue;
            }
            if (names.length() > 0) {
                names.append(",");
            }
            names.append(item.optString("productName"));
            double qty = item.optDouble("qty", 1);
            names.append("x");
            // Whole numbers drop the decimal, so 2.0 prints as "x2" while 1.5 prints as "x1.5".
            names.append(qty == Math.rint(qty) ? String.valueOf((long) qty) : String.valueOf(qty));
        }
        return names.toString();
    }
}
