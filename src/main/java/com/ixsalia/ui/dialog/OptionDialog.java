package com.ixsalia.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 选项列表对话框的基类：标题、选项列表、底部的取消 / 确定按钮。
 * <p>
 * 单选（默认）：不显示确定按钮时，点一项就回调 {@link OnItemSelectListener}，autoDismiss 为 true（默认）时随后关闭；
 * 显示确定按钮时，点一项只是选中，点确定才回调。
 * 多选：每项带勾选框，点确定时把勾选的项交给 {@link #onMultiConfirm}。
 * 子类决定每项显示的文字和 id。
 */
public abstract class OptionDialog<T> extends BaseDialog {

    public interface OnItemSelectListener<T> {
        void onItemSelected(OptionDialog<T> dialog, int position, T item);
    }

    protected final List<T> items = new ArrayList<>();
    private final TextView titleView;
    private final ListView listView;
    private final View buttonDivider;
    private final View buttonBar;
    private final TextView cancelButton;
    private final TextView confirmButton;
    private final OptionAdapter adapter = new OptionAdapter();
    private final Set<Integer> checkedPositions = new LinkedHashSet<>();

    private OnItemSelectListener<T> listener;
    private final boolean multiChoice;
    private int selectedPosition = -1;
    private boolean autoDismiss = true;
    private boolean showConfirm;
    private boolean showCancel = true;
    private boolean showCheckBox = true;
    private int itemGravity = android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.START;
    /** 显示选中项的文字（tag 为它的位置） */
    private TextView boundTextView;

    protected OptionDialog(Context context, List<T> items, OnItemSelectListener<T> listener, boolean multiChoice) {
        super(context, R.layout.ui_option_dialog);
        if (items != null) {
            this.items.addAll(items);
        }
        this.listener = listener;
        this.multiChoice = multiChoice;
        this.showConfirm = multiChoice;
        titleView = contentView.findViewById(R.id.ui_option_title);
        listView = contentView.findViewById(R.id.ui_option_list);
        buttonDivider = contentView.findViewById(R.id.ui_option_button_divider);
        buttonBar = contentView.findViewById(R.id.ui_option_buttons);
        cancelButton = contentView.findViewById(R.id.ui_option_cancel);
        confirmButton = contentView.findViewById(R.id.ui_option_confirm);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            TrackViewHelper.trackViewOnClick(parent, view, position);
            onItemClicked(position);
        });
        cancelButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            cancel();
        });
        confirmButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            onConfirmClicked();
        });
        updateButtons();
    }

    /** 列表中显示的文字 */
    protected abstract CharSequence getItemText(int position, T item);

    /** 选项的 id，用于按 id 选中 */
    protected abstract long getItemId(int position, T item);

    /** 多选时点确定，selected 为勾选的项（按列表顺序） */
    protected void onMultiConfirm(List<T> selected) {
    }

    public void setOnItemSelectListener(OnItemSelectListener<T> listener) {
        this.listener = listener;
    }

    public void setItems(List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        selectedPosition = -1;
        checkedPositions.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(@StringRes int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setShowConfirmButton(boolean show) {
        showConfirm = show;
        updateButtons();
    }

    public void setShowCancelButton(boolean show) {
        showCancel = show;
        updateButtons();
    }

    /** 单选时选中项是否打勾，默认 true */
    public void setShowCheckBox(boolean show) {
        showCheckBox = show;
        adapter.notifyDataSetChanged();
    }

    /** 单选时点一项后是否关闭对话框，默认 true */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    /** 选项文字的对齐方式（Gravity），0 表示靠左 */
    public void setItemGravity(int gravity) {
        itemGravity = gravity == 0 ? android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.START : gravity;
        adapter.notifyDataSetChanged();
    }

    /** 点对话框外是否关闭 */
    public void setDismissOnOutsideTouch(boolean dismiss) {
        setCanceledOnTouchOutside(dismiss);
    }

    /** 选中第 position 项（单选），-1 表示都不选中 */
    public void setSelectedPosition(int position) {
        selectedPosition = position >= 0 && position < items.size() ? position : -1;
        adapter.notifyDataSetChanged();
    }

    /** 选中 id 为 id 的项（单选），没有这个 id（如 -1）时都不选中 */
    public void setSelectedId(long id) {
        setSelectedPosition(positionOfId(id));
    }

    /** 同 setSelectedId */
    public void setSelectedItemId(long id) {
        setSelectedId(id);
    }

    /** 多选时勾选这些 id 的项 */
    public void setSelectedIds(long[] ids) {
        checkedPositions.clear();
        if (ids != null) {
            for (long id : ids) {
                int position = positionOfId(id);
                if (position >= 0) {
                    checkedPositions.add(position);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 选中的项显示在 textView 上：文字为选项，tag 为回调中的位置。position 小于 0 时按 textView 的 tag（Integer）选中
     */
    public void bindTextView(TextView textView, int position) {
        boundTextView = textView;
        Object tag = textView.getTag();
        setSelectedPosition(position >= 0 ? position : tag instanceof Integer ? (Integer) tag : -1);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    private Object param;

    /**
     * 带一个参数显示，选中时用 getParam() 取回（如长按的那一项）。
     */
    public void show(Object param) {
        this.param = param;
        show();
    }

    public Object getParam() {
        return param;
    }

    private int positionOfId(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (getItemId(i, items.get(i)) == id) {
                return i;
            }
        }
        return -1;
    }

    private void updateButtons() {
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(showConfirm ? View.VISIBLE : View.GONE);
        boolean anyButton = showCancel || showConfirm;
        buttonBar.setVisibility(anyButton ? View.VISIBLE : View.GONE);
        buttonDivider.setVisibility(anyButton ? View.VISIBLE : View.GONE);
    }

    private void onItemClicked(int position) {
        if (multiChoice) {
            if (!checkedPositions.remove(position)) {
                checkedPositions.add(position);
            }
            adapter.notifyDataSetChanged();
            return;
        }
        selectedPosition = position;
        adapter.notifyDataSetChanged();
        if (!showConfirm) {
            deliverSelection();
        }
    }

    private void onConfirmClicked() {
        if (multiChoice) {
            List<T> selected = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (checkedPositions.contains(i)) {
                    selected.add(items.get(i));
                }
            }
            onMultiConfirm(selected);
            return;
        }
        if (selectedPosition >= 0) {
            deliverSelection();
        } else {
            dismiss();
        }
    }

    private void deliverSelection() {
        int position = selectedPosition;
        if (autoDismiss && isShowing()) {
            dismiss();
        }
        if (boundTextView != null) {
            boundTextView.setText(getItemText(position, items.get(position)));
            boundTextView.setTag(mapPosition(position));
        }
        if (listener != null) {
            listener.onItemSelected(this, mapPosition(position), items.get(position));
        }
    }

    /** 回调里给出的位置，子类可以换算（如分组后的组内位置） */
    protected int mapPosition(int position) {
        return position;
    }

    private class OptionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public T getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.ui_option_item, parent, false);
            TextView text = view.findViewById(R.id.ui_option_item_text);
            CheckBox check = view.findViewById(R.id.ui_option_item_check);
            text.setText(getItemText(position, items.get(position)));
            text.setGravity(itemGravity);
            if (multiChoice) {
                check.setVisibility(View.VISIBLE);
                check.setChecked(checkedPositions.contains(position));
            } else {
                check.setVisibility(showCheckBox && position == selectedPosition ? View.VISIBLE : View.GONE);
                check.setChecked(position == selectedPosition);
            }
            return view;
        }
    }
}
