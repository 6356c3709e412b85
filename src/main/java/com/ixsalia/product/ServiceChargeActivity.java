/*
 * Screen for the service-charge switch and rate stored in LQKConfiguration. onCreate fills the
 * check box and rate field from the stored values. The save button runs save, which checks the
 * rate, writes both values back and closes the screen.
 */
package com.ixsalia.product;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.layout.CheckBoxLayoutInMainSetting;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ToastUtil;

/**
 * 服务费（商品设置里的“服务费”，资源 is_service_charge_open 打开时才有）：是否收服务费和服务费率（订单金额的百分比）
 */
public class ServiceChargeActivity extends ActivityRoot {
    private CheckBoxLayoutInMainSetting enabledView;
    private EditText rateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_service_charge);
        setTitleTextView(R.string.pos_product_service_charge);
        enabledView = findViewById(R.id.cbl_service_charge);
        rateView = findViewById(R.id.et_service_charge_rate);
        LQKConfiguration configuration = LQKConfiguration.getInstance();
        enabledView.setChecked(configuration.isServiceChargeEnabled());
        // A stored rate of 0 or less shows as an empty field instead of 0.
        rateView.setText(configuration.getServiceChargeRate() > 0 ? ToastUtil.formatNumber(configuration.getServiceChargeRate()) : "");
        findViewById(R.id.btn_service_charge_save).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            save();
        });
    }

    private void save() {
        String rate = rateView.getText().toString().trim();
        // A blank field counts as a rate of 0.
        double value = TextUtils.isEmpty(rate) ? 0 : ToastUtil.parseDouble(rate);
        // The 0–100 range applies only while the charge is switched on. With it on, a rate of 0 or
        // 150 is rejected and the screen stays open. With it off, whatever was typed is saved
        // unchanged, or 0 when the field is blank.
        if (enabledView.isChecked() && (value <= 0 || value > 100)) {
            ToastUtil.show(R.string.service_charge_rate_invalid);
            return;
        }
        LQKConfiguration.getInstance().setServiceCharge(enabledView.isChecked(), value);
        ToastUtil.show(R.string.pos_um_save_success);
        finish();
    }
}
