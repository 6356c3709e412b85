/*
 * A ListView subclass that adds no behaviour; its three constructors only pass through to
 * ListView.
 */
package com.ixsalia.product.retail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 商品管理左边的商品分类列表：上面两个表头（操作区和“全部”），下面是各分类
 * （见 {@link ProductTypeListAdapter}）。
 */
public class RetailProductTypeListView extends ListView {

    public RetailProductTypeListView(Context context) {
        super(context);
    }

    /**
     * This two-argument form is the one used when the view is inflated from a layout file.
     */
    public RetailProductTypeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RetailProductTypeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
