/*
 * Lists the rounding options as rows built from a string array. Clicking a row stores its choice
 * in LQKConfiguration, marks the row selected and confirms with a toast. On create the stored rule
 * is mapped back to a row index so the current choice shows as selected.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.entity.NeglectRuleEntity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ToastUtil;

import org.json.JSONException;

/**
 * 抹零：结算时应收金额的零头按选中的规则处理（list_neglect_small_changes，第一项为不抹零，其后依次为
 * {@link NeglectRuleEntity} 的规则 0 到 3），选中即保存。
 */
public class NeglectSmallChangesActivity extends ActivityRoot {
    private LinearLayout optionsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_neglect_small_changes);
        setTitleTextViewHideRightView(R.string.neglect_small_changes_title);
        optionsView = findViewById(R.id.ll_neglect_small_changes);
        String[] options = getResources().getStringArray(R.array.list_neglect_small_changes);
        for (int i = 0; i < options.length; i++) {
            TextView option = (TextView) LayoutInflater.from(this).inflate(R.layout.item_main_setting_page, optionsView, false);
            option.setText(options[i]);
            final int index = i;
            option.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                // The flag is on for every row after the first. The rule is index - 1, raised to
                // TYPE_NEGLECT_ALL if lower, so the first row never stores -1.
                LQKConfiguration.getInstance().setNeglectSmallChanges(index > 0, Math.max(index - 1, NeglectRuleEntity.TYPE_NEGLECT_ALL));
                select(index);
                ToastUtil.showToast(com.ixsalia.db.R.string.pos_save_success);
            });
            optionsView.addView(option);
        }
        // Runs after all rows are added, since select() walks the existing children.
        select(selectedIndex());
    }

    /** 当前规则在选项中的位置：未开启为 0 */
    private int selectedIndex() {
        if (!LQKConfiguration.getInstance().isNeglectSmallChangesEnabled()) {
            return 0;
        }
        try {
            // Rule type t maps back to row t + 1; an unreadable rule shows as row 0.
            return NeglectRuleEntity.getInstance().getType() + 1;
        } catch (JSONException e) {
            return 0;
        }
    }

    private void select(int index) {
        for (int i = 0; i < optionsView.getChildCount(); i++) {
            optionsView.getChildAt(i).setSelected(i == index);
        }
    }
}
