/*
 * Lists three collection modes for Alipay or WeChat, marks the one matching the code extra as
 * selected, and returns the picked code. codes and names are parallel arrays. For both providers,
 * position 0 is QR code, 1 is barcode and 2 is accounting.
 */
package com.ixsalia.pos;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;

/**
 * 选择支付宝（extra "isAlipay" 为 true）或微信的收款方式：二维码、条码或记账。extra "code" 为当前的方式，
 * 选中后以 RESULT_OK 返回 extra "code"。方式代码：支付宝 0 二维码、1 条码、2 记账；微信 8 二维码、5 条码、7 记账。
 */
public class PayTypeSelectSpecific extends ActivityRoot {
    private static final int[] ALIPAY_CODES = {0, 1, 2};
    private static final int[] WECHAT_CODES = {8, 5, 7};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_pay_type_select_specific);
        setTitleTextViewHideRightView(R.string.pos_paytype_title);
        // A missing extra reads as false, which selects the WeChat options.
        boolean isAlipay = getIntent().getBooleanExtra("isAlipay", false);
        // -1 matches no code, so without the extra no row is shown as selected.
        int current = getIntent().getIntExtra("code", -1);
        int[] codes = isAlipay ? ALIPAY_CODES : WECHAT_CODES;
        int[] names = isAlipay
                ? new int[]{R.string.pos_paytype_alipay_qrcode, R.string.pos_paytype_alipay_barcode, R.string.pos_paytype_alipay_accounting}
                : new int[]{R.string.pos_paytype_wechat_qrcode, R.string.pos_paytype_wechat_barcode, R.string.pos_paytype_wechat_accounting};
        LinearLayout optionsView = findViewById(R.id.ll_pay_type_specific);
        for (int i = 0; i < codes.length; i++) {
            // attachToRoot is false, so the row gets layout params from the container but is added
            // explicitly below.
            TextView option = (TextView) LayoutInflater.from(this).inflate(R.layout.item_main_setting_page, optionsView, false);
            option.setText(names[i]);
            option.setSelected(codes[i] == current);
            // Copied into a final local so each lambda returns its own row's code. The middle
            // WeChat row, for example, returns 5.
            final int code = codes[i];
            option.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                setResult(RESULT_OK, new Intent().putExtra("code", code));
                finish();
            });
            optionsView.addView(option);
        }
    }
}
