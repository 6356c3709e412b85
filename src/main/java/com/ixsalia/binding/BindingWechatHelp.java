/*
 * Screen that shows a fixed help text about binding a WeChat payment account, under a custom title
 * bar whose right-hand view is hidden.
 */
package com.ixsalia.binding;

import android.os.Bundle;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;

/**
 * 绑定微信收款账户（在线收款参数）的说明
 */
public class BindingWechatHelp extends ActivityRoot {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_binding_help);
        setTitleTextViewHideRightView(R.string.binding_wechat_help_title);
        ((TextView) findViewById(R.id.tv_binding_help)).setText(R.string.binding_wechat_help);
    }
}
