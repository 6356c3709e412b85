/*
 * Screen for weighing settings. onCreate inflates the view holder, builds a WeighSettingPresenter,
 * loads the settings, and then setListener wires up each row. Switch rows flip their icon through
 * ClickEditTextListener and push the new state into the presenter. Picker rows open an
 * AccountPickerDialog whose listeners call back into mPresenter or saveProductRange, and the
 * WeighSettingView methods setupViews and setBarcodeScaleSelector update the rows. Saving runs
 * through checkSettings, isChanged and save, both from the title's right button and from
 * beforeCloseActivity, which asks before leaving with unsaved changes; content, mPresenter and
 * mContext stay unset until onCreate runs.
 */
package com.ixsalia.setting.scale.activty;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsalia.config.AppSettings;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.scale.entity.ScaleSettings;
import com.ixsalia.setting.scalesync.ScaleManager;
import com.ixsalia.setting.weigh.presenter.WeighSettingPresenter;
import com.ixsalia.setting.weigh.view.WeighSettingView;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.container.ViewContainer;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.ClickEditTextListener;
import com.ixsalia.util.ToastUtil;

import java.util.HashMap;

/**
 * 称重参数设置。
 */
public class ScaleSettingActivity extends ActivityRoot implements WeighSettingView {

    /**
     * Holds the activity itself. It is assigned in onCreate before setListener runs, and
     * stopScaleSearch also reads it when it fires.
     */
    private Context mContext;

    /**
     * Null until onCreate. Every listener and view callback reads its rows from here.
     */
    SettingViews content;

    /**
     * Package-visible, and BottomButtonListener calls it directly.
     */
    WeighSettingPresenter mPresenter;

    /**
     * Built on the first click of the product range row and reused after that; each open resets
     * its selection from the stored configuration.
     */
    private AccountPickerDialog scaleProductRangeDialog;

    /**
     * A single shared Runnable, so removeCallbacks in the barcode switch handler can find and
     * cancel the stop posted by an earlier switch-on.
     */
    private final Runnable stopScaleSearch = new Runnable() {
        @Override
        public void run() {
            ScaleManager.getInstance(mContext).stopSearch();
            Log.e("开启搜索条码秤","run: stop " );
        }
    };

