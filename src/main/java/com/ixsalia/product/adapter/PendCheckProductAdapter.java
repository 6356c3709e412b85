/*
 * Binds each stock-count row map to a list item. It fills name, barcode, color, size, original
 * stock, counted quantity, difference and reason from the keys name, barcode, color, size, stock,
 * counted, change and reason.
 */
package com.ixsalia.product.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.rhodolite.R;

import java.util.HashMap;
import java.util.List;

/**
 * 盘点单的商品行：名称、条码、颜色、尺码、原库存，已盘点的还有盘点数量、盈亏和原因
 */
public class PendCheckProductAdapter extends BaseQuickAdapter<HashMap<String, String>, BaseViewHolder> {

    public PendCheckProductAdapter(List<HashMap<String, String>> data) {
        super(R.layout.item_product_stock_inventory, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, HashMap<String, String> item) {
        // Rows not yet counted have no counted, change or reason keys, so those three views get
        // null text and stay blank. Every value is shown as its stored string, with no formatting.
        helper.setText(R.id.tv_create_stock_inventory_product_name, item.get("name"))
                .setText(R.id.tv_create_stock_inventory_product_barcode, item.get("barcode"))
                .setText(R.id.tv_create_stock_inventory_product_color, item.get("color"))
                .setText(R.id.tv_create_stock_inventory_product_size, item.get("size"))
                .setText(R.id.tv_create_stock_inventory_original_qty, item.get("stock"))
                .setText(R.id.tv_create_stock_inventory_quantity, item.get("counted"))
                .setText(R.id.tv_create_stock_inventory_change_quantity, item.get("change"))
                .setText(R.id.tv_create_stock_inventory_reason, item.get("reason"));
    }
}
