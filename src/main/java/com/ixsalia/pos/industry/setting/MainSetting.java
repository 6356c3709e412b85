package com.ixsalia.pos.industry.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.ixsalia.main.replenishment.ProductReplenishmentActivity;
import com.ixsalia.member.setting.VipModeSettingActivity;
import com.ixsalia.network.diagnose.NetworkDiagnoseActivity;
import com.ixsalia.pos.hold.HoldSettingActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.CustomerServiceActivity;
import com.ixsalia.setting.MerchantCollectionAccountPaymentActivity;
import com.ixsalia.setting.dns.ChangeDnsActivity;
import com.ixsalia.setting.scale.activty.BarcodeScaleActivity;
import com.ixsalia.setting.scale.activty.ScaleSettingActivity;
import com.ixsalia.sync.view.Sync;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ActivityStartClickListener;

/**
 * 设置 (收银界面的设置按钮打开)
 * <p>
 * 按分组列出各项设置, 点击进入对应页面。打开设置即确认了设置里的新功能红点。
 */
public class MainSetting extends ActivityRoot {

    /**
     * 一项设置
     */
    private static class Entry {
        @StringRes
        final int title;
        final Class<? extends Activity> target;

        Entry(@StringRes int title, Class<? extends Activity> target) {
            this.title = title;
            this.target = target;
        }
    }

    /** 分组标题 */
    private static final int[] GROUPS = {
            R.string.main_setting_group_device,
            R.string.main_setting_group_business,
            R.string.main_setting_group_network,
            R.string.main_setting_group_service,
    };

    /** 各分组的设置项, 与 GROUPS 一一对应 */
    private static final Entry[][] ENTRIES = {
            {
                    new Entry(R.string.main_setting_scale, ScaleSettingActivity.class),
                    new Entry(R.string.main_setting_barcode_scale, BarcodeScaleActivity.class),
            },
            {
                    new Entry(R.string.main_setting_vip_mode, VipModeSettingActivity.class),
                    new Entry(R.string.main_setting_hold, HoldSettingActivity.class),
                    new Entry(R.string.main_setting_replenishment, ProductReplenishmentActivity.class),
                    new Entry(R.string.main_setting_collection_account, MerchantCollectionAccountPaymentActivity.class),
            },
            {
                    new Entry(R.string.main_setting_cloud_service, Sync.class),
                    new Entry(R.string.main_setting_network_diagnose, NetworkDiagnoseActivity.class),
                    new Entry(R.string.main_setting_dns, ChangeDnsActivity.class),
            },
            {
                    new Entry(R.string.main_setting_customer_service, CustomerServiceActivity.class),
            },
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_main_setting);
        setTitleTextView(R.string.main_setting_title);

        LinearLayout container = findViewById(R.id.ll_main_setting_entries);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < GROUPS.length; i++) {
            TextView group = (TextView) inflater.inflate(R.layout.item_main_setting_group, container, false);
            group.setText(GROUPS[i]);
            container.addView(group);
            for (Entry entry : ENTRIES[i]) {
                TextView item = (TextView) inflater.inflate(R.layout.item_main_setting_entry, container, false);
                item.setText(entry.title);
                item.setOnClickListener(new ActivityStartClickListener(this, entry.target));
                container.addView(item);
            }
        }
        SettingRedDotHelper.confirmAll();
    }
}
