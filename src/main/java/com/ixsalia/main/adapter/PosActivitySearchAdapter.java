/*
 * Binds product search results to a list row showing barcode, display name, a "colour/size" label
 * and the sale price. Each bind also sets the colour swatch and the visibility of a left-hand
 * product image. Every branch writes the swatch and the image view, so a reused row never shows
 * the previous product's values.
 */
package com.ixsalia.main.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductHelper;
import com.ixsalia.rhodolite.R;

import java.util.List;

public class PosActivitySearchAdapter extends BaseQuickAdapter<ProductEntity, BaseViewHolder> {
    private boolean showImage = false;

    public PosActivitySearchAdapter(@Nullable List<ProductEntity> data) {
        super(R.layout.pos_retail_search_lv_item, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ProductEntity item) {
        ClothesSizeInfo clothesSizeInfo = item.getClothesSizeInfo();
        helper.setText(R.id.tvPosBarcode, item.barcode)
                .setText(R.id.tvPosProductName, item.nameOfListShow)
                .setText(R.id.tv_product_size, clothesSizeInfo == null ?
                        "" :
                        clothesSizeInfo.getColor().getName() + "/" + clothesSizeInfo.getSize().getName())
                .setText(R.id.tvPosPrice, item.getPriceString());

        if (clothesSizeInfo != null) {
            int color = clothesSizeInfo.getColor().getColor();
            // A colour value of 0 is drawn with a placeholder drawable instead of a solid fill.
            if (color == 0) {
                helper.setBackgroundRes(R.id.v_product_color,
                        com.ixsalia.vip.R.drawable.clothes_color_none);
            } else {
                helper.setBackgroundColor(R.id.v_product_color, color);
            }
        } else {
            // Resource id 0 removes the swatch background, clearing any colour left by the row's
            // previous product.
            helper.setBackgroundRes(R.id.v_product_color, 0);
        }
        // When showImage is true the left image view is made visible and filled from the product's
        // image URLs through ProductHelper. Otherwise it is set to GONE, so it takes no space in
        // the row.
        if (showImage) {
            ImageView ivCenter = helper.getView(R.id.iv_product_search_left);
            ivCenter.setVisibility(View.VISIBLE);
            ProductHelper.INSTANCE.loadProductImage(RootApplication.getInstance(),
                    item.getImgUrls(), ivCenter);
        } else {
            helper.<ImageView>getView(R.id.iv_product_search_left).setVisibility(View.GONE);
        }
    }
}
