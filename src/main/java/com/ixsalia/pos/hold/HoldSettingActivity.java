/*
 * Settings screen for the hold-order feature, with three toggles: hold itself, hold printing and
 * hold tag printing. onCreate requests window features, inflates the layout through
 * HoldSettingContent, builds the title bar, loads stored states in setupViews and only then
 * attaches listeners, so the initial setChecked calls do not write settings back. The hold toggle
 * is stored in ClothesAutoSaleSettings and the two print toggles in LQKConfiguration. The
 * listeners keep them consistent: turning hold off clears both print options, and turning a print
 * option on checks hold.
 */
package com.ixsalia.pos.hold;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.layout.CheckBoxLayoutInMainSetting;

public class HoldSettingActivity extends ActivityRoot {

    /**
     * View holder for the three checkbox rows of activity_hold_setting.
     */
    public static class HoldSettingContent{
        public CheckBoxLayoutInMainSetting holdFunction;//是否开启挂单功能
        public CheckBoxLayoutInMainSetting holdPrint;
        public CheckBoxLayoutInMainSetting holdTagPrint;

        public HoldSettingContent(View view) {
            holdFunction = ViewFinder.find(view, R.id.cblHoldFun);
            holdPrint = ViewFinder.find(view, R.id.cblHoldPrint);
            holdTagPrint = ViewFinder.find(view, R.id.cblHoldTagPrint);
        }

        /**
         * Inflates the layout, installs it as the activity's content view and returns the bound
         * holder; because it sets the content view, window features must be requested before
         * calling it.
         */
        public static HoldSettingContent create(Activity activity){
            View v = LayoutInflater
                    .from(activity)
                    .inflate(R.layout.activity_hold_setting, null);
            activity.setContentView(v);
            return new HoldSettingContent(v);
        }
    }

    HoldSettingContent content;
    TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView, which
        // HoldSettingContent.create performs next.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE|Window.FEATURE_INDETERMINATE_PROGRESS);

        content = HoldSettingContent.create(this);
        titleBar = TitleBar.create(this);

        setupViews();
        setListeners();
    }

    public void setListeners(){
        titleBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                HoldSettingActivity.this.finish();
            }
        });
        content.holdFunction.setOnCheckedChangeListener(new ImageCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ImageCheckBox box, boolean isChecked) {
                // 是否开启挂单功能
                ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(HoldSettingActivity.this);
                settings.setHoldEnabled(isChecked);
                settings.close();

                // Print options depend on hold, so switching hold off clears the stored print flag
                // and unchecks both print rows.
                if(!isChecked){
                    LQKConfiguration.getInstance().setHoldPrintEnabled(false);
                    content.holdPrint.setChecked(false);
                    content.holdTagPrint.setChecked(false);
                }
            }
        });
        content.holdPrint.setOnCheckedChangeListener(new ImageCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ImageCheckBox box, boolean isChecked) {
                LQKConfiguration.getInstance().setHoldPrintEnabled(isChecked);
                // Turning printing on while hold is off checks the hold row and also stores hold
                // as enabled directly.
                if(isChecked && !content.holdFunction.isChecked()){
                    content.holdFunction.setChecked(true);

                    ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(HoldSettingActivity.this);
                    settings.setHoldEnabled(true);
                    settings.close();
                }
            }
        });
        content.holdTagPrint.setOnCheckedChangeListener(new ImageCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ImageCheckBox box, boolean isChecked) {
                LQKConfiguration.getInstance().setHoldTagPrintEnabled(isChecked);
                // Only the hold row is checked here; unchecking tag print leaves hold unchanged.
                if(isChecked){
                    content.holdFunction.setChecked(true);
                }
            }
        });
    }
    public void setupViews() {
        titleBar.titleText.setText(getString(R.string.pos_pay_hold_order_title));

        titleBar.rightButton.setVisibility(View.GONE);
        titleBar.rightText.setVisibility(View.GONE);

        ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(HoldSettingActivity.this);
        content.holdFunction.setChecked(settings.isHoldEnabled(false));
        // Both print rows are hidden but still receive their stored states below.
        content.holdPrint.setVisibility(View.GONE);
        // hold文本标签打印
        content.holdTagPrint.setVisibility(View.GONE);

        content.holdPrint.setChecked(LQKConfiguration.getInstance().isHoldPrintEnabled());
        content.holdTagPrint.setChecked(LQKConfiguration.getInstance().isHoldTagPrintEnabled());

        settings.close();
    }

}
