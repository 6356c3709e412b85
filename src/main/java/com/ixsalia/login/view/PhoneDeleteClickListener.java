/*
 * Handles the delete icon on a saved-phone dropdown row. It removes the number from both the
 * adapter and LoginActivity's phone list, filters the account field again so the open dropdown
 * updates, and resizes the dropdown for the remaining count.
 */
package com.ixsalia.login.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.util.DensityUtil;

import java.lang.reflect.Method;

/**
 * 删除相关手机号item监听事件。
 */
class PhoneDeleteClickListener implements View.OnClickListener {
    PhoneListAdapter phoneListAdapter;

    PhoneDeleteClickListener(PhoneListAdapter phoneListAdapter) {
        this.phoneListAdapter = phoneListAdapter;
    }

    @Override
    public void onClick(View view) {
        TrackViewHelper.trackViewOnClick(view);
            // The position comes from the tag set in PhoneListAdapter.getView for this row.
            int mPosition = (int) view.getTag();
            String phone = phoneListAdapter.getItem(mPosition);
            phoneListAdapter.remove(phone);
            // The number is removed from both lists so they stay in step; PhoneItemClickListener
            // compares positions against this list's size.
            phoneListAdapter.loginActivity.listPhones.remove(phone);

            try {
                // performFiltering is not visible, use reflection to change visibility
                Class<?>[] classTypes = {CharSequence.class, int.class};
                Method method = AutoCompleteTextView.class.getDeclaredMethod("performFiltering", classTypes);
                method.setAccessible(true);

                // only does one filtering
                method.invoke(phoneListAdapter.loginActivity.content.accountInput, phoneListAdapter.loginActivity.content.accountInput.getText().toString().
                        trim(), 0);
                method.setAccessible(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Up to three entries wrap their content; with four or more, the dropdown is capped at
            // 120dp and scrolls.
            if (phoneListAdapter.getCount() <= 3) {
                phoneListAdapter.loginActivity.content.accountInput.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                phoneListAdapter.loginActivity.content.accountInput.setDropDownHeight(DensityUtil.INSTANCE.dpToPx(phoneListAdapter.loginActivity, 120.0f));
            }
    }
}
