/*
 * Dialog holding a title and a ListView. The caller supplies the adapter and handles row clicks
 * through getListView. The window width is set on each show to the stored screen width minus a
 * margin on both sides.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;

/**
 * 选择列表对话框：标题和一列选项，点选项由 getListView() 的监听处理。
 * 宽度为屏幕宽度减去左右边距（setScreenWidth、setHorizontalMargin）。
 */
public class SelectListDialog extends BaseDialog {
    private final ListView listView;
    private int screenWidth;
    private int screenHeight;
    /**
     * Margin applied to each side, so the total width shrinks by twice this value.
     */
    private int horizontalMargin;

    /**
     * @param cancelOnTouchOutside 点对话框外是否关闭
     */
    public SelectListDialog(Context context, boolean cancelOnTouchOutside) {
        super(context, R.layout.ui_select_list_dialog);
        // titleView is an inherited field, pointed at this layout's title.
        titleView = contentView.findViewById(R.id.ui_select_list_title);
        listView = contentView.findViewById(R.id.ui_select_list);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void setTitle(int titleId) {
        // Only the resource-id form of setTitle is overridden to write into this layout's title
        // view.
        titleView.setText(titleId);
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setHorizontalMargin(int horizontalMargin) {
        this.horizontalMargin = horizontalMargin;
    }

    /**
     * 对话框的内容（定位在它旁边弹出的窗口用）
     */
    public View getDialogView() {
        // Returns the inflated root view of the dialog.
        return contentView;
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        // The width is applied only after setScreenWidth has been given a positive value; for
        // example, 1080 with a margin of 40 gives 1000 px. The height wraps its content.
        if (window != null && screenWidth > 0) {
            window.setLayout(screenWidth - 2 * horizontalMargin, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
