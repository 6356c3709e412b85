/*
 * Hosts two setting pages in one container, swapping them with the tabs and keeping the tab
 * highlight in step. The title-bar save button saves whichever page is in the container, if that
 * page supports saving.
 */
package com.ixsalia.member.setting;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixsalia.pos.settings.SettingsSaver;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;

/**
 * 会员设置：上方切换"基本设置"（VipBasicInfoFragment）和"会员等级"（VipLevelSettingFragment），
 * 右上角"保存"保存当前页
 */
public class VipSettingsActivity extends ActivityRoot {
    private View basicTab;
    private View levelTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_vip_settings);
        setTitleTextView(R.string.vip_settings_title);
        setTitleTextViewRight(getString(R.string.save), v -> {
            TrackViewHelper.trackViewOnClick(v);
            Fragment page = getSupportFragmentManager().findFragmentById(R.id.vip_settings_page);
            // A page that does not implement SettingsSaver is ignored, so the button does nothing
            // on it.
            if (page instanceof SettingsSaver) {
                ((SettingsSaver) page).save();
            }
        });
        basicTab = findViewById(R.id.vip_settings_tab_basic);
        levelTab = findViewById(R.id.vip_settings_tab_level);
        basicTab.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            showPage(true);
        });
        levelTab.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            showPage(false);
        });
        // Runs only on a fresh start. After recreation the fragment manager restores its page, and
        // replacing that page here would discard its state.
        if (savedInstanceState == null) {
            showPage(true);
        }
    }

    private void showPage(boolean basic) {
        basicTab.setSelected(basic);
        levelTab.setSelected(!basic);
        // commitNow swaps the page at once, so the save button finds the new page as soon as this
        // returns. Each tab tap creates a new instance, even for the page already shown.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.vip_settings_page, basic ? VipBasicInfoFragment.newInstance() : VipLevelSettingFragment.newInstance())
                .commitNow();
    }
}
