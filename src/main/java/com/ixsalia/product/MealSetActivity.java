/*
 * Lists the shop's meal sets and creates new ones directly in the local T_PRODUCT table. Each meal
 * set is a product row with nFoodCategory 2, whose sSpareField3 holds a JSON array of its items.
 * MealSetEntity reads that row back into items and selectable groups for display. Items are chosen
 * in RetailProductList, which returns parallel ID and name arrays; save turns them into the JSON,
 * and every successful save reloads the list.
 */
package com.ixsalia.product;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.entity.MealSetEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.model.ProductDao;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.entity.ProductItemInMealSetInfo;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 套餐（商品设置里的“套餐”）：列出本店的套餐（t_product.nFoodCategory 为 2）及其中的单品，
 * 新建套餐时填名称和售价，在商品列表里选出套餐中的单品（每件 1 份）。
 */
public class MealSetActivity extends ActivityRoot {
    private static final int SELECT_PRODUCTS = 1;

    private ListView listView;
    private EditText nameView;
    private EditText priceView;
    private TextView itemsView;
    /**
     * itemIds and itemNames are parallel: the name at index i belongs to the ID at index i.
     */
    private long[] itemIds = new long[0];
    private String[] itemNames = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_meal_set);
        setTitleTextView(R.string.pos_product_mealset);
        listView = findViewById(R.id.lv_meal_set);
        nameView = findViewById(R.id.et_meal_set_name);
        priceView = findViewById(R.id.et_meal_set_price);
        itemsView = findViewById(R.id.tv_meal_set_items);
        itemsView.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            Intent intent = new Intent(this, RetailProductList.class);
            // Asks for a multi-product pick with names, which onActivityResult reads back under
            // "IDs" and "names".
            intent.putExtra(RetailProductList.SELECT_PRODUCT_KEY, true);
            intent.putExtra(RetailProductList.SELECT_SINGLE_PRODUCT_KEY, false);
            intent.putExtra(RetailProductList.SELECT_GET_PRODUCT_NAME, true);
            intent.putExtra(RetailProductList.SELECTED_PRODUCTIDS_KEY, itemIds);
            startActivityForResult(intent, SELECT_PRODUCTS);
        });
        findViewById(R.id.btn_meal_set_save).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            save();
        });
        loadMealSets();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PRODUCTS && resultCode == RESULT_OK && data != null) {
            // A cancelled pick or null data keeps the previous selection, while an OK result
            // replaces it entirely.
            itemIds = data.getLongArrayExtra("IDs");
            itemNames = data.getStringArrayExtra("names");
            itemsView.setText(TextUtils.join("、", itemNames));
        }
    }

    /**
     * 每个套餐一行：名称、售价和单品（可选的一组写作“n 选 m”）
     */
    private void loadMealSets() {
        List<String> rows = new ArrayList<>();
        ProductDao dao = new ProductDao(this);
        // The ifnull defaults keep the numeric columns non-null. A missing status counts as 600001
        // and is listed, while 600003 rows are left out.
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery("SELECT _id, sProductName,"
                        + " ifnull(fSalePrice, 0), ifnull(nProductStatus, 600001), ifnull(nProductType, 0), ifnull(fDiscountSalePrice, 0),"
                        + " sSpareField3 FROM T_PRODUCT WHERE nShopID = ? AND nFoodCategory = 2 AND ifnull(nProductStatus, 600001) <> 600003 ORDER BY _id",
                new String[]{getIxsaliaPreferenceManager().getShopId()})) {
            while (cursor.moveToNext()) {
                // Column order must match the constructor's argument order; the empty string in
                // the third slot is not read from the table.
                MealSetEntity mealSet = new MealSetEntity(cursor.getLong(0), cursor.getString(1), "", cursor.getDouble(2),
                        cursor.getInt(3), cursor.getLong(4), cursor.getDouble(5), cursor.getString(6));
                // Each row is the name, the price and every item as name×quantity with two spaces
                // between the parts, then one phrase per selectable group; the trailing space is
                // trimmed when the row is added.
                StringBuilder row = new StringBuilder(mealSet.name).append("  ").append(ToastUtil.formatAmount(mealSet.getPrice())).append("  ");
                for (ProductEntity item : mealSet.getProductListOfMealSet()) {
                    row.append(item.name).append("×").append(ToastUtil.formatNumber(item.quantity)).append(' ');
                }
                // A null result is treated as no groups.
                ArrayList<ProductItemInMealSetInfo> groups = mealSet.obtProductItemOfMealSet(null, dao);
                if (groups != null) {
                    for (ProductItemInMealSetInfo group : groups) {
                        row.append(getString(R.string.pos_product_mealset_group, group.productIDs.length, group.selectCount,
                                TextUtils.join("/", group.productNames))).append(' ');
                    }
                }
                rows.add(row.toString().trim());
            }
        } finally {
            // The DAO is closed in finally, so it is released even if reading a row throws; the
            // cursor closes through try-with-resources before that.
            dao.close();
        }
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.item_meal_set, rows));
        // The empty-state text shows only when no meal set row was read.
        findViewById(R.id.tv_meal_set_empty).setVisibility(rows.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /**
     * 新建套餐：一个商品，类别为 2，sSpareField3 为其中的单品
     */
    private void save() {
        String name = nameView.getText().toString().trim();
        String price = priceView.getText().toString().trim();
        // Name, price and at least one item are all required; if any is missing, one prompt shows
        // and nothing is saved.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(price) || itemIds.length == 0) {
            ToastUtil.show(R.string.pos_product_mealset_input);
            return;
        }
        JSONArray items = new JSONArray();
        try {
            for (int i = 0; i < itemIds.length; i++) {
                // Every item gets qty 1. itemNames is read at the same index, so it must be at
                // least as long as itemIds.
                items.put(new JSONObject().put("productID", itemIds[i]).put("productName", itemNames[i]).put("qty", 1));
            }
        } catch (JSONException e) {
            // Rethrown unchecked so save never goes on with a partial item list.
            throw new IllegalStateException(e);
        }
        IxsaliaPreferenceManager preferences = getIxsaliaPreferenceManager();
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // The current time in milliseconds serves as the new row's _id and as both of its time
        // fields.
        values.put("_id", now);
        values.put("nShopID", preferences.getShopId());
        values.put("nUserID", preferences.getUserId());
        values.put("sProductName", name);
        // The price is parsed into both the sale and the discount price, so the two start equal.
        values.put("fSalePrice", ToastUtil.parseDouble(price));
        values.put("fDiscountSalePrice", ToastUtil.parseDouble(price));
        // Status 600001 matches the default the list query treats as listed, so the new set shows
        // up on reload.
        values.put("nProductType", 500000);
        values.put("nProductStatus", 600001);
        values.put("nFoodCategory", 2);
        values.put("sSpareField3", items.toString());
        values.put("nDateTime", now);
        values.put("nOperationTime", now);
        values.put("nIsUpdated", 0);
        // An insert result of -1 means no row was written; the form keeps its input so the user
        // can try again.
        if (IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().insert("T_PRODUCT", null, values) == -1) {
            ToastUtil.show(R.string.pos_um_save_fail);
            return;
        }
        // The form and the selection are reset only after a successful insert, and then the list
        // is reread so the new set appears.
        nameView.setText("");
        priceView.setText("");
        itemsView.setText(R.string.pos_product_mealset_choose);
        itemIds = new long[0];
        itemNames = new String[0];
        loadMealSets();
    }
}
