/*
 * Hosts two tabs, stock-warning info and warning settings, in one fragment container and swaps
 * between them through replaceFragment. That method tracks the current tab id and fragment, and
 * onFragmentReplaced uses them to mark the selected tab. The info fragment reports through
 * hasWarningInfo whether any products are in warning. onBackPressed saves that flag, broadcasts it
 * and then either exits or asks first. The title bar's clear-all button is hidden on the settings
 * tab and in store mode 1.
 */
package com.ixsalia.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.DbConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.product.fragment.StockWarningInfoFragment;
import com.ixsalia.product.fragment.StockWarningSettingFragment;
import com.ixsalia.product.importing.ContainerCallback;
import com.ixsalia.product.models.StockWarningModel;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.orhanobut.logger.Logger;

import java.util.List;

/**
 * 商品库存警报Activity
 */
public class StockWarningActivity extends ActivityRoot implements StockWarningInfoFragment.WarningListener{

    /**
     * FRAGMENT_NONE means no fragment has been added yet, so the first replaceFragment call uses
     * add instead of replace.
     */
    final static private int FRAGMENT_NONE = 0;
    final static private int FRAGMENT_WARNING_INFO = 1;
    final static private int FRAGMENT_WARNING_SETTING = 2;
    /**
     * Holds the two tab views and the fragment container of the stock-warning layout.
     */
    public static class WarningLayout {
        public WarningLayout(View view) {
            infoLayout = (ViewGroup) ViewFinder.find(view, com.ixsalia.rhodolite.R.id.ll_warning_info);
            settingLayout = (ViewGroup) ViewFinder.find(view, com.ixsalia.rhodolite.R.id.ll_warning_setting);
            fragmentContainer = (ViewGroup) ViewFinder.find(view, com.ixsalia.meituan.R.id.fragment_container);
        }

        /**
         * Inflates the layout, makes it the activity's content and returns the holder, so it
         * replaces any content view set earlier.
         */
        public static WarningLayout inflate(Activity activity) {
            View view = LayoutInflater.from(activity).inflate(com.ixsalia.rhodolite.R.layout.activity_stock_warning, null);
            activity.setContentView(view);
            return new WarningLayout(view);
        }

        public ViewGroup infoLayout, settingLayout, fragmentContainer;
    }

    WarningLayout content;
    TitleBar titleBar;

    FragmentManager fragmentManager;
    int current = FRAGMENT_NONE;
    Fragment currentFragment = null;
    /**
     * Stays false until the info fragment reports a non-empty warning list.
     */
    private boolean hasWarning = false;

    /**
     * Resets the stored stock warnings, then closes the model; only runs when the user confirms
     * leaving through the exit dialog.
     */
    private void clear() {
        StockWarningModel stockWarningModel = new StockWarningModel(this);
        stockWarningModel.resetStockWarnings();
        stockWarningModel.close();
    }

    /**
     * Marks the matching tab as selected and the other as not; for FRAGMENT_NONE neither tab
     * changes.
     */
    private void onFragmentReplaced(int fragmentId, Fragment fragment) {
        current = fragmentId;
        currentFragment = fragment;
        switch (current) {
            case FRAGMENT_WARNING_SETTING:
                content.settingLayout.setSelected(true);
                content.infoLayout.setSelected(false);
                break;
            case FRAGMENT_WARNING_INFO:
                content.infoLayout.setSelected(true);
                content.settingLayout.setSelected(false);
                break;
        }
    }

    /**
     * 替换当前的Fragment到container
     * @param fragmentId 当前选中(可见)的Fragment
     */
    private void replaceFragment(int fragmentId) {
        // Tapping the tab already shown returns here, so its fragment is not recreated.
        if(fragmentId == current)
            return;
        FragmentRoot fragment = null;
        switch (fragmentId) {
            // On the first display (current is FRAGMENT_NONE) the clear button keeps the
            // visibility setupViews gave it, so store mode 1 keeps it hidden.
            case FRAGMENT_WARNING_INFO:
                // 从设置返回时重新显示清空的按钮
                if (current == FRAGMENT_WARNING_SETTING)
                    titleBar.rightButton.setVisibility(View.VISIBLE);
                fragment = new StockWarningInfoFragment(this);
                break;
            case FRAGMENT_WARNING_SETTING:
                // 关闭清空的按钮
                titleBar.rightButton.setVisibility(View.GONE);
                fragment = new StockWarningSettingFragment();
                break;
            default:
                break;
        }
        // Only an id other than the two tab ids gives a null fragment; the call then logs and
        // leaves current unchanged.
        if (fragment == null) {
            Logger.e("create fragment failed?");
            return;
        }

        boolean replaceSuccess = true;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The first fragment is added to the container and later ones replace it; tab state is
        // updated only when one of these two paths is taken.
        switch (current) {
            case FRAGMENT_NONE:
                fragmentTransaction.add(content.fragmentContainer.getId(), fragment);
                break;
            case FRAGMENT_WARNING_INFO:
            case FRAGMENT_WARNING_SETTING:
                fragmentTransaction.replace(content.fragmentContainer.getId(), fragment);
                break;
            default:
                Logger.e("Wrong argument: %d", fragmentId);
                replaceSuccess = false;
                break;
        }
        fragmentTransaction.commit();

        if (replaceSuccess) {
            onFragmentReplaced(fragmentId, fragment);
        }
    }

