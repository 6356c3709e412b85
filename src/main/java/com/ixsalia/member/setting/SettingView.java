/*
 * Progress and message hooks a presenter calls on a member settings page, both while loading and
 * while saving.
 */
package com.ixsalia.member.setting;

/**
 * 会员设置页：读取时和保存时的进度、提示
 */
public interface SettingView {
    void showProgress();

    void hideProgress();

    void showError(String message);

    void showSaveProgress();

    void hideSaveProgress();

    /** 页面仍在显示，后台任务回来时据此决定是否还更新页面 */
    default boolean isAdd() {
        return true;
    }
}
