/*
 * Shows one toggle row for whether member recharge defaults to online payment: its state is read
 * from the database helper, and each click flips it, saves it and broadcasts
 * change_member_recharge_default_online_payment.
 */
package com.ixsalia.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;

public class SettingDefaultPayTypeActivity extends ActivityRoot {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewSetCustomTitle(R.layout.pos_setting_pay_type);
        setTitleTextViewHideRightView(R.string.payment_method_settings);

        View

        memberRechargeDefaultPaymentView = findViewById(R.id.ll_member_recharge_default_payment);
        memberRechargeDefaultPaymentView.setSelected(RootApplication.getDbHelper().isMemberRechargeDefaultOnlinePayment());
        memberRechargeDefaultPaymentView.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // The saved value is taken from the view after it is flipped, so what is stored always
            // matches what is shown.
            v.setSelected(!v.isSelected());
            RootApplication.getDbHelper().setMemberRechargeDefaultOnlinePayment(v.isSelected());
            sendBroadcast(new Intent("change_member_recharge_default_online_payment"));
        });
    }
}
