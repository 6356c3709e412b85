/*
 * Form for adding or editing one tax; TaxManager fills and reads it through the TaxForm methods
 * this activity implements. taxId 0 means a new tax. Otherwise the tax and its product IDs are
 * loaded, and the product list at open is kept as the baseline. On save, a new tax gets the full
 * product list, while an edit sends only the products added and removed since open. Save and
 * delete close the screen with RESULT_OK only when TaxManager reports success.
 */
package com.ixsalia.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 新增或修改一个税（税率设置里点“新增”或一行）：名称、税率、价内税或价外税、停用，
 * 以及用这个税的商品（在商品列表里多选）。带 "taxid" 时修改该税，可删除。
 */
public class ProductTaxRuleEditActivity extends ActivityRoot implements TaxForm {
    private static final int SELECT_PRODUCTS = 1;

    private TaxManager taxManager;
    private long taxId;
    /**
     * Products using the tax when the screen opened, used as the baseline for working out what
     * changed.
     */
    private long[] oldItems = new long[0];
    private long[] items = new long[0];
    private EditText nameView;
    private EditText valueView;
    private RadioButton includedView;
    private RadioButton addedView;
    private CheckBox closedView;
    private TextView itemsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_product_tax_rule_edit);
        taxId = getIntent().getLongExtra("taxid", 0);
        setTitleTextView(taxId == 0 ? R.string.pos_product_tax_add : R.string.pos_product_tax_edit);
        nameView = findViewById(R.id.et_tax_name);
        valueView = findViewById(R.id.et_tax_value);
        includedView = findViewById(R.id.rb_tax_included);
        addedView = findViewById(R.id.rb_tax_added);
        closedView = findViewById(R.id.cb_tax_closed);
        itemsView = findViewById(R.id.tv_tax_items);
        taxManager = new TaxManager(this);
        // A new tax defaults to price-exclusive, and loadTax may then switch it through
        // setItemsPricing.
        addedView.setChecked(true);
        if (taxId != 0) {
            taxManager.loadTax(taxId, this);
            oldItems = taxManager.getTaxItems(taxId);
            // Both fields start as the same array; items is only ever replaced, never written
            // into, so oldItems keeps the opening list.
            items = oldItems;
        } else {
            // A new tax has nothing to delete, so its delete button is hidden.
            findViewById(R.id.btn_tax_delete).setVisibility(android.view.View.GONE);
        }
        setApplicableItems(items.length);
        itemsView.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            Intent intent = new Intent(this, RetailProductList.class);
            intent.putExtra(RetailProductList.SELECTED_PRODUCTIDS_KEY, items);
            intent.putExtra(RetailProductList.SELECT_PRODUCT_KEY, true);
            intent.putExtra(RetailProductList.SELECT_SINGLE_PRODUCT_KEY, false);
            startActivityForResult(intent, SELECT_PRODUCTS);
        });
        findViewById(R.id.btn_tax_save).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            save();
        });
        findViewById(R.id.btn_tax_delete).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            if (taxManager.deleteTax(taxId)) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PRODUCTS && resultCode == RESULT_OK && data != null) {
            // An OK pick replaces the whole selection, and cancelling keeps the current one.
            items = data.getLongArrayExtra("IDs");
            setApplicableItems(items.length);
        }
    }

    private void save() {
        if (TextUtils.isEmpty(getName()) || TextUtils.isEmpty(getFValue())) {
            ToastUtil.show(R.string.pos_product_tax_input);
            return;
        }
        boolean saved;
        if (taxId == 0) {
            saved = taxManager.saveTax(items, this);
        } else {
            // The first list holds products added since open and the second holds products
            // removed: old {1,2,3} and new {2,3,4} give added {4} and removed {1}.
            saved = taxManager.updateTax(taxId, missing(items, oldItems), missing(oldItems, items), this);
        }
        if (saved) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /** ids 中不在 others 里的 */
    private static long[] missing(long[] ids, long[] others) {
        ArrayList<Long> result = new ArrayList<>();
        for (long id : ids) {
            // A linear scan for each ID, so the cost is the product of the two lengths; duplicates
            // in ids are kept as often as they occur.
            if (Arrays.stream(others).noneMatch(other -> other == id)) {
                result.add(id);
            }
        }
        return result.stream().mapToLong(Long::longValue).toArray();
    }

    @Override
    public void setName(String type) {
        nameView.setText(type);
    }

    @Override
    public void setFValue(String fValue) {
        valueView.setText(fValue);
    }

    @Override
    public void setApplicableItems(int count) {
        itemsView.setText(getString(R.string.pos_product_tax_items, count));
    }

    /**
     * @param enable 已停用
     */
    @Override
    public void setEnable(boolean enable) {
        closedView.setChecked(enable);
    }

    @Override
    public void setItemsPricing(int count) {
        // The int is compared with TaxEntity.TYPE_INCLUDED: a match checks the included button,
        // and any other value checks the added one, so exactly one is on.
        includedView.setChecked(count == com.ixsalia.db.entity.TaxEntity.TYPE_INCLUDED);
        addedView.setChecked(count != com.ixsalia.db.entity.TaxEntity.TYPE_INCLUDED);
    }

    @Override
    public String getName() {
        return nameView.getText().toString().trim();
    }

    @Override
    public String getFValue() {
        return valueView.getText().toString().trim();
    }

    @Override
    public String getItemsPricing() {
        // "1" when the tax is included in the price and "0" otherwise, matching the radio pair
        // that setItemsPricing sets.
        return includedView.isChecked() ? "1" : "0";
    }

    /**
     * @return "1" 停用
     */
    @Override
    public String getEnable() {
        return closedView.isChecked() ? "1" : "0";
    }
}
