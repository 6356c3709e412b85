/*
 * Builds the payment-method list with one row per method, merging built-in methods from
 * PayTypeProvider with custom ones from PayTypeModel. A row click toggles its switch and writes
 * the new state to whichever store owns the method. Adding a method saves it through
 * PaymentMethodStore and rebuilds the whole list, and every change sends the pay-type broadcast.
 * Database helpers are opened in try-with-resources, so each is closed after its single call.
 */
package com.ixsalia.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.db.chaininventory.PayTypeModel;
import com.ixsalia.db.entity.PayTypeEntity;
import com.ixsalia.models.PaymentMethodStore;
import com.ixsalia.paytype.model.PayTypeProvider;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ClickEditTextListener;
import com.ixsalia.util.ToastUtil;

import java.util.List;

/**
 * 全部支付方式：店铺的内置和自定义支付方式，点一行开启或关闭，可以新增自定义支付方式；
 * 支付宝、微信的"设置"进入它们的收款方式。改动后收银界面的结算弹窗重新读取支付方式。
 */
public class AllPaymentActivity extends ActivityRoot {
    private LinearLayout listView;
    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_all_payment);
        setTitleTextViewHideRightView(R.string.all_payment_title);
        listView = findViewById(R.id.ll_all_payment_list);
        nameEdit = findViewById(R.id.et_new_pay_type);
        findViewById(R.id.tv_add_pay_type).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            addPayType();
        });
        showPayTypes();
    }

    /**
     * 内置的在前（次序同结算弹窗），自定义的在后
     */
    private void showPayTypes() {
        // Clears old rows so that rebuilding after an add does not duplicate them.
        listView.removeAllViews();
        List<PayTypeEntity> payTypes = new PayTypeProvider(this, PayTypeProvider.SCENE_SETTLEMENT).getAllPayTypes();
        try (PayTypeModel model = new PayTypeModel(this)) {
            payTypes.addAll(model.queryPayTypes(false, false));
        }
        for (PayTypeEntity payType : payTypes) {
            View row = getLayoutInflater().inflate(R.layout.item_all_payment, listView, false);
            ((TextView) row.findViewById(R.id.tv_pay_type_name)).setText(payType.name);
            View switchView = row.findViewById(R.id.iv_pay_type_switch);
            switchView.setSelected(payType.enabled);
            row.setOnClickListener(new ClickEditTextListener(this, switchView) {
                @Override
                protected void onToggled(View clickView, View target) {
                    // The state to save is taken from the switch view's selected flag.
                    setEnabled(payType, target.isSelected());
                }
            });
            View settingView = row.findViewById(R.id.tv_pay_type_setting);
            // Only Alipay and WeChat rows show the setting link; its extra is true for Alipay, so
            // false means WeChat.
            boolean online = payType.accountID == PayTypeProvider.ALIPAY || payType.accountID == PayTypeProvider.WECHAT;
            settingView.setVisibility(online ? View.VISIBLE : View.GONE);
            settingView.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                startActivity(new Intent(this, AlipayWeChatActivity.class)
                        .putExtra("SETTING_ALIPAY", payType.accountID == PayTypeProvider.ALIPAY));
            });
            listView.addView(row);
        }
    }

    private void setEnabled(PayTypeEntity payType, boolean enabled) {
        // Custom methods are switched by their row ID in PayTypeModel; built-in ones are switched
        // by account ID through the provider.
        if (payType.accountID == PayTypeModel.FIELD_TYPE_CUSTOM_PAY_TYPE) {
            try (PayTypeModel model = new PayTypeModel(this)) {
                model.setPayTypeEnabled(payType.ID, enabled);
            }
        } else {
            new PayTypeProvider(this, PayTypeProvider.SCENE_SETTLEMENT).setEnabled(payType.accountID, enabled);
        }
        // Sent after every toggle, whichever store was written.
        sendBroadcast(new Intent("pos_activity_change_data_paytype"));
    }

    private void addPayType() {
        // Names are trimmed, so input made only of whitespace is rejected as empty.
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showToast(R.string.all_payment_name_empty);
            return;
        }
        try (PaymentMethodStore store = new PaymentMethodStore(this)) {
            // If saving fails, the typed name is kept so it can be retried.
            if (!store.addPaymentMethod(System.currentTimeMillis(), name)) {
                ToastUtil.showToast(R.string.pos_toast_save_fail);
                return;
            }
        }
        // After a successful save the input is cleared and the list rebuilt from storage before
        // broadcasting.
        nameEdit.setText("");
        showPayTypes();
        sendBroadcast(new Intent("pos_activity_change_data_paytype"));
    }
}
