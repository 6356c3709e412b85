/*
 * Holds two switches for sold-out products: take them off the shelf automatically, and delete them
 * automatically. Each toggle is written straight to LQKConfiguration, whose setter reports
 * success. After every attempt refreshSwitches reloads both switches from the stored values. A
 * failed write therefore puts the switch back and shows a network-error toast. Tapping a row
 * forwards the click to its checkbox.
 */
package com.ixsalia.setting;

import android.os.Bundle;

import com.ixsalia.db.R;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.util.ToastUtil;

public class AutoHandleSoldOutProductActivity extends ActivityRoot {

    private ImageCheckBox autoDropOffSwitch;
    private ImageCheckBox autoDeleteSwitch;


    public AutoHandleSoldOutProductActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(com.ixsalia.rhodolite.R.layout.activity_auto_handle_sold_out_product);
        setTitleTextView(com.ixsalia.rhodolite.R.string.auto_handle_sold_out_product_title);

        autoDropOffSwitch = (ImageCheckBox) findViewById(com.ixsalia.rhodolite.R.id.cb_auto_drop_off_sold_out_product);
        autoDeleteSwitch = (ImageCheckBox) findViewById(com.ixsalia.rhodolite.R.id.cb_auto_delete_sold_out_product);

        // Stored state is loaded before the change listeners are attached, so this initial load
        // triggers no save.
        refreshSwitches();

        autoDropOffSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> saveAutoDropOffSetting(isChecked));
        autoDeleteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> saveAutoDeleteSetting(isChecked));

        // performClick lets a tap anywhere on the row toggle the checkbox, running the same save
        // path as tapping the box itself.
        findViewById(com.ixsalia.rhodolite.R.id.ll_auto_drop_off_sold_out_product).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            autoDropOffSwitch.performClick();
        });

        findViewById(com.ixsalia.rhodolite.R.id.ll_auto_delete_sold_out_product).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            autoDeleteSwitch.performClick();
        });
    }


    private void refreshSwitches() {
        boolean autoDropOffSoldOut = LQKConfiguration.getInstance().isSoldOutOffShelf();
        boolean autoDeleteSoldOut = LQKConfiguration.getInstance().isSoldOutDelete();

        autoDropOffSwitch.setCheckedState(autoDropOffSoldOut);
        autoDeleteSwitch.setCheckedState(autoDeleteSoldOut);
    }

    /**
     * Writes immediately with no separate save step. The refresh afterwards makes the switch show
     * the persisted value, not just the tapped one.
     */
    private void saveAutoDeleteSetting(boolean isChecked) {
        boolean success = LQKConfiguration.getInstance().setAutoDeleteSoldOut(isChecked);
        if (!success) {
            ToastUtil.showToast(getString(R.string.open_fail_to_check_network));
        }
        refreshSwitches();
    }

    /**
     * Same flow as the delete switch: write, warn on failure, then reload both switches.
     */
    private void saveAutoDropOffSetting(boolean isChecked) {
        boolean success = LQKConfiguration.getInstance().setAutoDropOffSoldOut(isChecked);
        if (!success) {
            ToastUtil.showToast(getString(R.string.open_fail_to_check_network));
        }
        refreshSwitches();
    }
}
