package com.ixsalia.setting.weigh.view;

import com.ixsalia.setting.scale.entity.ScaleSettings;

/**
 * 称重设置页。
 */
public interface WeighSettingView {
    /**
     * 显示选中的条码秤类型，多个用 "/" 分隔。
     */
    void setBarcodeScaleSelector(String selectResult);

    /**
     * 按设置显示各个开关。
     */
    void setupViews(ScaleSettings settings);
}
