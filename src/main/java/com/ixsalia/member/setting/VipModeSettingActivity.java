/*
 * Shows the member mode as two radio buttons and saves a change at once to the shop configuration.
 * A stored mode of 1 shows as chain; any other value shows as local.
 */
package com.ixsalia.member.setting;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.common.ToastUtil;

/**
 * 会员模式：本店会员只在本机使用；连锁共享会员保存在云端，多台收银机共用。
 */
public class VipModeSettingActivity extends ActivityRoot {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.report4_vip_mode_setting);
        setTitleTextViewHideRightView(R.string.report4_vip_mode_title);
        RadioGroup group = findViewById(R.id.vip_mode_group);
        // The initial check is made before the listener is attached, so opening the page neither
        // saves nor shows a toast.
        group.check(LQKConfiguration.getInstance().getVipMode() == 1 ? R.id.vip_mode_chain : R.id.vip_mode_local);
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            int mode = checkedId == R.id.vip_mode_chain ? 1 : 0;
            LQKConfiguration.getInstance().setVipMode(mode);
            ToastUtil.INSTANCE.showToast(R.string.report4_setting_saved);
        });
    }
}
