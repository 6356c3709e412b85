/*
 * Binds product search results to a list row showing barcode, display name, size name and stock
 * price, plus a colour swatch for products that carry clothes size info.
 */
package com.ixsalia.main.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.rhodolite.R;

import java.util.List;

public class PosActivityReplenishmentSearchAdapter extends BaseQuickAdapter<ProductEntity, BaseViewHolder> {

    public PosActivityReplenishmentSearchAdapter(@Nullable List<ProductEntity> data) {
        super(R.layout.pos_retail_search_lv_item, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ProductEntity item) {
        // The size info is read once and reused for both the size text and the swatch; when it is
        // null the size text is an empty string.
        ClothesSizeInfo clothesSizeInfo = item.getClothesSizeInfo();
        helper.setText(R.id.tvPosBarcode, item.barcode)
                .setText(R.id.tvPosProductName, item.nameOfListShow)
                .setText(R.id.tv_product_size, clothesSizeInfo == null ?
                        "" :
                        clothesSizeInfo.getSize().getName())
                .setText(R.id.tvPosPrice, item.getStockPriceString());

        // Only products with size info change the swatch view.
        if (clothesSizeInfo != null) {
            int color = clothesSizeInfo.getColor().getColor();
            // A colour value of 0 is drawn with a placeholder drawable from the vip module's
            // resources instead of a solid fill.
            if (color == 0) {
                helper.setBackgroundRes(R.id.v_product_color,
                        com.ixsalia.vip.R.drawable.clothes_color_none);
            } else {
                helper.setBackgroundColor(R.id.v_product_color, color);
            }
        }
    }
}
