/*
 * Edits the clothing auto sale-price setting: an on/off switch and a markup rate. onCreate reads
 * ClothesAutoSaleSettings, fills the switch and the rate field, and closes the settings object.
 * The rate row is shown only while the switch is on. save checks the rate when the switch is on,
 * writes through a fresh ClothesAutoSaleSettings, and closes the screen only if the write
 * succeeds.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.common.ToastHelper;

public class ClothesAutoSalePriceSettingActivity extends ActivityRoot {

    private ImageCheckBox switchView;
    private View ratioContainer;
    private EditText ratioView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_clothes_auto_sale_price_setting);
        setTitleTextView(R.string.clothes_auto_sale_price_title);
        setTitleTextViewRight(com.ixsalia.db.R.string.save, v -> {
            TrackViewHelper.trackViewOnClick(v);
            save();
        });

        switchView = (ImageCheckBox) findViewById(R.id.cb_auto_sale_price);
        ratioContainer = findViewById(R.id.ll_auto_sale_price_ratio);
        ratioView = (EditText) findViewById(R.id.et_auto_sale_price_ratio);
        // The rate field accepts digits with a decimal point, such as 1.5.
        ratioView.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);

        ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(this);
        switchView.setChecked(settings.isAutoMakePrice());
        // A stored rate of 0 or less shows as an empty field rather than "0"; a positive rate is
        // formatted by ToastUtil.formatAmount.
        ratioView.setText(settings.getMarkupRate() > 0 ? ToastUtil.formatAmount(settings.getMarkupRate()) : "");
        // The settings object is opened for each use and closed here once the values are read.
        settings.close();

        updateRatioVisibility(switchView.isChecked());
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> updateRatioVisibility(isChecked));
    }

    private void updateRatioVisibility(boolean visible) {
        ratioContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void save() {
        String ratioText = ratioView.getText().toString().trim();
        if (switchView.isChecked()) {
            // With the switch on, an empty rate or a rate of 0 or less (for example "0" or "-1")
            // shows a toast and saves nothing. With the switch off, the text is saved as entered,
            // even if empty.
            if (TextUtils.isEmpty(ratioText) || ToastUtil.parseDouble(ratioText) <= 0) {
                ToastHelper.INSTANCE.showToast(this, R.string.clothes_auto_sale_price_ratio_invalid);
                return;
            }
        }
        // Uses the application instance for the write rather than this activity.
        ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(RootApplication.getInstance());
        boolean result = settings.saveSettings(switchView.isChecked(), ratioText);
        settings.close();
        // On failure the screen stays open, and no message is shown here.
        if (result) {
            finish();
        }
    }

}
