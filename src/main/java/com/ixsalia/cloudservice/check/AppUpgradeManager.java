/*
 * Checks for three kinds of update and walks the user through each: the app APK, a system OTA
 * image and an incremental patch. It also sends the password and token login requests. checkUpdate
 * is the entry point. Server queries run on the RxJava io scheduler, write what they learn into
 * instance fields, and post to Handlers that run on the looper of the thread that constructed this
 * manager. Those Handlers fill the single shared progressDialog and wire its buttons to listeners
 * that start download services, launch installs or open the update guide page. The login methods
 * report through their callbacks on the Android main thread.
 */
package com.ixsalia.cloudservice.check;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.R;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.db.util.FileDownloader;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.login.view.DownloadPromoDialog;
import com.ixsalia.milestone.DatabaseHelper;
import com.ixsalia.network.service.DownloadApkService;
import com.ixsalia.network.service.OtaDownloadStatus;
import com.ixsalia.network.service.PatchDownloadStatus;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.pos.industry.IndustryConfig;
import com.ixsalia.config.AppSettings;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.PermissionDialog;
import com.ixsalia.util.AppLog;
import com.ixsalia.util.DeviceUtils;
import com.ixsalia.util.HttpRequestUtils;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.SystemPropertiesUtil;
import com.ixsalia.util.common.toast.ToastUtil;
import com.ixsalia.util.encrypt.EncryptUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.network.NetworkRequest;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.ixsalia.version.PatchVersion;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 升级管理类
 */
