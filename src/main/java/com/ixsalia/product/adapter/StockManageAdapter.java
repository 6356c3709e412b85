/*
 * Binds stock-document row maps to list items and highlights the selected row. The price
 * permission is fixed in the constructor, while the selected position and scan-only mode are set
 * later. Neither setter refreshes the list, so the caller must notify the adapter before the
 * change shows.
 */
package com.ixsalia.product.adapter;

import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.rhodolite.R;

import java.util.HashMap;
import java.util.List;

/**
 * 出入库单的商品行：名称（服装带颜色尺码）、条码、数量、进货价。选中的行高亮；
 * 点击行（stock_item_root）由界面编辑数量和进货价。没有进货价权限时不显示进货价。
 */
public class StockManageAdapter extends BaseQuickAdapter<HashMap<String, String>, BaseViewHolder> {
    private final boolean showStockPrice;
    /**
     * Index into the data list with header rows excluded; -1 means no row is selected.
     */
    private int selectedPosition = -1;
    private boolean onlyScan;

    public StockManageAdapter(List<HashMap<String, String>> data, boolean showStockPrice) {
        super(R.layout.report4_stock_manage_item, data);
        this.showStockPrice = showStockPrice;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * 只扫码模式下没有商品库，行中不显示售价
     */
    public void setOnlyScan(boolean onlyScan) {
        this.onlyScan = onlyScan;
    }

    @Override
    protected void convert(BaseViewHolder helper, HashMap<String, String> item) {
        String name = item.get("sProductName");
        String colorSize = item.get("colorSizeName");
        // Clothing rows get color and size appended after a space, so "Shirt" with "Red L" shows
        // as "Shirt Red L".
        if (!TextUtils.isEmpty(colorSize)) {
            name = name + " " + colorSize;
        }
        helper.setText(R.id.stock_item_name, name == null ? "" : name);
        helper.setText(R.id.stock_item_barcode, item.get("sBarcode") == null ? "" : item.get("sBarcode"));
        helper.setText(R.id.stock_item_qty, item.get("nProductQty") == null ? "" : item.get("nProductQty"));
        helper.setText(R.id.stock_item_stock_price, showStockPrice && item.get("fStockPrice") != null ? item.get("fStockPrice") : "");
        // INVISIBLE, unlike GONE, keeps the price column's width, so the other columns line up
        // whether or not prices are allowed.
        helper.getView(R.id.stock_item_stock_price).setVisibility(showStockPrice ? View.VISIBLE : View.INVISIBLE);
        String salePrice = item.get("productSalePrice");
        helper.setText(R.id.stock_item_sale_price, onlyScan || salePrice == null ? "" : salePrice);
        // The holder's adapter position counts header views, so the header count is subtracted
        // before comparing with selectedPosition.
        helper.getView(R.id.stock_item_root).setSelected(helper.getAdapterPosition() - getHeaderLayoutCount() == selectedPosition);
        // Clicks on the whole row reach the screen through the adapter's child-click listener.
        helper.addOnClickListener(R.id.stock_item_root);
    }
}
