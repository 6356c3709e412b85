/*
 * Array adapter for saved phone numbers. Each row's delete icon and row area are tagged with the
 * row position and share one listener instance per kind, and those listeners reach LoginActivity's
 * fields through this adapter.
 */
package com.ixsalia.login.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixsalia.rhodolite.R;

import java.util.List;

class PhoneListAdapter extends ArrayAdapter<String> {
    View.OnClickListener itemClickListener = new PhoneItemClickListener(this);
    View.OnClickListener deleteClickListener = new PhoneDeleteClickListener(this);
    /**
     * Lets both listeners reach the activity's account field, password field and phone list.
     */
    final LoginActivity loginActivity;

    PhoneListAdapter(LoginActivity loginActivity, Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        this.loginActivity = loginActivity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        //清空删除手机号记录的点击事件
        View ivDelete = view.findViewById(R.id.ivDelete);
        // Views are recycled, so the tag is reset on every bind; otherwise a reused row would
        // report a stale position.
        ivDelete.setTag(position);
        ivDelete.setOnClickListener(deleteClickListener);
        //相关手机号记录的点击事件
        View rlUserPhone = view.findViewById(R.id.rlUserPhone);
        rlUserPhone.setTag(position);
        rlUserPhone.setOnClickListener(itemClickListener);
        return view;
    }
}
