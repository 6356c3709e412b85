/*
 * Shows a fixed help page. It sets the custom-title layout, sets a title with the right-hand view
 * hidden, and fills one text view with the help string resource.
 */
package com.ixsalia.pos;

import android.os.Bundle;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;

/**
 * 绑定支付宝收款账户的说明
 */
public class BindingAlipayHelp extends ActivityRoot {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_binding_help);
        setTitleTextViewHideRightView(R.string.binding_alipay_help_title);
        ((TextView) findViewById(R.id.tv_binding_help)).setText(R.string.binding_alipay_help);
    }
}
