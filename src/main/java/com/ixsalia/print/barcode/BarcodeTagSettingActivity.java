/*
 * Edits which of four tag items (product name, price, VIP price and barcode) are printed. onCreate
 * attaches the switch container and loads the stored BarCodeTagPrintSetting from
 * BarCodeTagSettingRepository into mSetting. It then sets the switches from it and only afterwards
 * attaches the listeners, so the initial setChecked calls run no handler. Every switch handler
 * writes into the shared mSetting and refuses to turn off the last item still on. Saving goes
 * through the repository and returns the setting to the caller, while leaving by back compares
 * mSetting with the stored one and asks before discarding changes.
 */
package com.ixsalia.print.barcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixsalia.print.barcode.tag.BarCodeTagSettingRepository;
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSetting;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.container.AbstractActivity;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.ToastUtil;

/**
 * 标签打印设置页面
 */
public class BarcodeTagSettingActivity extends AbstractActivity {

    /**
     * Its root view is set in onCreate before initViews, so no row view is reached before then.
     */
    private BarcodeSwitchContainer container = new BarcodeSwitchContainer(R.id.activity_barcode_tag_setting);
    private BarCodeTagSettingRepository mPresenter;
    /**
     * Shared state: loaded once, changed in place by the switch listeners, then saved or compared
     * on exit.
     */
    private BarCodeTagPrintSetting mSetting;


