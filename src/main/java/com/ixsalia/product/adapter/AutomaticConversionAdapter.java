/*
 * Binds each conversion row map to a list item, filling the big and small product names and the
 * conversion count from the keys bigName, smallName and num.
 */
package com.ixsalia.product.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.rhodolite.R;

import java.util.HashMap;
import java.util.List;

/**
 * 库存自动转换的一行：大包装商品、小包装商品、转换数量（一个大包装拆成几个小包装）
 */
public class AutomaticConversionAdapter extends BaseQuickAdapter<HashMap<String, String>, BaseViewHolder> {

    public AutomaticConversionAdapter(List<HashMap<String, String>> data) {
        super(R.layout.item_automatic_conversion, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, HashMap<String, String> item) {
        // A missing key gives that view null text, so the row shows nothing there.
        helper.setText(R.id.tv_big_product, item.get("bigName"))
                .setText(R.id.tv_small_product, item.get("smallName"))
                .setText(R.id.et_change_num, item.get("num"));
    }
}
