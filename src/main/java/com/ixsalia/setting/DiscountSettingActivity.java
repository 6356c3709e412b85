/*
 * Binds one switch to the database helper's discount flag: it shows the stored value on create and
 * writes each change straight back.
 */
package com.ixsalia.setting;

import android.os.Bundle;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.layout.CheckBoxLayoutInMainSetting;

/**
 * 折扣方案：收银时可以手动打折（结算时的折扣），切换即保存。
 */
public class DiscountSettingActivity extends ActivityRoot {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_discount_setting);
        setTitleTextViewHideRightView(R.string.discount_setting_title);
        CheckBoxLayoutInMainSetting discountSwitch = findViewById(R.id.cbl_discount_enabled);
        discountSwitch.setChecked(RootApplication.getDbHelper().isDiscountEnabled());
        // The listener is attached after setChecked, so showing the stored value does not write it
        // again.
        discountSwitch.setOnCheckedChangeListener((checkBox, isChecked) -> RootApplication.getDbHelper().setDiscountEnabled(isChecked));
    }
}
