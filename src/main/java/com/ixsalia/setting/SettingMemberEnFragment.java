/*
 * Builds the member settings screen from the pos_setting_member_en layout, where the list, report
 * and settings rows open the member list, the member report and the member settings activity.
 * After the listeners are wired, initMemberEnabled reads the saved edition code. When that code
 * matches, it makes the settings row and its divider visible; otherwise both keep whatever
 * visibility the layout gives them.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.member.MemberListActivity;
import com.ixsalia.member.report.VipReportActivity;
import com.ixsalia.member.setting.VipSettingsActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.FragmentRoot;

/**
 * 设置 - 会员设置
 */
public class SettingMemberEnFragment extends FragmentRoot {
    private LinearLayout memberSettingView;
    private View memberSettingLine;
    //读取本地的VIP模块可不可用
    private boolean memberEnabled = true;
    private String memberKey;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pos_setting_member_en, null);
        View memberListLayout = view.findViewById(R.id.member_list_l);
        memberListLayout.findViewById(R.id.member_list).setOnClickListener(new ActivityLauncherListener(getActivity(), MemberListActivity.class, null));
        memberListLayout.findViewById(R.id.member_report).setOnClickListener(new ActivityLauncherListener(getActivity(), VipReportActivity.class, null));
        memberSettingView = memberListLayout.findViewById(R.id.setting_member_setting);
        memberSettingView.setOnClickListener(new ActivityLauncherListener(getActivity(), VipSettingsActivity.class, null));
        memberSettingLine = view.findViewById(R.id.setting_member_line_1);
        // Must run after memberSettingView and memberSettingLine are assigned above, because it
        // sets their visibility directly and would otherwise hit null fields.
        initMemberEnabled();
        TextView sendMemberHintTextView = view.findViewById(R.id.function_hint_member_list);
        TextView getMemberHintTextView = view.findViewById(R.id.function_hint_member_report);
        TextView addMemberHintTextView = view.findViewById(R.id.function_hint_setting_member_setting);
        return view;
    }

    private void initMemberEnabled() {
        IxsaliaPreferenceManager preferenceManager = new IxsaliaPreferenceManager(getActivity());
        String editionCode_preload = preferenceManager.getEditionCode();

        // Read from preferences only once per fragment instance; a later recreation of the view
        // keeps the first value read.
        if (memberKey == null) {
            memberKey = preferenceManager.getMemberKey();
        }

        //判断是否开通了VIP功能
        memberEnabled = editionCode_preload != null && editionCode_preload.equals("150001");
        // A null edition code counts as off, and the check is an exact string match, so any other
        // code leaves both views as the layout set them.
        if (memberEnabled) {
            memberSettingView.setVisibility(View.VISIBLE);
            memberSettingLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
