/*
 * Inflates the product select row and looks up its title, search field and two buttons by id. They
 * are exposed as public fields so the caller can fill them and attach listeners; the class adds no
 * behavior of its own.
 */
package com.ixsalia.ui.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;

/**
 * 选商品的行：名称、查找框、查找按钮和多选按钮。
 */
public class ProductSelectLayout {
    public final View root;
    public final TextView titleText;
    public final EditText searchEdit;
    public final Button confirmButton;
    public final Button multiButton;

    private ProductSelectLayout(View root) {
        this.root = root;
        titleText = root.findViewById(R.id.tv_row_title);
        searchEdit = root.findViewById(R.id.et_row);
        confirmButton = root.findViewById(R.id.btn_row_confirm);
        multiButton = root.findViewById(R.id.btn_row_multi);
    }

    public static ProductSelectLayout inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the caller attaches root itself.
        return new ProductSelectLayout(inflater.inflate(R.layout.item_row_product_select, null));
    }
}