    private void initViews() {
        ((TextView) findViewById(com.ixsalia.db.R.id.ui_titlebar_txt)).setText(R.string.pos_tag_setting);
        ((Button) findViewById(com.ixsalia.db.R.id.ui_titlebar_help_btn)).setText(getString(com.ixsalia.vip.R.string.print_usage_save));
        findViewById(com.ixsalia.db.R.id.ui_titlebar_help_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // finish runs after save whatever its outcome; on failure only the failure toast
                // tells the user.
                save();
                finish();
            }
        });
        findViewById(com.ixsalia.db.R.id.ui_titlebar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Routed through onBackPressed so the title bar back button gets the same
                // unsaved-change check as the system back key.
                onBackPressed();
            }
        });

        // Rows get a clickable background because setListeners forwards a click anywhere on a row
        // to its switch.
        container.productNameSwitch.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_only_click);
        container.vipPriceSwitch.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_only_click);
        container.productPriceSwitch.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_only_click);
        container.barcodeSwitch.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_only_click);

        // Without a loaded setting the switches keep their layout defaults.
        if (mSetting != null) {
            container.productNameSwitch.switchContainer.getView().setChecked(mSetting.isPrintProductName());
            container.vipPriceSwitch.switchContainer.getView().setChecked(mSetting.isPrintVipPrice());
            container.productPriceSwitch.switchContainer.getView().setChecked(mSetting.isPrintPrice());
            container.barcodeSwitch.switchContainer.getView().setChecked(mSetting.isPrintBarcode());
        }

        bindView(container.productNameSwitch.label, getString(R.string.pos_barcode_setting_productName));
        bindView(container.productPriceSwitch.label, getString(R.string.pos_barcode_setting_productPrice));
        bindView(container.vipPriceSwitch.label, getString(R.string.pos_barcode_setting_productVipPrice));
        bindView(container.barcodeSwitch.label, getString(R.string.pos_barcode_setting_productBarcode));
    }

    private void intSetting() {
        // Must run after mPresenter is created and before initViews, which reads mSetting.
        mSetting = mPresenter.getPrintSetting();
    }

    private void save() {
        // Only a successful save sets RESULT_OK with the setting under the "setting" extra; on
        // failure no result is set, so the caller sees the default RESULT_CANCELED.
        if (mPresenter.saveSetting(mSetting)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("setting", mSetting);
            setResult(RESULT_OK, resultIntent);
            ToastUtil.showToast(R.string.pos_toast_save_suc);
        } else {
            ToastUtil.showToast(R.string.pos_toast_save_fail);
        }
    }

    private void setListeners() {
        container.productNameSwitch.switchContainer.getView().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TrackViewHelper.trackViewOnCheckedChanged(buttonView, isChecked);
                // anyItemOn is true when at least one of the four items would stay on, counting
                // this switch's new state. Plain | evaluates all four getters.
                boolean anyItemOn = mSetting.isPrintBarcode() | isChecked | mSetting.isPrintPrice() | mSetting.isPrintVipPrice();
                // anyItemOn already includes isChecked, so the else branch is reached only when
                // this switch is turned off while the other three are off. Example: only name is
                // on and the user turns it off, so all four terms are false, the toast shows and
                // the switch is forced back on.
                if (anyItemOn || isChecked) {
                    mSetting.setPrintProductName(isChecked);
                } else {
                    ToastUtil.showToast(R.string.pos_must_open_one_item);
                    // setChecked(true) fires this listener again with isChecked true, which takes
                    // the first branch and keeps the item on in mSetting.
                    buttonView.setChecked(true);
                }
            }
        });

        container.productNameSwitch.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // performClick toggles the switch and so runs its checked-change listener, keeping
                // the last-item rule for row clicks too.
                container.productNameSwitch.switchContainer.getView().performClick();

            }
        });

        container.productPriceSwitch.switchContainer.getView().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TrackViewHelper.trackViewOnCheckedChanged(buttonView, isChecked);
                // Same rule for price: the switch can go off only if name, barcode or VIP price
                // stays on.
                boolean anyItemOn = mSetting.isPrintBarcode() | mSetting.isPrintProductName() | isChecked | mSetting.isPrintVipPrice();
                if (anyItemOn || isChecked) {
                    mSetting.setPrintPrice(isChecked);
                } else {
                    ToastUtil.showToast(R.string.pos_must_open_one_item);
                    buttonView.setChecked(true);
                }
            }
        });

        container.productPriceSwitch.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                container.productPriceSwitch.switchContainer.getView().performClick();

            }
        });

        container.vipPriceSwitch.switchContainer.getView().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TrackViewHelper.trackViewOnCheckedChanged(buttonView, isChecked);
                // Same rule for VIP price, counting barcode, name and price.
                boolean anyItemOn = mSetting.isPrintBarcode() | mSetting.isPrintProductName() | mSetting.isPrintPrice() | isChecked;
                if (anyItemOn || isChecked) {
                    mSetting.setPrintVipPrice(isChecked);
                } else {
                    ToastUtil.showToast(R.string.pos_must_open_one_item);
                    buttonView.setChecked(true);
                }
            }
        });

        container.vipPriceSwitch.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                container.vipPriceSwitch.switchContainer.getView().performClick();
            }
        });

        container.barcodeSwitch.switchContainer.getView().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TrackViewHelper.trackViewOnCheckedChanged(buttonView, isChecked);
                // Same rule for barcode, counting name, price and VIP price.
                boolean anyItemOn = mSetting.isPrintProductName() | isChecked | mSetting.isPrintPrice() | mSetting.isPrintVipPrice();
                if (anyItemOn || isChecked) {
                    mSetting.setPrintBarcode(isChecked);
                } else {
                    ToastUtil.showToast(R.string.pos_must_open_one_item);
                    buttonView.setChecked(true);
                }
            }
        });

        container.barcodeSwitch.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                container.barcodeSwitch.switchContainer.getView().performClick();

            }
        });

    }

    private void showExitingDialog() {
        // Discard leaves without saving, cancel keeps the page open, and confirm saves and then
        // leaves.
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onDiscard() {
                finish();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                save();
                finish();
            }
        });
        dialog.setTitle(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_title));
        dialog.setMessage(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_msg));
        dialog.getPositiveButton().setText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_sure));
        dialog.getNegativeButton().setText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_cancel));
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // The dialog appears only when the repository reports that mSetting differs from what it
        // holds; otherwise back closes the page at once.
        if (mPresenter.isSettingChanged(mSetting)) {
            showExitingDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and setFeatureInt
        // called after it, for the ui_titlebar layout to be used.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_barcode_tag_setting);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, com.ixsalia.db.R.layout.ui_titlebar);
        // Attached before initViews and setListeners, which reach the rows through the container.
        container.setRootView(findViewById(container.getLayoutId()));
        mPresenter = new BarCodeTagSettingRepository(this);
        intSetting();
        initViews();
        setListeners();
    }
}
