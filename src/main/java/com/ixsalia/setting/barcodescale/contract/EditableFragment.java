/*
 * Lets a host forward title-bar clicks to a page and check isChanged() before save(); the
 * second-button and leave hooks do nothing by default.
 */
package com.ixsalia.setting.barcodescale.contract;

import com.ixsalia.ui.container.TitleBar;

/**
 * 条码秤设置里的一页：标题栏右边两个按钮交给它处理；离开前有没保存的修改时可以先保存。
 */
public interface EditableFragment {
    boolean isChanged();

    void save();

    /**
     * 标题栏右边的按钮。
     */
    void onRightButtonClick(TitleBar titleBar);

    /**
     * 标题栏右边第二个按钮；只有显示这个按钮的页面处理。
     */
    default void onRightSecondButtonClick(TitleBar titleBar) {
    }

    /**
     * 离开这一页时的收尾。
     */
    default void onLeave() {
    }
}
