/*
 * Fills the account field with the tapped saved number and moves focus to the password field, so
 * the user only types the password.
 */
package com.ixsalia.login.view;

import android.view.View;

import com.ixsalia.track.util.TrackViewHelper;

/**
 * 点击相关手机号item监听事件，
 * 将手机号码set到输入框中，之后手动输入密码登陆
 */
class PhoneItemClickListener implements View.OnClickListener {
    PhoneListAdapter phoneListAdapter;

    PhoneItemClickListener(PhoneListAdapter phoneListAdapter) {
        this.phoneListAdapter = phoneListAdapter;
    }

    @Override
    public void onClick(View view) {
        TrackViewHelper.trackViewOnClick(view);
            // The position comes from the tag set in PhoneListAdapter.getView.
            int mPosition = (int) view.getTag();
            /**
             * mPosition有可能是最后一个item，不做处理
             */
            if (mPosition == phoneListAdapter.loginActivity.listPhones.size()) {
                return;
            }
            phoneListAdapter.loginActivity.content.accountInput.setText(phoneListAdapter.getItem(mPosition));
            phoneListAdapter.loginActivity.content.passwordInput.requestFocus();
    }
}
