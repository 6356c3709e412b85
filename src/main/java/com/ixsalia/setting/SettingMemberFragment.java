/*
 * Builds the fuller member settings screen, where each row opens its own activity: card settings,
 * member search, SMS settings, report, mode settings and member settings. Rows are then hidden
 * according to card access, shop type, a boolean resource and the saved edition code. onCreateView
 * wires every row before calling initMemberEnabled, which reads the card, mode, SMS and settings
 * views from fields. Each time the screen resumes, onResume reads the online-member flag and sets
 * the mode row's right-hand label, or hides that row when the shop type is "1".
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.member.MemberListActivity;
import com.ixsalia.member.card.MemberCardAccess;
import com.ixsalia.member.report.VipReportActivity;
import com.ixsalia.member.setting.VipCardsSettingsActivity;
import com.ixsalia.member.setting.VipModeSettingActivity;
import com.ixsalia.member.setting.VipSettingsActivity;
import com.ixsalia.member.setting.VipSmsSettingActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.container.LayoutLeftTextRightTextWithArrow;

/**
 * 设置 - 会员设置
 */
public class SettingMemberFragment extends FragmentRoot {
    private LinearLayout memberSettingView;
    private View memberSettingLine;
    private View smsSettingItem;
    private View cardSettingItem;
    /**
     * Kept as a field because onResume changes its right-hand text after the view is created.
     */
    private LayoutLeftTextRightTextWithArrow modeSettingItem;
    //读取本地的VIP模块可不可用
    private boolean memberEnabled = true;
    private String memberKey;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pos_setting_member, null);
        View memberListLayout = view.findViewById(R.id.member_list_l);
        this.cardSettingItem = memberListLayout.findViewById(R.id.ll_member_card_setting);
        cardSettingItem.setOnClickListener(new ActivityLauncherListener(getActivity(), VipCardsSettingsActivity.class, null));
        // Without card access the search row is removed from the layout instead of being left
        // without a listener.
        if (MemberCardAccess.isEnabled(getActivity())) {
            memberListLayout.findViewById(R.id.ll_member_search).setOnClickListener(new ActivityLauncherListener(getActivity(), MemberListActivity.class, null));
        } else {
            memberListLayout.findViewById(R.id.ll_member_search).setVisibility(View.GONE);
        }
        this.smsSettingItem = memberListLayout.findViewById(R.id.ll_sms_setting);
        smsSettingItem.setOnClickListener(new ActivityLauncherListener(getActivity(), VipSmsSettingActivity.class, null));

        // Writing "1".equals keeps a null shop type from throwing; the SMS row is hidden when the
        // shop type is "1" or when the vip_sms_visibility resource is false.
        if ("1".equals(RootApplication.getDbHelper().getShopType()) || !getResources().getBoolean(R.bool.vip_sms_visibility)) {
            memberListLayout.findViewById(R.id.ll_sms_setting).setVisibility(View.GONE);
        }
        memberListLayout.findViewById(R.id.member_report).setOnClickListener(new ActivityLauncherListener(getActivity(), VipReportActivity.class, null));

        this.modeSettingItem = memberListLayout.findViewById(R.id.ll_member_mode_setting);
        modeSettingItem.setOnClickListener(new ActivityLauncherListener(getActivity(), VipModeSettingActivity.class, null));

        memberSettingView = memberListLayout.findViewById(R.id.setting_member_setting);
        memberSettingView.setOnClickListener(new ActivityLauncherListener(getActivity(), VipSettingsActivity.class, null));
        memberSettingLine = view.findViewById(R.id.setting_member_line_1);
        // Called after all the row fields are assigned, because it reads cardSettingItem,
        // modeSettingItem, smsSettingItem, memberSettingView and memberSettingLine and would hit a
        // null field if run earlier.
        initMemberEnabled();

        TextView sendMemberHintTextView = view.findViewById(R.id.function_hint_member_list);
        TextView getMemberHintTextView = view.findViewById(R.id.function_hint_member_report);
        TextView addMemberHintTextView = view.findViewById(R.id.function_hint_setting_member_setting);

        return view;
    }

    private void initMemberEnabled() {
        IxsaliaPreferenceManager preferenceManager = new IxsaliaPreferenceManager(getActivity());
        String editionCode_preload = preferenceManager.getEditionCode();

        // Loaded from preferences only on the first view creation of this instance.
        if (memberKey == null) {
            memberKey = preferenceManager.getMemberKey();
        }

        //判断是否开通了VIP功能
        memberEnabled = editionCode_preload != null && editionCode_preload.equals("150001");
        // With a matching edition code the settings row is hidden and only the divider is shown. A
        // null or different code hides the divider and the card, mode and SMS rows, and a row
        // already hidden above stays hidden.
        if (memberEnabled) {
            memberSettingView.setVisibility(View.GONE);
            memberSettingLine.setVisibility(View.VISIBLE);
        } else {
            memberSettingLine.setVisibility(View.GONE);
            cardSettingItem.setVisibility(View.GONE);
            modeSettingItem.setVisibility(View.GONE);
            smsSettingItem.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The settings object is closed right after its single read, so a fresh one is opened on
        // every resume.
        ClothesAutoSaleSettings clothesAutoSaleSettings = new ClothesAutoSaleSettings(getActivity());
        boolean isOnlineMember = clothesAutoSaleSettings.isOnlineMemberEnabled();
        clothesAutoSaleSettings.close();
        // 店铺类型为1时隐藏会员模式
        if ("1".equals(RootApplication.getDbHelper().getShopType())) {
            modeSettingItem.setVisibility(View.GONE);
        } else {
            // Only the label changes here, so a mode row hidden by initMemberEnabled is not shown
            // again. The online and offline strings come from two different R classes, one for
            // each state.
            modeSettingItem.setRightText(getString(isOnlineMember ? com.ixsalia.meituan.R.string.member_online_switch : com.ixsalia.vip.R.string.member_offline_switch));
        }
    }
}
