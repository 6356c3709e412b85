/*
 * Binds each field map to a two-line row, with keys chosen through setPrimaryKey and
 * setSecondaryKey. A null key, a missing entry or a null value shows as empty text; other values
 * show as their trimmed toString. Rows reuse convertView, and a click on the whole row reports its
 * position to an AccountPickerDialog.AccountSelectListener.
 */
package com.ixsalia.print;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixsalia.ui.dialog.AccountPickerDialog;

import java.util.List;
import java.util.Map;

/**
 * 商品列表（每行一个字段表）：第一行文字取 primaryKey 的值，第二行取 secondaryKey 的值；
 * 点一行告诉选择监听是第几行。
 */
public class ProductListAdapter extends BaseAdapter {
    private final Context context;
    private final List<Map<String, Object>> products;
    private final AccountPickerDialog.AccountSelectListener listener;
    private String primaryKey;
    private String secondaryKey;
    private boolean showIcon = true;

    public ProductListAdapter(Context context, List<Map<String, Object>> products, AccountPickerDialog.AccountSelectListener listener) {
        this.context = context;
        // The list is kept by reference and read live by getCount and getItem. Changes made to it
        // by the caller appear once the adapter is told its data changed.
        this.products = products;
        this.listener = listener;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setSecondaryKey(String secondaryKey) {
        this.secondaryKey = secondaryKey;
    }

    /**
     * 每行前面是否显示商品图标。
     */
    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Map<String, Object> product = getItem(position);
        TextView primary = view.findViewById(android.R.id.text1);
        TextView secondary = view.findViewById(android.R.id.text2);
        primary.setText(valueOf(product, primaryKey));
        secondary.setText(valueOf(product, secondaryKey));
        // Both branches are set on every bind. A recycled row that showed an icon gets it cleared
        // (resource 0) when showIcon is false.
        primary.setCompoundDrawablesWithIntrinsicBounds(showIcon ? android.R.drawable.ic_menu_gallery : 0, 0, 0, 0);
        // The listener is replaced on each bind so a recycled row reports its current position,
        // not the one it was first built for.
        view.setOnClickListener(v -> listener.onSelect(position));
        return view;
    }

    private static String valueOf(Map<String, Object> product, String key) {
        Object value = key == null ? null : product.get(key);
        // For example, a Double 12.5 shows "12.5" and the string "  Tea " shows "Tea".
        return value == null ? "" : value.toString().trim();
    }
}
