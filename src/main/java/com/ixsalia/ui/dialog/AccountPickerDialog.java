/*
 * Shows a list of items with a title and bottom buttons, in one of two modes chosen by whether a
 * checked map is passed in. In single mode, a click stores the position in selection, redraws,
 * optionally dismisses and then reports the position. In multi mode, a click flips the item's
 * entry in the caller's map and reports the position without closing. PickerAdapter draws every
 * row from items, selection, showSelection and checkedItems, so each change to those is followed
 * by notifyDataSetChanged.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;

import java.util.Map;

/**
 * 下拉选择对话框：列出一组选项（通常是文字），点一项通知 {@link AccountSelectListener#onItemSelected}。
 * <p>
 * 单选时点一项后默认关闭（dismissOnSelect 为 false 时由监听方关闭），底部只有取消按钮。
 * 多选（构造时给出已勾选项的表，键为选项文字、值 1 表示勾选）时每项带勾选框，点一项切换勾选，
 * 底部的取消 / 保存按钮通知 {@link AccountSelectListener#onBottomButtonClick} 后关闭。
 * 也可以用 setAdapter 换成调用方自己的列表适配器，由适配器处理点击。
 * setData 可以附带一个对象（如选项对应的数据），之后用 getData 取回。
 */
public class AccountPickerDialog<T> extends BaseDialog {

    /**
     * 选择回调。各处实现给同一个回调起的名字不同，下面每组名字是同一个回调，实现其中任意一个即可：
     * 选中一项 onItemSelected / onSelected / onSelect，
     * 对话框显示（true）或关闭（false）onShowChanged / onStateChanged / onSelected / onDismiss，
     * 底部按钮（保存 / 确定为 true，取消为 false）onBottomButtonClick / onButtonClick / onDialogClosed。
     */
    public interface AccountSelectListener {
        /**
         * The dialog calls only the first method of each chain, and every default forwards to the
         * next name, so overriding any one of them is enough. An override that does not forward
         * cuts off the methods after it. The selection chain ends in an empty method; the other
         * two chains end in DialogHelper.
         */
        default void onItemSelected(int position) {
            onSelected(position);
        }

        default void onSelected(int position) {
            onSelect(position);
        }

        default void onSelect(int position) {
        }

        default void onShowChanged(boolean isShowing) {
            onStateChanged(isShowing);
        }

        default void onStateChanged(boolean isShowing) {
            onSelected(isShowing);
        }

        default void onSelected(boolean isShowing) {
            onDismiss(isShowing);
        }

        default void onDismiss(boolean isShowing) {
            DialogHelper.onShowChanged(this, isShowing);
        }

        default void onBottomButtonClick(boolean isSave) {
            onButtonClick(isSave);
        }

        default void onButtonClick(boolean isSave) {
            onDialogClosed(isSave);
        }

        default void onDialogClosed(boolean isSave) {
            DialogHelper.onBottomButtonClick(this, isSave);
        }
    }

    private final TextView titleView;
    private final ListView listView;
    private final TextView cancelButton;
    private final TextView confirmButton;
    private final PickerAdapter pickerAdapter = new PickerAdapter();

    private T[] items;
    private AccountSelectListener listener;
    private final boolean dismissOnSelect;
    private boolean showSelection;
    /**
     * Null means single mode. Otherwise the map belongs to the caller and is written to on every
     * click, keyed by item text.
     */
    private final Map<String, Integer> checkedItems;
    /**
     * -1 means no selection; this field is used only in single mode.
     */
    private int selection = -1;
    /**
     * A value of 0 or less means no cap.
     */
    private int maxHeight;
    @LayoutRes
    private int itemLayout = R.layout.ui_option_item;
    private T data;

    public AccountPickerDialog(Context context) {
        this(context, null, null, true, false, null);
    }

    public AccountPickerDialog(Context context, T[] items, AccountSelectListener listener) {
        this(context, items, listener, true, false, null);
    }

    /**
     * @param dismissOnSelect 点一项后关闭对话框
     */
    public AccountPickerDialog(Context context, T[] items, AccountSelectListener listener, boolean dismissOnSelect) {
        this(context, items, listener, dismissOnSelect, false, null);
    }

    /**
     * @param showSelection 选中的项显示勾
     */
    public AccountPickerDialog(Context context, T[] items, AccountSelectListener listener, boolean dismissOnSelect,
                               boolean showSelection) {
        this(context, items, listener, dismissOnSelect, showSelection, null);
    }

