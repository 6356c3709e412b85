/*
 * Hooks a settings page offers a presenter while saving, on top of the save call from
 * SettingsSaver.
 */
package com.ixsalia.member.setting;

import com.ixsalia.pos.settings.SettingsSaver;

/**
 * 可保存的设置页：保存时的进度、提示，保存的结果
 */
public interface SaveableView extends SettingsSaver {
    void showSaveProgress();

    void hideSaveProgress();

    void showError(String message);

    /** 保存结束，success 为是否保存成功 */
    void markSaved(boolean success);
}
