/*
 * Bridges the add-picture dialog to PictureUploadViewX: the chosen item index goes unchanged to
 * openPictureSource, which remaps it when there is no camera, and visibility changes go to
 * DialogHelper.
 */
package com.ixsalia.main.view;

import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;

/**
 * 用于监听事件，拿到初始化是传入的控件，然后想要在点击时调用这个控件的某些功能
 */
public final class PictureUploadListener implements AccountPickerDialog.AccountSelectListener {
    private final PictureUploadViewX pictureView;

    public PictureUploadListener(PictureUploadViewX pictureView) {
        this.pictureView = pictureView;
    }

    @Override
    public final void onItemSelected(int item) {
        pictureView.openPictureSource(item);
    }

    @Override
    public void onShowChanged(boolean isShowing) {
        DialogHelper.onShowChanged(this, isShowing);
    }
}
