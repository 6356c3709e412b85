/*
 * Binds each low-stock ProductEntity to a list item showing its name, barcode and quantity. Taps
 * on the clear button go to the adapter's child-click listener for the screen to handle.
 */
package com.ixsalia.product.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.ToastUtil;

import java.util.List;

/**
 * 库存预警商品：名称、条码、库存；“清除”按钮（tv_product_clear）由界面处理
 */
public class WarningProductAdapter extends BaseQuickAdapter<ProductEntity, BaseViewHolder> {

    public WarningProductAdapter(List<ProductEntity> data) {
        super(R.layout.report4_warning_product_item, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ProductEntity item) {
        helper.setText(R.id.tv_product_name, item.getName());
        // A null barcode shows as an empty string.
        helper.setText(R.id.tv_product_barcode, item.barcode == null ? "" : item.barcode);
        // The quantity goes through ToastUtil.format instead of being shown as a raw double.
        helper.setText(R.id.tv_product_stock, ToastUtil.format(item.getQuantity()));
        helper.addOnClickListener(R.id.tv_product_clear);
    }
}
