/*
 * Scale list page contract. The default title-bar handlers send the right button to searchAgain
 * and the second right button to addScale.
 */
package com.ixsalia.setting.barcodescale.view;

import com.ixsalia.setting.barcodescale.contract.EditableFragment;
import com.ixsalia.setting.scale.entity.BarcodeScaleEntity;
import com.ixsalia.ui.container.TitleBar;

/**
 * 条码秤列表页：标题栏右边的按钮为重新搜索，第二个按钮为添加。列表没有要保存的修改。
 */
public interface ScaleListView extends EditableFragment {
    void addScale(TitleBar container);

    void refreshItem(int position);

    void refreshAll();

    void showFirstLoading();

    void searchAgain(TitleBar container);

    void appendScale(BarcodeScaleEntity entity);

    @Override
    default void onRightButtonClick(TitleBar titleBar) {
        searchAgain(titleBar);
    }

    @Override
    default void onRightSecondButtonClick(TitleBar titleBar) {
        addScale(titleBar);
    }

    /**
     * Left empty so the editable-fragment save step has nothing to do for this page.
     */
    @Override
    default void save() {
        // 列表上的增删当时就保存了，这里没有要保存的
    }
}