    /**
     * @param checkedItems 不为 null 时多选：键为选项文字，值为 1 表示勾选；勾选变化写回这个表
     */
    public AccountPickerDialog(Context context, T[] items, AccountSelectListener listener, boolean dismissOnSelect,
                               boolean showSelection, Map<String, Integer> checkedItems) {
        super(context, R.layout.ui_option_dialog);
        this.items = items;
        this.listener = listener;
        this.dismissOnSelect = dismissOnSelect;
        this.showSelection = showSelection;
        this.checkedItems = checkedItems;
        titleView = contentView.findViewById(R.id.ui_option_title);
        listView = contentView.findViewById(R.id.ui_option_list);
        cancelButton = contentView.findViewById(R.id.ui_option_cancel);
        confirmButton = contentView.findViewById(R.id.ui_option_confirm);
        // The confirm button exists only in multi mode.
        confirmButton.setVisibility(checkedItems != null ? View.VISIBLE : View.GONE);
        listView.setAdapter(pickerAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            TrackViewHelper.trackViewOnClick(parent, view, position);
            onItemClicked(position);
        });
        cancelButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            if (this.listener != null) {
                this.listener.onBottomButtonClick(false);
            }
            // cancel leads into the overridden dismiss, so the listener hears onShowChanged(false)
            // after onBottomButtonClick(false).
            cancel();
        });
        confirmButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            if (this.listener != null) {
                this.listener.onBottomButtonClick(true);
            }
            // The listener gets onBottomButtonClick(true) first and then onShowChanged(false).
            dismiss();
        });
    }

    /** 点一项后是否关闭 */
    public boolean isDismissOnSelect() {
        return dismissOnSelect;
    }

    public void setOnItemSelectListener(AccountSelectListener listener) {
        this.listener = listener;
    }

    public void setItems(T[] items) {
        this.items = items;
        // Resets the selection and reattaches pickerAdapter, which setAdapter may have replaced.
        selection = -1;
        listView.setAdapter(pickerAdapter);
        pickerAdapter.notifyDataSetChanged();
    }

    /** 换成调用方的列表适配器，点击由适配器自己处理 */
    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
        // With the listener removed, clicks no longer reach onItemClicked or the
        // AccountSelectListener.
        listView.setOnItemClickListener(null);
    }

    /** 每项的布局，其中的第一个 TextView 显示选项文字 */
    public void setItemLayout(@LayoutRes int layoutId) {
        itemLayout = layoutId;
        // Setting the adapter again makes the list build fresh rows from the new layout instead of
        // reusing old ones.
        listView.setAdapter(pickerAdapter);
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /** 同 setData，附带的对象不限类型 */
    @SuppressWarnings("unchecked")
    public void setAttachedItem(Object item) {
        // This is an unchecked cast with no check here, so a wrong type only shows up as a
        // ClassCastException where getData's result is used as T.
        this.data = (T) item;
    }

    /** 同 getData */
    public Object getAttachedItem() {
        return data;
    }

    public void setTitleText(CharSequence title) {
        titleView.setText(title);
        // A null or empty title hides the title view.
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** 选中的项，-1 表示没有 */
    public void setSelection(int position) {
        // The value is stored even when out of range; the list only scrolls to it when it is a
        // valid row.
        selection = position;
        pickerAdapter.notifyDataSetChanged();
        if (position >= 0 && position < pickerAdapter.getCount()) {
            listView.setSelection(position);
        }
    }

    public int getSelection() {
        return selection;
    }

    /** 同 setSelection */
    public void setSelected(int position) {
        setSelection(position);
    }

    /** 同 setSelection */
    public void setSelectedIndex(int position) {
        setSelection(position);
    }

    /** 同 setSelection */
    public void setSelectedPosition(int position) {
        setSelection(position);
    }

    public void setShowSelection(boolean showSelection) {
        this.showSelection = showSelection;
        pickerAdapter.notifyDataSetChanged();
    }

    public void showWithSelection(int position) {
        setSelection(position);
        show();
    }

    public void setCancelableOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
    }

    /** 列表的最大高度，单位像素 */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        applyMaxHeight();
    }

    /** 窗口宽度，单位像素 */
    public void setWidth(int width) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            window.setAttributes(params);
        }
        // The root is stretched to match the window so the content follows the new width, even
        // when there is no window to resize.
        ViewGroup.LayoutParams rootParams = contentView.getLayoutParams();
        if (rootParams != null) {
            rootParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            contentView.setLayoutParams(rootParams);
        }
    }

    /** 窗口宽度，单位 dp */
    public void setDialogWidth(int widthDp) {
        // Converts dp with the display density: 300 dp at density 2.75 gives 825 px.
        setWidth(Math.round(widthDp * getContext().getResources().getDisplayMetrics().density));
    }

    /** 窗口高度，单位像素 */
    public void setHeight(int height) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.height = height;
            window.setAttributes(params);
        }
    }

    /** 窗口宽度为屏幕宽度的 ratio 倍 */
    public void setWidthRatio(double ratio) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // For example, 0.8 on a 1080 px wide screen gives 864 px; any fraction is truncated.
        setWidth((int) (dm.widthPixels * ratio));
    }

    /** 窗口在屏幕上的位置（Gravity） */
    public void setGravity(int gravity) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(gravity);
        }
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show so the list is attached and can be measured.
        applyMaxHeight();
        if (listener != null) {
            listener.onShowChanged(true);
        }
    }

    @Override
    public void dismiss() {
        // Reading isShowing before dismissing means that dismissing a dialog that is not showing
        // reports nothing.
        boolean wasShowing = isShowing();
        super.dismiss();
        if (wasShowing && listener != null) {
            listener.onShowChanged(false);
        }
    }

    private void applyMaxHeight() {
        if (maxHeight <= 0) {
            return;
        }
        // Posted so it runs after layout, when getHeight returns the real height. It only ever
        // shrinks the list: a 1200 px list with maxHeight 800 becomes 800 px, a 600 px list keeps
        // its height, and a fixed height once set is never undone.
        listView.post(() -> {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            if (listView.getHeight() > maxHeight) {
                params.height = maxHeight;
                listView.setLayoutParams(params);
            }
        });
    }

    private void onItemClicked(int position) {
        if (checkedItems != null) {
            // Items are tracked by their text, so two items with the same text share one map entry
            // and toggle together.
            String key = textOf(position).toString();
            Integer checked = checkedItems.get(key);
            // A missing or 0 entry becomes 1, and a 1 becomes 0; selection and dismissOnSelect are
            // not used in this mode.
            checkedItems.put(key, checked != null && checked == 1 ? 0 : 1);
            pickerAdapter.notifyDataSetChanged();
            if (listener != null) {
                listener.onItemSelected(position);
            }
            return;
        }
        selection = position;
        pickerAdapter.notifyDataSetChanged();
        // The dialog closes before the listener runs, so onShowChanged(false) arrives ahead of
        // onItemSelected.
        if (dismissOnSelect) {
            dismiss();
        }
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }

    private CharSequence textOf(int position) {
        Object item = items[position];
        // Non-text items are shown through String.valueOf, so their toString decides the text, and
        // a null element shows as null.
        return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
    }

    /**
     * Looks for the text in this order: the view itself, the ui_option_item_text id, the platform
     * text1 id, then the first TextView found depth-first.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        View text1 = view.findViewById(R.id.ui_option_item_text);
        if (text1 == null) {
            text1 = view.findViewById(android.R.id.text1);
        }
        if (text1 instanceof TextView) {
            return (TextView) text1;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private class PickerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null items array gives an empty list.
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so the text, the check box and the selected
            // state are all set again below.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            TextView text = findTextView(view);
            if (text != null) {
                text.setText(textOf(position));
            }
            View checkView = view.findViewById(R.id.ui_option_item_check);
            boolean checked;
            boolean showCheck;
            // Multi mode always shows the check box, checked from the map. Single mode shows it
            // only on the selected row, and only when showSelection is on.
            if (checkedItems != null) {
                Integer value = checkedItems.get(textOf(position).toString());
                checked = value != null && value == 1;
                showCheck = true;
            } else {
                checked = position == selection;
                showCheck = showSelection && checked;
            }
            if (checkView instanceof CheckBox) {
                checkView.setVisibility(showCheck ? View.VISIBLE : View.GONE);
                ((CheckBox) checkView).setChecked(checked);
            }
            // The row's selected state mirrors checked, so state-dependent backgrounds in the item
            // layout follow it.
            view.setSelected(checked);
            return view;
        }
    }
}