    /**
     * Sets each row's visibility and click handler. Every row follows the same rule: GONE when
     * AppSettings reports scale settings as hidden or disabled, VISIBLE otherwise. Requires
     * content and mContext to be set already.
     */
    private void setListener() {
        content.barcodeSwitchLayout.setVisibility((AppSettings.getInstance().isScaleSettingHidden() || AppSettings.getInstance().isScaleSettingDisabled()) ? View.GONE : View.VISIBLE);
        content.barcodeSwitchLayout.setOnClickListener(new ClickEditTextListener(this,content.barcodeSwitchIcon) {
            @Override
            protected void onSwitchClick(View v, View pVw) {
                super.onSwitchClick(v, pVw);
                // Read after super.onSwitchClick, so this is the state the icon has just been
                // switched to, and the barcode detail layout follows it.
                final boolean selected = content.barcodeSwitchIcon.isSelected();
                mPresenter.setBarcodeScaleEnabled(selected);
                content.barcodeSettingLayout.setVisibility(selected ? View.VISIBLE : View.GONE);

                content.barcodeSwitchLayout.removeCallbacks(stopScaleSearch);
                if (selected) {
                    Log.e("开启条码秤搜索","run: start " );
                    // Switching off stops the search at once. Each switch-on replaces any pending
                    // stop with a single stop 7000 ms later.
                    ScaleManager.getInstance(mContext).startSearch();
                    //七秒后自己关闭
                    content.barcodeSwitchLayout.postDelayed(stopScaleSearch,7000);
                } else {
                    ScaleManager.getInstance(mContext).stopSearch();
                }
            }
        });
        content.communicationSwitchLayout.setVisibility((AppSettings.getInstance().isScaleSettingHidden() || AppSettings.getInstance().isScaleSettingDisabled()) ? View.GONE : View.VISIBLE);
        content.communicationSwitchLayout.setOnClickListener(new ClickEditTextListener(this,content.communicationSwitchIcon) {
            @Override
            protected void onSwitchClick(View v, View pVw) {
                super.onSwitchClick(v, pVw);
                // The communication and POS scale switches exclude each other. Turning this one on
                // clears the POS icon and disables POS in the presenter; turning it off leaves the
                // POS switch as it is.
                mPresenter.setCommunicationScaleEnabled(content.communicationSwitchIcon.isSelected());
                if(content.communicationSwitchIcon.isSelected()){
                    content.posScaleSwitchIcon.setSelected(false);
                    mPresenter.setPosScaleEnabled(false);
                }
            }
        });
        content.posHandScaleSwitchLayout.setVisibility((AppSettings.getInstance().isScaleSettingHidden() || AppSettings.getInstance().isScaleSettingDisabled()) ? View.GONE : View.VISIBLE);
        content.posHandScaleSwitchLayout.setOnClickListener(new ClickEditTextListener(this,content.posHandScaleSwitchIcon) {
            @Override
            protected void onSwitchClick(View v, View pVw) {
                super.onSwitchClick(v, pVw);
                // The hand scale switch is not linked to any other switch.
                mPresenter.setPosHandScaleEnabled(content.posHandScaleSwitchIcon.isSelected());
            }
        });

        content.posScaleSwitchLayout.setVisibility((AppSettings.getInstance().isScaleSettingHidden() || AppSettings.getInstance().isScaleSettingDisabled()) ? View.GONE : View.VISIBLE);
        content.posScaleSwitchLayout.setOnClickListener(new ClickEditTextListener(this,content.posScaleSwitchIcon) {
            @Override
            protected void onSwitchClick(View v, View pVw) {
                super.onSwitchClick(v, pVw);
                mPresenter.setPosScaleEnabled(content.posScaleSwitchIcon.isSelected());
                // Mirror of the communication rule: turning POS on turns communication off, in
                // both the icon and the presenter.
                if(content.posScaleSwitchIcon.isSelected()){
                    content.communicationSwitchIcon.setSelected(false);
                    mPresenter.setCommunicationScaleEnabled(false);
                }
            }
        });

        content.barcodeSettingEntry.setVisibility((AppSettings.getInstance().isScaleSettingHidden() || AppSettings.getInstance().isScaleSettingDisabled()) ? View.GONE : View.VISIBLE);
        content.barcodeSettingEntry.setOnClickListener(new ActivityStartClickListener(this,BarcodeScaleActivity.class));
        content.barcodeSendLayout.setVisibility((AppSettings.getInstance().isScaleSettingHidden() || AppSettings.getInstance().isScaleSettingDisabled()) ? View.GONE : View.VISIBLE);
        content.barcodeSendLayout.setOnClickListener(new ActivityStartClickListener(this, BarcodeScaleProductListActivity.class));

        content.barcodeScaleTypeLayout.setVisibility((AppSettings.getInstance().isScaleSettingHidden() || AppSettings.getInstance().isScaleSettingDisabled()) ? View.GONE : View.VISIBLE);
        content.barcodeScaleTypeLayout.setOnClickListener(view -> {
            TrackViewHelper.trackViewOnClick(view);
            String[] stringArrayType = mContext.getResources().getStringArray(R.array.barcode_scale_type);
            HashMap<String, Integer> selectOfTypeList = new HashMap<>();
            // Marks the saved types as preselected. The stored value is a "/"-separated list, and
            // each part becomes a key mapped to 1, so "A/B" gives {A=1, B=1}. A null or empty
            // value gives an empty map, and nothing is preselected.
            String scaleBarCodeType = LQKConfiguration.getInstance().getBarcodeScaleType();
            if (!TextUtils.isEmpty(scaleBarCodeType)) {
                for (String s : scaleBarCodeType.split("/")) {
                    selectOfTypeList.put(s, 1);
                }
            }
            // A new dialog is built on every click, so the preselection always comes from the
            // current configuration. Inside the lambda, this is the activity that
            // BottomButtonListener needs.
            new AccountPickerDialog<>(getActivity(), stringArrayType, new BottomButtonListener(this),
                    true, true, selectOfTypeList).show();
        });

        // The stored product range is used as an index into scale_product_range, so it must lie
        // within that array. The row text is set here once and afterwards only by
        // saveProductRange.
        content.scaleProductRangeText.setText(
                mContext.getResources().getStringArray(R.array.scale_product_range)[LQKConfiguration.getInstance().getScaleProductRange()]
        );
        content.scaleProductRangeLayout.setVisibility((AppSettings.getInstance().isScaleSettingHidden() || AppSettings.getInstance().isScaleSettingDisabled()) ? View.GONE : View.VISIBLE);
        content.scaleProductRangeLayout.setOnClickListener(view -> {
            TrackViewHelper.trackViewOnClick(view);
            int which = LQKConfiguration.getInstance().getScaleProductRange();
            if (scaleProductRangeDialog == null) {
                String[] items = mContext.getResources().getStringArray(R.array.scale_product_range);
                scaleProductRangeDialog = new AccountPickerDialog<>(
                        getActivity(), items, new ProductRangeSelectListener(this, items), true);
            }
            // Reset on every open from the stored value, because the same dialog object is reused
            // across clicks.
            scaleProductRangeDialog.setSelectedPosition(which);
            scaleProductRangeDialog.show();
        });
    }