public class AppUpgradeManager {
    /**
     * OTA fields are filled by checkOtaUpgrade from the server's name, path and version, then
     * passed as extras to the OTA download service.
     */
    private String otaFileDir;
    private String otaFileName;
    private String otaVersion;
    /**
     * Set by checkApkUpgrade only when the server asks for a popup alert. apkFileDir holds the
     * formatted latest version and is sent as the download directory extra.
     */
    private String apkFileName;
    private String apkFileDir;
    /**
     * Stays empty unless a server check stored sUpgradeDesc. showUpgradeReadyDialog appends it
     * after the version, so that dialog may show only the version line.
     */
    private String upgradeDesc = "";//升级描述
    private ConfirmDialog featureDialog = null;
    /**
     * One dialog is reused by every flow and created lazily through getProgressDialog. Each flow
     * sets only the title, message and button it needs before show, so other parts keep whatever
     * an earlier flow left.
     */
    private ConfirmDialog progressDialog = null;
    private Activity activity;
    /**
     * Written on the io thread in checkApkUpgrade after formatting. upgradeHandler reads it later
     * on the looper thread to choose between the download and install dialogs.
     */
    private String latestVersion;
    /**
     * Receives what == 1 from checkOtaUpgrade once the server reports a system update; other codes
     * are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler otaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                getProgressDialog();
                progressDialog.setTitleText(activity.getString(R.string.pos_system_update));
                // Highlights the warning prefix inside the warning followed by the stored update
                // info text.
                SpannableString warning = StringUtil.getHighlightText(activity.getString(R.string.pos_system_update_warning) + RootApplication.getDbHelper().getSystemUpdateInfo(), activity.getString(R.string.pos_system_update_warning), 20, activity.getResources().getColor(R.color.red_color_10500));
                progressDialog.setMessage(warning);
                showOtaDownloadDialog();
            }
        }
    };
    /**
     * Install button for an APK that has already been downloaded.
     */
    private View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            DeviceUtils.installDownloadedApk(activity);
        }
    };
    /**
     * Opens the system update app only if a launch intent exists for that package, then opens the
     * update guide URL in a view intent. If the app is absent, the click does nothing beyond
     * tracking.
     */
    private View.OnClickListener systemUpdateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            PackageManager packageManager = activity.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.softwinner.update");
            if (intent != null) {
                activity.startActivity(intent);
                Intent upgradeIntent = new Intent("android.intent.action.VIEW");
                Uri url = Uri.parse(ServerConfig.ApiUrls.getSystemUpdateGuideUrl());
                upgradeIntent.setData(url);
                activity.startActivity(upgradeIntent);
            }
        }
    };

    /**
     * Message codes come from checkApkUpgrade: 0 carries the upgrade description for a normal
     * upgrade, and 1 carries the download URL for a forced one.
     */
    @SuppressLint("HandlerLeak")
    private Handler upgradeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getProgressDialog();
            int msgWhat = msg.what;
            if (msgWhat == 0) {
                // needsDownload decides whether the APK for latestVersion still has to be fetched.
                // For example, latestVersion "2.3.1" gives "V2.3.1", then the new-feature label, a
                // newline and the description, under either a download or an install button.
                if (DeviceUtils.needsDownload(activity, latestVersion)) {
                    progressDialog.setMessage("V" + latestVersion + activity.getString(R.string.pos_upgrade_new_feature) + "\n" + msg.obj);
                    progressDialog.setTitleText(activity.getString(R.string.od_updateBtnTxt));
                    showApkDownloadDialog();
                } else {
                    progressDialog.setTitleText(activity.getString(R.string.pos_upgrade_check_install));
                    progressDialog.setMessage("V" + latestVersion + activity.getString(R.string.pos_upgrade_new_feature) + "\n" + msg.obj);
                    showInstallDialog();
                }

            } else if (msgWhat == 1) {
                if (DeviceUtils.needsForcedDownload(activity, latestVersion)) {
                    // Holds the download URL that checkApkUpgrade passes in obj with code 1.
                    String desc = String.valueOf(msg.obj);
                    // File work runs on the io scheduler, off the handler's thread. Any old OTA
                    // zip and any old APK are deleted first, then the APK is downloaded to the APK
                    // path. Progress is ignored and an IOException only prints its stack trace, so
                    // no dialog reports the outcome.
                    Schedulers.io().scheduleDirect(() -> {
                        File otaZip = new File(DeviceUtils.getOtaFilePath());
                        if (otaZip.exists()) {
                            otaZip.delete();
                        }
                        File apkZip = new File(DeviceUtils.getApkFilePath());
                        if (apkZip.exists()) {
                            apkZip.delete();
                        }
                        try {
                            FileDownloader.download(apkZip, desc, progress -> {
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });


                } else {
                    // When no forced download is needed, the install-ready dialog is shown
                    // instead.
                    showUpgradeReadyDialog();
                }
            }
        }
    };

    public AppUpgradeManager(Activity activity) {
        // 未使用的下载点击监听
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                MobclickAgent.onEvent(AppUpgradeManager.this.activity, "update_app", "in_login");
                if (!NetworkUtil.isNetworkAvailable(AppUpgradeManager.this.activity)) {
                    ToastUtil.showToast(AppUpgradeManager.this.activity, R.string.pos_upgrade_network_err);
                } else {
                    getProgressDialog();
                    DeviceUtils.prepareApkDownload(AppUpgradeManager.this.activity, apkDownloadHandler);
                }
            }
        };
        // Field initialisers, including the Handlers and listeners, have already run before this
        // line. Every dialog and intent afterwards uses this activity.
        this.activity = activity;
    }

    /**
     * Download button for the APK. Without network it only shows a toast. Otherwise it closes the
     * dialog and asks prepareApkDownload to report to apkDownloadHandler whether the download can
     * start.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            // Records an analytics event tagged as coming from the login screen.
            MobclickAgent.onEvent(activity, "update_app", "in_login");
            if (!NetworkUtil.isNetworkAvailable(activity)) {
                ToastUtil.showToast(activity, R.string.pos_upgrade_network_err);
            } else {
                getProgressDialog();
                progressDialog.dismiss();
                DeviceUtils.prepareApkDownload(activity, apkDownloadHandler);
            }
        }
    };

    /**
     * Download button for the OTA image. It starts the OTA download service with the name, version
     * and directory stored by checkOtaUpgrade, then opens the system update guide page.
     */
    private View.OnClickListener otaDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            MobclickAgent.onEvent(activity, "update_ota", "in_login");
            if (!NetworkUtil.isNetworkAvailable(activity)) {
                ToastUtil.showToast(activity, R.string.pos_upgrade_network_err);
            } else {
                getProgressDialog();
                progressDialog.dismiss();
                Intent intent = new Intent("com.ixsalia.network.service.DownloadOtaService");
                intent.setPackage(activity.getPackageName());
                // 封装参数代入bundle，传入service
                intent.putExtra("sFileName", otaFileName);
                intent.putExtra("sVersion", otaVersion);
                intent.putExtra("sFileDir", otaFileDir);
                // The patch download service in checkPatchUpgrade receives the same four extra
                // keys.
                intent.putExtra("bCloseService", false);
                com.ixsalia.util.ToastUtil.startService(activity, intent);

                Intent upgradeIntent = new Intent("android.intent.action.VIEW");
                Uri url = Uri.parse(ServerConfig.ApiUrls.getSystemUpdateGuideUrl());
                upgradeIntent.setData(url);
                activity.startActivity(upgradeIntent);
            }
        }
    };

    /**
     * Results arrive as strings in msg.obj. "1" starts DownloadApkService with the stored APK file
     * name and directory, "2" reports low storage space, and any other string is only logged.
     */
    @SuppressLint("HandlerLeak")
    private Handler apkDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String str = (String) msg.obj;
            AppLog.log("_Sync", " BackUp result is " + str);
            switch (str) {
                case "1":
                    Intent intent = new Intent(activity, DownloadApkService.class);
                    intent.setPackage(activity.getPackageName());
                    intent.putExtra("sApkFileName", apkFileName);

                    intent.putExtra("sApkDir", apkFileDir);
                    intent.putExtra("bCloseService", false);
                    com.ixsalia.util.ToastUtil.startService(activity, intent);
                    break;
                case "2":
                    ToastUtil.showToast(activity, activity.getString(R.string.pos_upgrade_sdcard_size_lack));
                    break;
            }


        }
    };

    /**
     * 显示apk下载对话框
     */
    private void showApkDownloadDialog() {
        // Each show method returns early when the activity is finishing, so no dialog is shown
        // over a closing window.
        if (com.ixsalia.util.ToastUtil.isActivityFinishing(activity)) {
            return;
        }
        // Expects progressDialog to exist already; upgradeHandler calls getProgressDialog before
        // reaching here.
        progressDialog.getConfirmButton().setText(activity.getString(R.string.pos_upgrade_download));
        progressDialog.getConfirmButton().setOnClickListener(downloadClickListener);
        progressDialog.show();
    }

    /**
     * 显示OTA下载对话框
     */
    private void showOtaDownloadDialog() {
        if (com.ixsalia.util.ToastUtil.isActivityFinishing(activity)) {
            return;
        }
        // Sets the same title and highlighted message as otaHandler, so this method also works
        // when called on its own.
        progressDialog.setTitleText(activity.getString(R.string.pos_system_update));
        SpannableString warning = StringUtil.getHighlightText(activity.getString(R.string.pos_system_update_warning) + RootApplication.getDbHelper().getSystemUpdateInfo(), activity.getString(R.string.pos_system_update_warning), 20, activity.getResources().getColor(R.color.red_color_10500));
        progressDialog.setMessage(warning);
        progressDialog.getConfirmButton().setText(activity.getString(R.string.pos_upgrade_download));
        progressDialog.getConfirmButton().setOnClickListener(otaDownloadClickListener);
        progressDialog.show();
    }

    /**
     * Shows a toast when offline and continues in either case. If a downloaded OTA package is
     * ready, the install dialog opens at once; otherwise the server is asked whether an update
     * exists.
     */
    private void checkForUpdate() {
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            com.ixsalia.util.ToastUtil.showToast("请联网");
        }
        if (DeviceUtils.isOtaPackageReady()) {
            getProgressDialog();
            showSystemUpdateInstallDialog();
        } else {
            checkOtaUpgrade();
        }
    }


    /**
     * Lazily creates the shared dialog with a null listener. Callers that touch progressDialog
     * call this first, and showUpgradeReadyDialog nulls the field to force a fresh instance.
     */
    private ConfirmDialog getProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ConfirmDialog(activity, null);
        return progressDialog;
    }

    /**
     * 检查apk升级
     */
    private void checkApkUpgrade() {
        // The whole check runs on the io scheduler. Any exception is printed and dropped, so a
        // failed request simply produces no dialog.
        Schedulers.io().scheduleDirect(() -> {
            try {
                String shopid = RootApplication.getDbHelper().getLastShopId();
                //从未登录
                boolean unLogin = "-1".equals(shopid);
                HashMap<String, String> params = new HashMap();
                params.put("shopid", shopid);
                // The server receives the installed versionCode, or the fallback from
                // getVersionCode if it cannot be read.
                params.put("version", "" + getVersionCode(activity));
                params.put("channelid", "" + AppSettings.getInstance().getChannelId());
                String result = HttpRequestUtils.request(AppPaths.instance.getBaseUrl() + "/interface/check-apk", activity, params);
                // A null or empty reply ends the check with no dialog.
                if (result == null || "".equals(result)) {
                    return;
                }
                //获取升级信息
                if ("-1".equals(result)) {
                    // A "-1" reply falls back to local state. An already downloaded APK is offered
                    // through code 1 with its text, and a pending install through code 0. The two
                    // checks are independent, so both messages can be sent.
                    if (DeviceUtils.hasDownloadedApk(activity)) {
                        String desc = DeviceUtils.getUpgradeDesc(activity, DeviceUtils.getDownloadedApkVersion(activity) + "");
                        String newFeatureString = "V" + StringUtil.formatVersion(DeviceUtils.getDownloadedApkVersion(activity) + "") + activity.getString(R.string.pos_upgrade_new_feature) + "\n" + desc;
                        upgradeNoticeHandler.obtainMessage(1, newFeatureString).sendToTarget();
                    }
                    if (DeviceUtils.hasPendingInstall(activity)) {
                        upgradeNoticeHandler.obtainMessage(0).sendToTarget();
                    }
                    return;
                }
                // A parse result of null ends the check.
                HashMap<String, Object> dataMap = JsonParser.parseToMap(result);
                if (dataMap == null) {
                    return;
                }
                String bIsUpgradeNeeded = String.valueOf(dataMap.get("bIsUpgradeNeeded"));
                // Keys inside "info" are copied to the top level, overwriting any top-level key
                // with the same name, so fVersion, downloadUrl and the rest can be read from one
                // map.
                HashMap<String, Object> subDataMap = JsonParser.parseToMap(String.valueOf(dataMap.get("info")));
                for (String key : subDataMap.keySet()) {
                    dataMap.put(key, subDataMap.get(key));
                }
                latestVersion = String.valueOf(dataMap.get("fVersion"));
                // The formatted version is used both for the version comparisons below and as
                // apkFileDir.
                latestVersion = StringUtil.formatVersion(latestVersion);
                if ("TRUE".equals(bIsUpgradeNeeded)) {
                    String downloadUrl = String.valueOf(dataMap.get("downloadUrl"));
                    // The client settings are a JSON string nested in the reply. Only a "TRUE"
                    // popup flag leads any further; an absent or other value ends the check
                    // silently.
                    String sClientSettingsInJson = (String) dataMap.get("sClientSettingsInJson");
                    HashMap<String, Object> clientSettings = JsonParser.parseToMap(sClientSettingsInJson);
                    String bIsAlertInPopUp = (String) clientSettings.get("bIsAlertInPopUp");
                    String bIsForcedUpgrade = (String) clientSettings.get("bIsForcedUpgrade");
                    if (!TextUtils.isEmpty(bIsAlertInPopUp) && "TRUE".equals(bIsAlertInPopUp)) {
                        apkFileName = DeviceUtils.getApkFileName(dataMap);
                        apkFileDir = latestVersion;
                        upgradeDesc = (String) dataMap.get("sUpgradeDesc");
                        // 已经安装
                        if (!DeviceUtils.isNewerThanInstalled(activity, latestVersion)) {
                            return;
                        }
                        //判断是否需要下载该版本
                        if (!DeviceUtils.shouldDownloadVersion(activity, latestVersion, result, "NO")) {
                            return;
                        }
                        //判断sd卡大小
                        if (!DeviceUtils.hasEnoughStorage(activity, latestVersion)) {
                            return;
                        }
                        // Records that an upgrade is available before notifying the UI; this is
                        // reached only when all three guards pass.
                        IxsaliaPreferenceManager shared = new IxsaliaPreferenceManager(activity);
                        shared.setUpgradeAvailable(true);
                        shared.close();

                        // A "TRUE" forced flag sends the download URL with code 1; anything else
                        // sends the description with code 0.
                        if (!TextUtils.isEmpty(bIsForcedUpgrade) && "TRUE".equals(bIsForcedUpgrade)) {
                            upgradeHandler.obtainMessage(1, downloadUrl).sendToTarget();
                        } else {
                            upgradeHandler.obtainMessage(0, upgradeDesc).sendToTarget();
                        }
                    }
                } else if ("FALSE".equals(bIsUpgradeNeeded)) {
                    // When no upgrade is needed, a downloaded APK is offered only if a description
                    // is stored for its version. A null description returns before the
                    // pending-install check runs. Any value of bIsUpgradeNeeded other than "TRUE"
                    // or "FALSE" does nothing.
                    if (DeviceUtils.hasDownloadedApk(activity)) {
                        String desc = DeviceUtils.getUpgradeDesc(activity, DeviceUtils.getDownloadedApkVersion(activity) + "");
                        if (desc == null) {
                            return;
                        }
                        String newFeatureString = "V" + StringUtil.formatVersion(DeviceUtils.getDownloadedApkVersion(activity) + "") + activity.getString(R.string.pos_upgrade_new_feature) + "\n" + desc;
                        upgradeNoticeHandler.obtainMessage(1, newFeatureString).sendToTarget();
                    }
                    if (DeviceUtils.hasPendingInstall(activity)) {
                        upgradeNoticeHandler.obtainMessage(0).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 检查ota升级
     */
    private void checkOtaUpgrade() {
        // Sends the shop id, a fixed machine id, the stored user name and password, and the
        // build's version and brand properties (each "0" if unset).
        Schedulers.io().scheduleDirect(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("shopid", RootApplication.getDbHelper().getShopId());
                params.put("version", SystemPropertiesUtil.get("ro.sw.version", "0"));
                params.put("machineid", "0");
                params.put("user_name", RootApplication.getDbHelper().getUserName());
                params.put("password", RootApplication.getDbHelper().getUserPassword());
                params.put("brandid", SystemPropertiesUtil.get("ro.lqk.brand", "0"));
                String result = HttpRequestUtils.request(ServerConfig.ApiUrls.getOtaCheckUrl(), activity, params);
                System.out.print("otaResult:" + result);
                if (!TextUtils.isEmpty(result)) {
                    HashMap<String, Object> hashResponse = JsonParser.parseToMap(result);
                    // Only an explicit "TRUE" stores the OTA name, path and version in fields and
                    // saves the info text for the dialogs. otaHandler then shows the download
                    // dialog on its looper.
                    if (hashResponse.containsKey("bIsUpgradeNeeded") && "TRUE".equals(String.valueOf(hashResponse.get("bIsUpgradeNeeded")))) {
                        otaFileName = String.valueOf(hashResponse.get("name"));
                        otaFileDir = String.valueOf(hashResponse.get("path"));
                        otaVersion = String.valueOf(hashResponse.get("version"));
                        String info = String.valueOf(hashResponse.get("info"));
                        RootApplication.getDbHelper().setSystemUpdateInfo(info);

                        Message msg = new Message();
                        msg.what = 1;
                        otaHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 检查增量补丁包升级
     */
    private void checkPatchUpgrade() {
        // Sends the versionName rather than the versionCode used by the APK check, along with the
        // current patch number and channel.
        Schedulers.io().scheduleDirect(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("shopid", RootApplication.getDbHelper().getShopId());
                params.put("version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
                params.put("patchNo", PatchVersion.getPatchNo());
                params.put("channelid", AppSettings.getInstance().getChannelId());
                String result = HttpRequestUtils.request(ServerConfig.ApiUrls.getPatchCheckUrl(), activity, params);
                Log.e("patch", ServerConfig.ApiUrls.getPatchCheckUrl());
                Log.e("patch", String.valueOf(result));
                if (!TextUtils.isEmpty(result)) {
                    HashMap<String, Object> hashResponse = JsonParser.parseToMap(result);
                    if (hashResponse.containsKey("bIsUpgradeNeeded") && "TRUE".equals(String.valueOf(hashResponse.get("bIsUpgradeNeeded")))) {
                        String name = String.valueOf(hashResponse.get("name"));
                        String path = String.valueOf(hashResponse.get("path"));
                        String version = String.valueOf(hashResponse.get("version"));
                        // Starts the patch download straight from the io thread, with no dialog.
                        Intent intent = new Intent("com.ixsalia.network.service.DownloadPatchService");
                        intent.setPackage(activity.getPackageName());
                        // 封装参数代入bundle，传入service
                        intent.putExtra("sFileName", name);
                        intent.putExtra("sVersion", version);
                        intent.putExtra("sFileDir", path);
                        intent.putExtra("bCloseService", false);
                        activity.startService(intent);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Code 0 shows the install-ready dialog for a pending upgrade. Code 1 shows msg.obj as the
     * message under an install button for a downloaded APK.
     */
    @SuppressLint("HandlerLeak")
    private Handler upgradeNoticeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getProgressDialog();
            switch (msg.what) {
                case 0:
                    showUpgradeReadyDialog();
                    break;
                case 1:
                    progressDialog.setMessage(String.valueOf(msg.obj));
                    progressDialog.setTitleText(activity.getString(R.string.od_updateBtnTxt));
                    showInstallDialog();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 显示已准备好升级对话框
     */
    private void showUpgradeReadyDialog() {
        // Any visible dialog is closed and replaced with a new instance, because this layout hides
        // the confirm and cancel buttons and uses only the center button.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        getProgressDialog();
        if (com.ixsalia.util.ToastUtil.isActivityFinishing(activity)) {
            return;
        }
        progressDialog.setTitleText(activity.getString(R.string.pos_upgrade_check_install));
        // Shows the formatted pending-install version, then the last stored upgradeDesc.
        progressDialog.setMessage("V" + StringUtil.formatVersion(DeviceUtils.getPendingInstallVersion(activity) + "") + "\n" + upgradeDesc);
        progressDialog.getConfirmButton().setVisibility(View.GONE);
        progressDialog.getCancelButton().setVisibility(View.GONE);
        progressDialog.getCenterButton().setVisibility(View.VISIBLE);
        progressDialog.getCenterButton().setBackgroundResource(R.drawable.confirm_button_selector_bottomcenter);
        progressDialog.getCenterButton().setTextColor(activity.getResources().getColor(R.color.red_color_10500));
        progressDialog.getCenterButton().setText(activity.getString(R.string.pos_upgrade_install));
        progressDialog.getCenterButton().setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            DeviceUtils.installPendingUpgrade(activity);
        });
        // The dialog is built but not shown while the last shop id is "-1", the never-logged-in
        // marker.
        if (!"-1".equals(RootApplication.getDbHelper().getLastShopId())) {
            progressDialog.show();
        }
    }

    /**
     * Requires progressDialog to exist, with title and message already set by the caller. This
     * method only turns the confirm button into an install button.
     */
    private void showInstallDialog() {
        if (com.ixsalia.util.ToastUtil.isActivityFinishing(activity)) {
            return;
        }
        progressDialog.getConfirmButton().setText(activity.getString(R.string.pos_upgrade_install));
        progressDialog.getConfirmButton().setOnClickListener(installClickListener);
        progressDialog.show();
    }

    /**
     * Used when an OTA package is already downloaded: the confirm button opens the system update
     * app instead of starting a download.
     */
    private void showSystemUpdateInstallDialog() {
        if (com.ixsalia.util.ToastUtil.isActivityFinishing(activity)) {
            return;
        }
        progressDialog.setTitleText(activity.getString(R.string.pos_system_update));
        SpannableString warning = StringUtil.getHighlightText(activity.getString(R.string.pos_system_update_warning) + RootApplication.getDbHelper().getSystemUpdateInfo(), activity.getString(R.string.pos_system_update_warning), 20, activity.getResources().getColor(R.color.red_color_10500));
        progressDialog.setMessage(warning);
        progressDialog.getConfirmButton().setText(activity.getString(R.string.pos_upgrade_install));
        progressDialog.getConfirmButton().setOnClickListener(systemUpdateClickListener);
        progressDialog.show();
    }

    /**
     * The request is built and posted on the io scheduler, and the response is decoded on the main
     * thread. Each path ends in exactly one callback call carrying a NetworkResponse3, optional
     * data, an offline-login flag and the original credentials.
     */
    @SuppressLint("CheckResult")
    public void loginWithCredentials(LoginInfo credentials, LoginCallback callback) {
        io.reactivex.Observable.fromCallable((Callable<NetworkResponse3>) () -> {
            JSONObject jsonObject = new JSONObject();
            IxsaliaPreferenceManager sp = new IxsaliaPreferenceManager(activity);
            String version = sp.getVersion();
            sp.close();

            jsonObject.put("userName", credentials.getUserName());
            jsonObject.put("password", credentials.getPassword());
            // "version" is the fixed value 1, separate from apkVersion, which is read from
            // preferences.
            jsonObject.put("version", 1);
            jsonObject.put("industry", IndustryConfig.industry);
            jsonObject.put("apkVersion", version);
            jsonObject.put("shopID", credentials.getShopId() + "");
            jsonObject.put("deviceID", DeviceIdHelper.getDeviceId());
            jsonObject.put("nWithoutCloudServiceCheck", 1);
            NetworkResponse3 httpParam = NetworkRequest.INSTANCE.post(jsonObject.toString(), ServerConfig.ApiUrls.getLoginUrl(), 1);
            // On HTTP success the local database helper is refreshed here on the io thread, before
            // the body is examined.
            if (httpParam.isSuccess()) {
                final DatabaseHelper databaseHelper = new DatabaseHelper(RootApplication.getInstance());
                databaseHelper.refresh();
                databaseHelper.close();
            }
            return httpParam;
        }).subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((response) -> {
            try {
                if (response.isSuccess()) {
                    if (!StringUtil.isNullOrEmpty(response.getBody())) {
                        JSONObject jsonResponse = new JSONObject(response.getBody());
                        if (jsonResponse.getBoolean("result")) {
                            // The account is stored only for logins that are not offline.
                            if (response.isSuccess() && !credentials.isOfflineLogin()) { // 登录成功后保存账号密码到本地
                                try {
                                    final DatabaseHelper helper = new DatabaseHelper(activity);
                                    // A password whose length is not 32 is hashed with MD5 before
                                    // saving, while a 32-character one is saved as given. For
                                    // example, "abc123" is stored as its MD5 hex, and an existing
                                    // 32-character hash is kept unchanged.
                                    final String password = credentials.getPassword().length() != 32 ? EncryptUtil.md5(credentials.getPassword()) : credentials.getPassword();
                                    helper.saveAccount(credentials.getAccount(), password);
                                    helper.close();
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                            }
                            callback.onLoginResult(new NetworkResponse3(true, 0, ""), null, false, credentials);
                        } else {
                            // A false result yields the server's msg_no, message and data object,
                            // and msg_no "-10004" or "-10005" sets the offline-login flag. A
                            // missing data entry throws, so the catch sends the generic network
                            // error instead.
                            String resultMsgID = jsonResponse.getString("msg_no");
                            String msg = jsonResponse.getString("message");
                            JSONObject dataParams = (JSONObject) jsonResponse.get("data");
                            boolean isOfflineLoginRequest = resultMsgID.equals("-10004") || resultMsgID.equals("-10005");
                            callback.onLoginResult(new NetworkResponse3(false, StringUtil.parseInt(resultMsgID), msg), dataParams, isOfflineLoginRequest, credentials);
                        }
                    } else {
                        // An empty body on HTTP success is treated as a successful login.
                        callback.onLoginResult(new NetworkResponse3(true, 0, ""), null, false, credentials);
                    }
                } else {
                    // A code of 400 or more reports the request-time message with the offline flag
                    // set; lower codes report a network error with the flag cleared.
                    if (response.getCode() >= 400) {
                        callback.onLoginResult(new NetworkResponse3(false, response.getCode(), activity.getString(R.string.pos_request_time)), null, true, credentials);
                    } else {
                        callback.onLoginResult(new NetworkResponse3(false, response.getCode(), activity.getString(com.ixsalia.rhodolite.R.string.advert_network_exception)), null, false, credentials);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.onLoginResult(new NetworkResponse3(false, 0, activity.getString(com.ixsalia.rhodolite.R.string.advert_network_exception)), null, false, credentials);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                callback.onLoginResult(new NetworkResponse3(false, 0, activity.getString(com.ixsalia.rhodolite.R.string.advert_network_exception)), null, false, credentials);
            }
        });
    }

    public void showLoginDialog() {
        new DownloadPromoDialog(activity).show();
    }

    /**
     * The permission dialog is created once and reused on later calls.
     */
    public void showTipDialog() {
        if (featureDialog == null) {
            featureDialog = new PermissionDialog(activity);
        }
        featureDialog.show();
    }

    /**
     * Posts the stored token with device and version info. On success it returns the account and
     * password from the reply's message object as a LoginInfo.
     */
    @SuppressLint("CheckResult")
    public void chinaMobileLogin(ChinaMobileLoginCallback listener) {
        io.reactivex.Observable.fromCallable((Callable<NetworkResponse3>) () -> {
            JSONObject jsonObject = new JSONObject();
            IxsaliaPreferenceManager sp = new IxsaliaPreferenceManager(activity);
            String version = sp.getVersion();
            sp.close();

            jsonObject.put("token", RootApplication.getDbHelper().getToken());
            jsonObject.put("version", 1);
            // device_type is added only on a cloud desktop device; otherwise the key is absent.
            if (RootApplication.getDbHelper().isCloudDesktop()) {
                jsonObject.put("device_type", "cloud_desktop");
            }
            jsonObject.put("industry", IndustryConfig.industry);
            jsonObject.put("apkVersion", version);
            jsonObject.put("deviceID", DeviceIdHelper.getDeviceId());
            jsonObject.put("nWithoutCloudServiceCheck", 1);
            // 日志中不记录token
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            TrackLogger.INSTANCE.trackInfoLog("chinaMobileLogin Request", logObject.toString());
            NetworkResponse3 loginResponse = NetworkRequest.INSTANCE.postJson(jsonObject.toString(), ServerConfig.ApiUrls.getChinaMobileLoginUrl(), 1, false);
            TrackLogger.INSTANCE.trackInfoLog("chinaMobileLogin Response", loginResponse.toString());
            return loginResponse;
        }).subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Consumer<NetworkResponse3>) response -> {
            try {
                if (response.isSuccess()) {
                    // Unlike loginWithCredentials, a blank body here is reported as a server error
                    // rather than success.
                    if (!com.ixsalia.util.common.StringUtil.isBlankOrNull(response.getBody())) {
                        JSONObject jsonResponse = new JSONObject(response.getBody());
                        // On success "message" is an object holding account and password. On
                        // failure it is read as a string, and msg_no is parsed with a zero
                        // fallback.
                        if (jsonResponse.getBoolean("result")) {
                            JSONObject message = jsonResponse.getJSONObject("message");
                            String account = message.getString("account");
                            String password = message.getString("password");
                            listener.onResult(new NetworkResponse3(true, 0, ""), new LoginInfo(account, password));
                        } else {
                            String resultMsgID = jsonResponse.getString("msg_no");
                            String msg = jsonResponse.getString("message");
                            listener.onResult(new NetworkResponse3(false, com.ixsalia.util.common.StringUtil.parseIntOrZero(resultMsgID), msg), null);
                        }
                    } else {
                        listener.onResult(new NetworkResponse3(false, 0, activity.getString(com.ixsalia.rhodolite.R.string.server_exception)), null);
                    }
                } else {
                    if (response.getCode() >= 400) {
                        listener.onResult(new NetworkResponse3(false, response.getCode(), activity.getString(R.string.pos_request_time)), null);
                    } else {
                        listener.onResult(new NetworkResponse3(false, response.getCode(), activity.getString(com.ixsalia.rhodolite.R.string.advert_network_exception)), null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.onResult(new NetworkResponse3(false, 0, activity.getString(com.ixsalia.rhodolite.R.string.advert_network_exception)), null);
            }
        }, (Consumer<Throwable>) throwable -> {
            throwable.printStackTrace();
            listener.onResult(new NetworkResponse3(false, 0, activity.getString(com.ixsalia.rhodolite.R.string.advert_network_exception)), null);
        });
    }

    /**
     * Offline, it offers only what is already on the device. Online, it may first copy the last
     * login into settings and then runs the APK, patch and OTA checks.
     */
    public void checkUpdate(boolean isLogin) {
        if (!NetworkUtil.isNetworkAvailable(activity)) { // 无网络检查升级
            // A downloaded APK with a stored description gets the install dialog; a missing
            // description returns before the pending-install check. A pending install then
            // replaces any dialog with the install-ready one.
            if (DeviceUtils.hasDownloadedApk(activity)) {
                String desc = DeviceUtils.getUpgradeDesc(activity, DeviceUtils.getDownloadedApkVersion(activity) + "");
                if (desc == null) {
                    return;
                }
                getProgressDialog();
                progressDialog.setMessage("V" + StringUtil.formatVersion(DeviceUtils.getDownloadedApkVersion(activity) + "") + activity.getString(R.string.pos_upgrade_new_feature) + "\n" + desc);
                progressDialog.setTitleText(activity.getString(R.string.od_updateBtnTxt));
                showInstallDialog();
            }
            if (DeviceUtils.hasPendingInstall(activity)) {
                showUpgradeReadyDialog();
            }
        } else {
            IxsaliaPreferenceManager preferenceManager = new IxsaliaPreferenceManager(activity);
            String mobileBackup = preferenceManager.getLastUserPhone();
            // Only on login with a non-empty saved phone is the last shop id, user id, password
            // and phone copied to the "settings" preferences. commit writes them synchronously
            // before the login info is reloaded.
            if (isLogin && !"".equals(mobileBackup) && mobileBackup != null) {
                AppLogger.INSTANCE.log("修改上次登录的信息", mobileBackup);
                SharedPreferences sharedPreferences = activity.getSharedPreferences(
                        "settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor localEditor = sharedPreferences.edit();
                //如果手机号码不为空，则保存手机号码及其他信息
                localEditor.putString("shop_id", preferenceManager.getLastShopId());
                localEditor.putString("user_id", preferenceManager.getLastUserId());
                localEditor.putString("user_password", preferenceManager.getLastUserPassword());
                localEditor.putString("user_phone", preferenceManager.getLastUserPhone());
                localEditor.commit();
                RootApplication.reloadLoginInfo();
            }
            preferenceManager.close();

            // The APK check always runs. The patch and OTA checks are skipped while their download
            // service is running; otherwise their status is reset before the check starts.
            checkApkUpgrade();
            if (!DeviceUtils.isServiceRunning(activity, "com.ixsalia.network.service.DownloadPatchService")) {
                PatchDownloadStatus.reset();
                checkPatchUpgrade();
            }
            if (!DeviceUtils.isServiceRunning(activity, "com.ixsalia.network.service.DownloadOtaService")) {
                OtaDownloadStatus.reset();
                checkForUpdate();
            }
        }
    }

    /**
     * Returns the installed versionCode, or the fixed fallback 1890 if the package lookup throws.
     */
    public int getVersionCode(Context context) {
        int versionCode = 1890;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Joins with commas and no spaces. For example, ["a","b","c"] gives "a,b,c", and a null or
     * empty list gives "".
     */
    public String joinList(ArrayList<String> list) {
        if (list == null || list.size() == 0) {
            return "";
        }

        Iterator<String> it = list.iterator();
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Splits on commas: "a,b,c" gives [a, b, c] and "a,,b" keeps the empty middle item.
     * String.split drops trailing empty items, so "a,b," gives [a, b]. null or "" gives an empty
     * list.
     */
    public ArrayList<String> splitList(String str) {
        ArrayList<String> ids = new ArrayList<>();
        if (TextUtils.isEmpty(str)) {
            return ids;
        }
        Collections.addAll(ids, str.split(","));
        return ids;
    }
}
