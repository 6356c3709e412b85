/*
 * Builds the backup and data-transfer settings screen. onCreateView inflates the layout and
 * attaches an ActivityLauncherListener for a target activity class to each navigation row: sync,
 * SD card, USB, server backup, upgrade from file and product data. The acceleration row is wired
 * and shown only when AppSettings reports acceleration available. The three transfer rows open
 * their dialogs only after isPermissionGranted confirms the network transfer service; otherwise it
 * shows a PermissionDialog. onCreateView also calls loadAccountInfo, which caches the user id in
 * the fragment.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.config.AppSettings;
import com.ixsalia.backup.BackUpSDCard;
import com.ixsalia.backup.BackUpToServer;
import com.ixsalia.backup.BackUpUsb;
import com.ixsalia.backup.UpgradeFromFileList;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.pos.acceleration.AccelerationPackageBuyActivity;
import com.ixsalia.pos.industry.setting.OrdinaryDataDialog;
import com.ixsalia.pos.industry.setting.ProductPicDataDialog;
import com.ixsalia.pos.industry.setting.TransactionDataDialog;
import com.ixsalia.rhodolite.R;
import com.ixsalia.sync.view.Sync;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.dialog.PermissionDialog;
import com.ixsalia.util.NetworkUtil;

public class SettingBackupAndDeleteDataFragment extends FragmentRoot{
    /**
     * Kept as fields so the click handlers can be attached to them in onCreateView.
     */
    private View ordinaryDataLayout;
    //交易数据
    private LinearLayout transactionDataLayout;

    //缓存用户id
    private String cachedUserId;

    private LinearLayout productAllDataLayout;

    /**
     * Shows a PermissionDialog itself when the service is off, so callers only need to return on
     * false.
     */
    private boolean isPermissionGranted() {
        boolean isNetworkPermissionActived = NetworkUtil.isNetworkServiceEnabled(getActivity());//是否开通网络传输服务
        if (!NetworkUtil.isNetworkServiceEnabled(getActivity())) {
            new PermissionDialog(getActivity()).show();
        }
        return isNetworkPermissionActived;
    }

    /**
     * 初始化账号信息
     */
    private void loadAccountInfo() {
        IxsaliaPreferenceManager sPref = new IxsaliaPreferenceManager(getActivity());
        final String accountId = sPref.getAccountId();
        // Read from preferences only while still null, so later view recreations in the same
        // fragment instance keep the first value.
        if (cachedUserId == null) {
            cachedUserId = sPref.getUserId();
        }
        // 官方账号判断，结果未使用
        "150001".equals(accountId);
    }



    /**
     * Shown only after the network-service check passes; otherwise the permission dialog is the
     * only visible result.
     */
    private void showTransactionDataDialog() {
        //没开通网络传输服务
        if (!isPermissionGranted()) {
            return;
        }
        TransactionDataDialog dialog = new TransactionDataDialog(getActivity(), 0);
        dialog.show();
    }

    private void showOrdinaryDataDialog() {
        //没开通网络传输服务
        if (!isPermissionGranted()) {
            return;
        }
        new OrdinaryDataDialog(getActivity()).show();
    }

    private void showProductPicDataDialog() {
        //没开通网络传输服务
        if (!isPermissionGranted()) {
            return;
        }
        new ProductPicDataDialog(getActivity()).show();
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater infalter,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container; the fragment attaches the returned view itself.
        View llSetting = infalter.inflate(R.layout.pos_setting_backup_and_delete_data, null);

        llSetting.findViewById(R.id.setting_sync_l)
                .setOnClickListener(new ActivityLauncherListener(getActivity(), Sync.class, ""));

        // When acceleration is unavailable the row keeps its layout-defined visibility and gets no
        // click listener.
        if (AppSettings.getInstance().isAccelerationAvailable()) {
            View networkUpToSpeedLayout = llSetting.findViewById(R.id.network_up_to_speed_l);
            networkUpToSpeedLayout.setOnClickListener(new ActivityLauncherListener(getActivity(),
                    AccelerationPackageBuyActivity.class, ""));
            networkUpToSpeedLayout.setVisibility(View.VISIBLE);
        }

        llSetting.findViewById(R.id.menu_sd_l)
                .setOnClickListener(new ActivityLauncherListener(getActivity(), BackUpSDCard.class, ""));
        llSetting.findViewById(R.id.menu_usb_l)
                .setOnClickListener(new ActivityLauncherListener(getActivity(), BackUpUsb.class, ""));
        llSetting.findViewById(R.id.backup_to_server_l)
                .setOnClickListener(new ActivityLauncherListener(getActivity(), BackUpToServer.class, ""));
        llSetting.findViewById(R.id.upgrade_from_file_l)
                .setOnClickListener(new ActivityLauncherListener(getActivity(), UpgradeFromFileList.class, ""));

        View showLine=llSetting.findViewById(R.id.show_line);

        //传输数据按钮
        transactionDataLayout = (LinearLayout) llSetting
                .findViewById(R.id.transaction_data_l);
        // Each transfer-row click records tracking for the view before running its
        // permission-gated dialog method.
        transactionDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                showTransactionDataDialog();
            }
        });
        //传输常规数据按钮
        ordinaryDataLayout = llSetting
                .findViewById(R.id.ll_download_ordinary_data);
        ordinaryDataLayout.setOnClickListener(view -> {
            TrackViewHelper.trackViewOnClick(view);
            showOrdinaryDataDialog();
        });

        //传输商品图片数据按钮
        llSetting.findViewById(R.id.ll_download_product_pic_data)
                .setOnClickListener(view -> {
                    TrackViewHelper.trackViewOnClick(view);
                    showProductPicDataDialog();
                });

        //传输商品数据按钮
        productAllDataLayout = (LinearLayout) llSetting
                .findViewById(R.id.pos_product_all_data_l);
        // Unlike the three transfer rows, this row opens DateSettingActivity directly, without the
        // network-service check.
        productAllDataLayout.setOnClickListener(new ActivityLauncherListener(getActivity(), DateSettingActivity.class, ""));

        // Runs on every view creation; because of the null check, only the first call stores the
        // user id.
        loadAccountInfo();


        TextView functionHintSettingSync = (TextView)llSetting.findViewById(R.id.function_hint_setting_sync);
        TextView functionHintMenuSd = (TextView)llSetting.findViewById(R.id.function_hint_menu_sd);
        TextView functionHintMenuUsb = (TextView)llSetting.findViewById(R.id.function_hint_menu_usb);
        TextView functionHintTransactionData = (TextView)llSetting.findViewById(R.id.function_hint_transaction_data);
        TextView functionHintAllData = (TextView)llSetting.findViewById(R.id.function_hint_all_data);
        TextView functionHintAllTransactionRecords = (TextView)llSetting.findViewById(R.id.function_hint_all_transaction_records);


        return llSetting;
    }

    @Override
    public void onStart(){
        super.onStart();
    }

}
