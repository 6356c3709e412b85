/*
 * Specialises OptionDialog for any entity type. Items implementing ISelectItemEntity supply their
 * own label and id; others use String.valueOf and their list position. The constructor chooses
 * single or multi mode. In multi mode the single-item listener is null, and onMultiConfirm
 * forwards the checked items to the ProductTypeCallback.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;

import com.ixsalia.db.inface.ISelectItemEntity;
import com.ixsalia.db.inface.ProductTypeCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 从一组实体中选择的对话框。实体实现 {@link ISelectItemEntity} 时显示 getTextOfDialogItem()、
 * 按 getIdOfItem() 选中；否则显示 toString()，id 为位置。
 * <p>
 * 用 {@link OptionDialog.OnItemSelectListener} 创建时单选；用 {@link ProductTypeCallback} 创建时多选，
 * 点确定把勾选的实体交给回调（对话框由回调决定是否关闭）。
 */
public class ItemSelectDialog<T> extends OptionDialog<T> {
    private final ProductTypeCallback<T> multiCallback;

    public ItemSelectDialog(Context context, List<T> items, OnItemSelectListener<T> listener) {
        super(context, items, listener, false);
        this.multiCallback = null;
    }

    public ItemSelectDialog(Context context, List<T> items, ProductTypeCallback<T> callback) {
        super(context, items, null, true);
        this.multiCallback = callback;
    }

    @Override
    protected CharSequence getItemText(int position, T item) {
        if (item instanceof ISelectItemEntity) {
            return ((ISelectItemEntity) item).getTextOfDialogItem();
        }
        // String.valueOf turns a null item into the text "null" instead of throwing.
        return String.valueOf(item);
    }

    @Override
    protected long getItemId(int position, T item) {
        if (item instanceof ISelectItemEntity) {
            return ((ISelectItemEntity) item).getIdOfItem();
        }
        // Fallback ids are positions, so they are unique only within this list.
        return position;
    }

    @Override
    protected void onMultiConfirm(List<T> selected) {
        if (multiCallback != null) {
            // A new ArrayList is passed, so the callback can keep or modify it without touching
            // the list given by OptionDialog.
            multiCallback.onSelected(this, new ArrayList<>(selected));
        }
    }
}