    /**
     * clearAll is true from the clear button and false from back. The left button always finishes
     * without clearing. In clear mode with a ContainerCallback fragment, the right button hands
     * the title bar to that fragment and stays; otherwise it clears the warnings and finishes.
     */
    private void showExitingDialog(final boolean clearAll) {
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onLeftClick() {
                finish();
            }
            @Override
            public void onRightClick() {
                // 清空动作的响应
                if (currentFragment instanceof ContainerCallback && clearAll) {
                    ContainerCallback containerCallback = (ContainerCallback) currentFragment;
                    containerCallback.attachContainer(titleBar);
                } else {    // 直接退出
                    clear();
                    finish();
                }
            }

            @Override
            public void onClose() {
            }
        });

        dialog.setTitleText(getString(R.string.pos_quit_save_hint_dialog_title));
        if (clearAll) { // 是否为清空
            dialog.setMessage(getString(com.ixsalia.rhodolite.R.string.pos_product_warning_clear_dialog_info));
        } else {
            dialog.setMessage(getString(com.ixsalia.rhodolite.R.string.pos_product_warning_exit_dialog_info));
        }

        dialog.setRightButtonText(getString(com.ixsalia.rhodolite.R.string.pos_product_warning_exit_dialog_right));
        dialog.setLeftButtonText(getString(com.ixsalia.rhodolite.R.string.pos_product_warning_exit_dialog_left));
        dialog.show();
    }

    /*
     * 实现StockWarningInfoFragment的监听方法, 获得是否存在库存警报的商品列表
     */
    @Override
    public void hasWarningInfo(List<ProductEntity> productEntities) {
        // e.g. a list of 3 products sets the flag true; an empty list sets it false.
        hasWarning = productEntities.size() > 0;
    }

    @Override
    public void onBackPressed() {
        // The flag is saved and broadcast under "bHasWarning" before deciding whether to exit, so
        // receivers get it even when the exit dialog follows.
        RootApplication.getDbHelper().setHasStockWarning(hasWarning);
        Intent intent = new Intent();
        intent.putExtra("bHasWarning", hasWarning);
        intent.setAction("STOCK_WARING_RECEIVER");
        sendBroadcast(intent);
        // The dialog appears only when warnings exist and the prompt setting is on; otherwise the
        // screen closes at once.
        if (hasWarning && DbConfiguration.getInstance().isStockWarningPromptEnabled()) {
            showExitingDialog(false);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before WarningLayout.inflate, because Android rejects window features
        // requested after setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        content = WarningLayout.inflate(this);
        titleBar = TitleBar.bind(this);
        fragmentManager = getSupportFragmentManager();
        setupViews();
        setListeners();
        // Runs after setupViews so the first tab starts with the clear button state set for the
        // store mode.
        replaceFragment(FRAGMENT_WARNING_INFO);
    }

    /**
     * The title bar back button goes through onBackPressed, so it saves and broadcasts the flag
     * just like the hardware back key.
     */
    public void setListeners() {
        // 点击后退
        titleBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);

                onBackPressed();
            }
        });
        // 清空动作
        titleBar.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);

                showExitingDialog(true);
            }
        });
        // 点击Info视图
        content.infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);

                replaceFragment(FRAGMENT_WARNING_INFO);
            }
        });
        // 点击设置视图
        content.settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);

                replaceFragment(FRAGMENT_WARNING_SETTING);
            }
        });
    }

    public void setupViews() {
        titleBar.titleText.setText(getString(com.ixsalia.rhodolite.R.string.pos_product_stock_warning));
        titleBar.rightButton.setText(getString(com.ixsalia.rhodolite.R.string.pos_product_clearAll));
        titleBar.secondaryButton.setVisibility(View.GONE);
        // Store mode 1 hides the settings tab and the clear button; any other mode shows both.
        if(DbConfiguration.getInstance().getStoreMode()==1)
        {
            content.settingLayout.setVisibility(View.GONE);
            titleBar.rightButton.setVisibility(View.GONE);
        }
        else
        {
            content.settingLayout.setVisibility(View.VISIBLE);
            titleBar.rightButton.setVisibility(View.VISIBLE);
        }
    }
}
