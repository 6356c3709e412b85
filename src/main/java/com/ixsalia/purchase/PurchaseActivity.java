/*
 * Screen for booking purchased stock for one product at a time. showProducts fills the products
 * list and the adapter rows in the same loop, so a clicked position indexes straight into
 * products. select copies that product's name and last cost into the form. save checks the input,
 * builds a one-row batch for operateStock in stock-in mode, then reloads the list so the new stock
 * and cost show.
 */
package com.ixsalia.purchase;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 采购进货: 选一个商品, 填数量、进价和供应商, "采购入库"记一条入库流水 (单号 CG 开头, 备注为供应商),
 * 商品库存加上数量、进价改为本次进价 (RetailProductBusinessModel.operateStock)。列表显示各商品的库存和进价。
 */
public class PurchaseActivity extends ActivityRoot {

    /** 入库 */
    private static final int MODE_STOCK_IN = 5;

    /**
     * Parallel to the adapter rows: the same order, rebuilt by each showProducts call.
     */
    private final List<HashMap<String, String>> products = new ArrayList<>();
    /**
     * Null until a row is tapped, and save refuses to run without it. It keeps pointing at the
     * same map after showProducts clears the list, so several saves in a row go to the same
     * product.
     */
    private HashMap<String, String> selected;
    private ListView listView;
    private TextView productView;
    private EditText quantityView;
    private EditText priceView;
    private EditText supplierView;
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_purchase);
        setTitleTextView(R.string.purchase_title);
        listView = findViewById(R.id.lv_purchase_products);
        productView = findViewById(R.id.tv_purchase_product);
        quantityView = findViewById(R.id.et_purchase_quantity);
        priceView = findViewById(R.id.et_purchase_price);
        supplierView = findViewById(R.id.et_purchase_supplier);
        resultView = findViewById(R.id.tv_purchase_result);
        // The position is valid for products because showProducts adds to products and rows
        // together.
        listView.setOnItemClickListener((parent, view, position, id) -> select(products.get(position)));
        findViewById(R.id.btn_purchase_save).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            save();
        });
        showProducts();
    }

    private void showProducts() {
        products.clear();
        List<String> rows = new ArrayList<>();
        // Reads the current shop's products, skipping those whose status is 600003. A null stock
        // or cost reads as 0. The try-with-resources closes the cursor even when reading fails.
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                "SELECT _id, sProductName, ifnull(nStockQty, 0), ifnull(fStockPrice, 0) FROM T_PRODUCT "
                        + "WHERE nShopID = ? AND ifnull(nProductStatus, 0) != 600003 ORDER BY _id",
                new String[]{RootApplication.getDbHelper().getShopId()})) {
            while (cursor.moveToNext()) {
                HashMap<String, String> product = new HashMap<>();
                product.put("nProductID", cursor.getString(0));
                product.put("sProductName", cursor.getString(1));
                // Only the formatted cost is kept in the map, for prefilling the price field. The
                // stock value (column 2) goes only into the displayed text.
                product.put("fStockPrice", AmountFormatter.format(cursor.getDouble(3)));
                products.add(product);
                rows.add(getString(R.string.purchase_product_item, cursor.getString(1),
                        AmountFormatter.format(cursor.getDouble(2)), AmountFormatter.format(cursor.getDouble(3))));
            }
        }
        // A new adapter replaces the old one each time, so the view always matches the freshly
        // filled products list.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void select(HashMap<String, String> product) {
        selected = product;
        productView.setText(product.get("sProductName"));
        // Prefills the last cost, and the user may overwrite it before saving.
        priceView.setText(product.get("fStockPrice"));
        quantityView.requestFocus();
    }

    private void save() {
        // Both numbers are parsed before the selection check, but they are used only after it
        // passes.
        double quantity = parse(quantityView.getText().toString());
        double price = parse(priceView.getText().toString());
        if (selected == null) {
            resultView.setText(R.string.purchase_no_product);
            return;
        }
        // The quantity must be above 0, while a price of 0 is allowed. Empty or non-numeric text
        // parses to -1, so either field left blank is rejected.
        if (quantity <= 0 || price < 0) {
            resultView.setText(R.string.purchase_bad_number);
            return;
        }
        // Works on a copy so that the keys added below do not change the map held in products.
        HashMap<String, String> row = new HashMap<>(selected);
        row.put("nProductQty", String.valueOf(quantity));
        // Replaces the formatted last cost with the raw entered value for this booking.
        row.put("fStockPrice", String.valueOf(price));
        // The order number is CG followed by the current epoch milliseconds.
        row.put("sOrderNo", "CG" + System.currentTimeMillis());
        List<HashMap<String, String>> rows = new ArrayList<>();
        rows.add(row);
        // A non-empty return value is an error message; the form is left as it is so the user can
        // retry.
        String error = new RetailProductBusinessModel(this).operateStock(rows, MODE_STOCK_IN, supplierView.getText().toString().trim());
        if (!TextUtils.isEmpty(error)) {
            resultView.setText(error);
            return;
        }
        resultView.setText(getString(R.string.purchase_done, selected.get("sProductName"), AmountFormatter.format(quantity)));
        // Clears only the quantity; the product, price and supplier stay for the next booking. The
        // list is then reloaded to show the new stock and cost.
        quantityView.setText("");
        showProducts();
    }

    /** 输入的数, 空或不是数时为 -1 */
    private static double parse(String text) {
        try {
            // Example: " 2.5 " gives 2.5, and "" or "abc" throws and so gives -1.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
