/*
 * The dialog comes with the items so that the handler can act on it.
 */
package com.ixsalia.db.inface;

import android.app.Dialog;

import java.util.ArrayList;

/**
 * 多选对话框点确定后收到勾选的条目
 */
public interface ProductTypeCallback<T> {
    void onSelected(Dialog dialog, ArrayList<T> selectedItems);
}