    /**
     * Runs before the screen closes. If checkSettings fails, it returns true without finishing. If
     * the settings pass and something changed, it shows a confirm dialog and returns true, leaving
     * the finish to the dialog; with no changes it defers to the base class.
     */
    @Override
    public boolean beforeCloseActivity() {
        if(mPresenter.checkSettings()){
            if(mPresenter.isChanged()){
                ConfirmDialog confirmDialog=new ConfirmDialog(this, 1, new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onCancel() {
                        // Cancel leaves the screen without saving.
                        finish();
                    }
                    @Override
                    public void onConfirm() {
                        // While scale settings are shown and enabled and checkSettings now fails,
                        // the screen finishes without saving. Otherwise, changed settings are
                        // saved and the screen finishes only if save returns true, and unchanged
                        // settings just show the success toast and finish.
                        if (!AppSettings.getInstance().isScaleSettingHidden() && !AppSettings.getInstance().isScaleSettingDisabled() && !mPresenter.checkSettings()) {
                            finish();
                        } else if (mPresenter.isChanged()) {
                            if (mPresenter.save()) {
                                ToastUtil.showText(getString(com.ixsalia.db.R.string.pos_save_success));
                                finish();
                            }
                        }else {
                            ToastUtil.showText(getString(com.ixsalia.db.R.string.pos_save_success));
                            finish();
                        }
                    }

                    @Override
                    public void onClose() {

                    }
                });
                confirmDialog.setTitleText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_title));
                confirmDialog.setMessageText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_msg));
                confirmDialog.setConfirmText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_sure));
                confirmDialog.setCancelText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_cancel));
                confirmDialog.show();
                return true;
            }
            return super.beforeCloseActivity();
        }
        return true;
    }

    /**
     * content must exist before setListener and the view callbacks touch any row, and mContext
     * must be set before setListener, which reads resources through it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.weigh_setting);
        content = SettingViews.inflate(this);
        mContext = this;
        setTitleTextView(R.string.weigh_setting);
        setTitleTextViewRight(com.ixsalia.db.R.string.auth_submitButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Nothing happens while checkSettings fails. Changed settings finish the screen
                // only after a successful save; unchanged settings show the success toast and
                // finish without saving.
                if (mPresenter.checkSettings()) {
                    if (mPresenter.isChanged()) {
                        if (mPresenter.save()) {
                            ToastUtil.showText(getString(com.ixsalia.db.R.string.pos_save_success));
                            finish();
                        }
                    } else {
                        ToastUtil.showText(getString(com.ixsalia.db.R.string.pos_save_success));
                        finish();
                    }
                }
            }
        });

        mPresenter = new WeighSettingPresenter(this, this);
        mPresenter.loadSettings();

        setListener();

    }

    public void showSelectDialog(String[] dialogArrayItem, AccountPickerDialog.AccountSelectListener listener) {

    }

    @Override
    public void setBarcodeScaleSelector(String selectResult) {
        // Shows the selected barcode scale type text in the type row.
        content.barcodeScaleTypeText.setText(selectResult);
    }

    @Override
    public void setupViews(ScaleSettings settings) {
        // The switch states come from LQKConfiguration. Only hasBarcodeScale is taken from
        // settings.
        content.communicationSwitchIcon.setSelected(LQKConfiguration.getInstance().isCommunicationScaleEnabled());
        content.posScaleSwitchIcon.setSelected(LQKConfiguration.getInstance().isPosScaleEnabled());
        content.barcodeSwitchIcon.setSelected(LQKConfiguration.getInstance().isBarcodeScaleEnabled());
        content.posHandScaleSwitchIcon.setSelected(LQKConfiguration.getInstance().isPosHandScaleEnabled());
        //没有条码秤就不会显示
        content.barcodeSettingLayout.setVisibility(settings.hasBarcodeScale ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds the rows of the weigh_setting layout, each looked up once by id, so listeners use
     * plain fields. It is built through inflate.
     */
    public static class SettingViews extends ViewContainer<ViewGroup> {
        public ViewGroup barcodeSettingLayout;
        public View barcodeSwitchIcon;
        public ViewGroup barcodeSwitchLayout;
        public View communicationSwitchIcon;
        public ViewGroup communicationSwitchLayout;
        public ViewGroup posScaleSwitchLayout;
        public View posScaleSwitchIcon;
        public ViewGroup barcodeSettingEntry;
        public ViewGroup barcodeSendLayout;
        public ViewGroup posHandScaleSwitchLayout;
        public View posHandScaleSwitchIcon;
        public ViewGroup barcodeScaleTypeLayout;
        public TextView barcodeScaleTypeText;
        public View scaleProductRangeLayout;
        public TextView scaleProductRangeText;

        /**
         * Each field is found in source by its layout id. A cast throws ClassCastException if the
         * layout element is not a ViewGroup or TextView, and scaleProductRangeLayout is kept as a
         * plain View.
         */
        public SettingViews(int id, View source) {
            super(id);
            barcodeSettingLayout = (ViewGroup) ViewFinder.find(source, R.id.ll_barcode_scale_setting);
            communicationSwitchIcon = ViewFinder.find(source,R.id.v_communication_switch_icon);
            barcodeSwitchIcon = ViewFinder.find(source, R.id.v_barcode_switch_icon);
            barcodeSwitchLayout = (ViewGroup) ViewFinder.find(source, R.id.barcode_switch_l);
            communicationSwitchLayout = (ViewGroup) ViewFinder.find(source, R.id.communication_switch_l);
            posScaleSwitchLayout = (ViewGroup) ViewFinder.find(source,R.id.pos_scale_switch_l);
            posScaleSwitchIcon = ViewFinder.find(source,R.id.v_pos_scale_switch_icon);
            barcodeSettingEntry = (ViewGroup) ViewFinder.find(source, R.id.rl_barcode_setting);
            barcodeSendLayout = (ViewGroup) ViewFinder.find(source, R.id.rl_barcode_send_barcode);
            posHandScaleSwitchLayout = (ViewGroup) ViewFinder.find(source,R.id.pos_hand_scale_switch_l);
            posHandScaleSwitchIcon = ViewFinder.find(source,R.id.v_pos_hand_scale_switch_icon);

            barcodeScaleTypeLayout = (ViewGroup) ViewFinder.find(source, R.id.barcode_scale_type);
            barcodeScaleTypeText = (TextView) ViewFinder.find(source, R.id.item_barcode_scale_type_tv_right);
            scaleProductRangeLayout = ViewFinder.find(source, R.id.scale_product_range);
            scaleProductRangeText = (TextView) ViewFinder.find(source, R.id.item_scale_product_range_tv_right);
        }

        public static SettingViews inflate(Activity source) {
            // Inflated without a parent, made the activity's content view, then wrapped under
            // android.R.id.content and bound to the root, so the returned holder refers to the
            // views now on screen.
            View root = LayoutInflater.from(source).inflate(R.layout.weigh_setting, null);
            source.setContentView(root);
            SettingViews temp = new SettingViews(android.R.id.content, root);
            temp.bindView(root);
            return temp;
        }
    }

    /**
     * Called by ProductRangeSelectListener on each item tap. It writes the position to
     * LQKConfiguration at once rather than through mPresenter, then updates the row text from the
     * same items array. Position 1 also shows an extra hint toast, and which must be a valid index
     * into items.
     */
    public void saveProductRange(String[] items, int which) {
        LQKConfiguration.getInstance().setScaleProductRange(which);
        content.scaleProductRangeText.setText(items[which]);
        if (which == 1) {
            ToastUtil.showTextRes(R.string.pos_open_product_scale_switch);
        }
    }

}
