/*
 * Handles app upgrade packages, service checks and camera capture. All package paths come from
 * getDownloadDir. Archive versions are read with getPackageArchiveInfo and compared to the
 * installed versionName with compareVersion. The private preferences file stores, per version key,
 * the upgrade text and an installed marker. shouldDownloadVersion writes the text and reads the
 * marker, and install writes "YES" just before starting the installer, so later checks for that
 * version stop asking to download. For photos, startCamera stores the target in the static
 * pendingUri, and the caller later hands it to cropImage.
 */
package com.ixsalia.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ixsalia.track.util.DebugUtil;
import com.ixsalia.util.device.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 设备相关：升级包的下载位置与安装、服务状态、拍照裁剪。
 * <p>
 * 升级包放在 {@link #getDownloadDir()}：用户点“下载”得到的 pos.apk（{@link #getApkDownloadPath()}），
 * 强制升级在后台下载的 pos_upgrade.apk（{@link #getApkFilePath()}），系统升级包 update.zip。
 * 每个版本的升级说明在检查升级时记下（shouldDownloadVersion），显示安装提示时读取。
 */
public class DeviceUtils {
    /**
     * Name of the preferences file. Its keys are KEY_DESC or KEY_INSTALLED followed by a version
     * string.
     */
    private static final String PREFS = "device_upgrade";
    private static final String KEY_DESC = "desc_";
    private static final String KEY_INSTALLED = "installed_";
    /** 下载升级包至少要有的剩余空间 */
    private static final long MIN_FREE_BYTES = 100L * 1024 * 1024;
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /** 拍照的请求码 */
    public static final int REQUEST_CAMERA = 10013;

    /** 拍照保存的图片，拍照完成后用来裁剪 */
    public static Uri pendingUri;

    private DeviceUtils() {
    }

    // region 文件位置

    /** 下载目录，以 "/" 结尾；不存在时建立 */
    public static String getDownloadDir() {
        // The folder sits under the root of shared external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "examplepos/download");
        // A failed mkdirs is only logged and the path is still returned. StatFs on a missing
        // folder then throws IllegalArgumentException, which hasEnoughStorage turns into false.
        if (!dir.exists() && !dir.mkdirs()) {
            DebugUtil.logException(new IllegalStateException("cannot create " + dir));
        }
        // The trailing separator lets callers add file names by simple concatenation.
        return dir.getAbsolutePath() + File.separator;
    }

    /** 手动下载的安装包 */
    public static String getApkDownloadPath() {
        return getDownloadDir() + "pos.apk";
    }

    /** 强制升级在后台下载的安装包 */
    public static String getApkFilePath() {
        return getDownloadDir() + "pos_upgrade.apk";
    }

    /** 系统升级包 */
    public static String getOtaFilePath() {
        return getDownloadDir() + "update.zip";
    }

    // endregion

    // region 版本

    public static String getAppVersion(Context context) {
        PackageInfo info = installedInfo(context);
        // Gives an empty string when package info or versionName is missing.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** version 比已安装的版本新 */
    public static boolean isNewerThanInstalled(Context context, String version) {
        // StringUtil.formatVersion is applied only to the argument. The installed versionName is
        // compared exactly as reported.
        return compareVersion(StringUtil.formatVersion(version), getAppVersion(context)) > 0;
    }

    /** 手动下载的安装包还不是 version 这个版本 */
    public static boolean needsDownload(Context context, String version) {
        // A missing file, or an APK from another package, gives an empty archive version, so a
        // normal version string always counts as needing a download.
        return !StringUtil.formatVersion(version).equals(archiveVersion(context, getApkDownloadPath()));
    }

    /** 强制升级的安装包还不是 version 这个版本 */
    public static boolean needsForcedDownload(Context context, String version) {
        return !StringUtil.formatVersion(version).equals(archiveVersion(context, getApkFilePath()));
    }

    /** 已下载比当前新的安装包，等待安装 */
    public static boolean hasDownloadedApk(Context context) {
        // True only when pos.apk exists, belongs to this package and is strictly newer. An equal
        // version gives false.
        return isNewerArchive(context, getApkDownloadPath());
    }

    /** 手动下载的安装包的版本，没有时为空串 */
    public static String getDownloadedApkVersion(Context context) {
        return archiveVersion(context, getApkDownloadPath());
    }

    /** 后台下载的强制升级包已就绪 */
    public static boolean hasPendingInstall(Context context) {
        return isNewerArchive(context, getApkFilePath());
    }

    public static String getPendingInstallVersion(Context context) {
        return archiveVersion(context, getApkFilePath());
    }

    public static boolean isOtaPackageReady() {
        File ota = new File(getOtaFilePath());
        // Only existence and a non-zero length are checked; the contents are not.
        return ota.isFile() && ota.length() > 0;
    }

    /**
     * 检查升级时调用：记下 version 的升级说明（checkResult 中的 sUpgradeDesc，可在 info 里），
     * 并返回是否需要下载该版本——已经为该版本启动过安装的不再下载。
     *
     * @param defaultInstalled 没有安装记录时的值，"NO" 表示未安装
     */
    public static boolean shouldDownloadVersion(Context context, String version, String checkResult, String defaultInstalled) {
        String key = StringUtil.formatVersion(version);
        // Nothing is written when the check result carries no description, so text stored earlier
        // for the same version is kept.
        String desc = upgradeDescOf(checkResult);
        SharedPreferences prefs = prefs(context);
        if (desc != null) {
            // apply() writes asynchronously, but getUpgradeDesc reads the in-memory value at once.
            prefs.edit().putString(KEY_DESC + key, desc).apply();
        }
        // Returns false only when the stored marker is "YES". If there is no record,
        // defaultInstalled decides: passing "YES" blocks the download, and anything else allows
        // it.
        return !"YES".equals(prefs.getString(KEY_INSTALLED + key, defaultInstalled));
    }

    /** 检查升级时记下的升级说明，没有时为 null */
    public static String getUpgradeDesc(Context context, String version) {
        return prefs(context).getString(KEY_DESC + StringUtil.formatVersion(version), null);
    }

    /** 下载目录所在存储至少还有 100MB */
    public static boolean hasEnoughStorage(Context context, String version) {
        try {
            // getDownloadDir runs first and tries to create the folder. StatFs throws
            // IllegalArgumentException for a path it cannot stat.
            return new StatFs(getDownloadDir()).getAvailableBytes() >= MIN_FREE_BYTES;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * 安装包在下载服务器上的文件名：接口的 sFileName，没有时取 downloadUrl 的最后一段。
     */
    public static String getApkFileName(Map<String, Object> dataMap) {
        Object name = dataMap.get("sFileName");
        // A non-null sFileName wins unless StringUtil.isNull rejects its text.
        if (name != null && !StringUtil.isNull(String.valueOf(name))) {
            return String.valueOf(name);
        }
        // If downloadUrl is absent, String.valueOf gives "null". That text has no '/', so
        // lastIndexOf returns -1 and "null" itself is returned.
        String url = String.valueOf(dataMap.get("downloadUrl"));
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        // For example, "a/b/pos.apk?t=1" loses its query and becomes "pos.apk".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    // endregion

    // region 下载与安装

    /**
     * 准备手动下载：删除旧的 pos.apk，检查空间后给 handler 发消息，obj 为 "1"（可以下载）或 "2"（空间不足）。
     */
    public static void prepareApkDownload(Context context, Handler handler) {
        File apk = new File(getApkDownloadPath());
        // The old file is removed first so that hasDownloadedApk and needsDownload stop seeing it.
        // A failed delete is only logged.
        if (apk.exists() && !apk.delete()) {
            DebugUtil.logException(new IllegalStateException("cannot delete " + apk));
        }
        // sendToTarget delivers the message on the handler's own thread.
        handler.obtainMessage(0, hasEnoughStorage(context, null) ? "1" : "2").sendToTarget();
    }

    public static void installApk(Activity activity) {
        install(activity, new File(getApkDownloadPath()));
    }

    /**
     * Gives the same result as installApk.
     */
    public static void installDownloadedApk(Activity activity) {
        installApk(activity);
    }

    public static void installPendingUpgrade(Activity activity) {
        install(activity, new File(getApkFilePath()));
    }

    private static void install(Context context, File apk) {
        // A missing file only shows a toast; no installed marker is written.
        if (!apk.isFile()) {
            ToastUtil.showToast(context.getString(com.ixsalia.infrastructure.R.string.ui_upgrade_package_missing));
            return;
        }
        String version = archiveVersion(context, apk.getAbsolutePath());
        if (!version.isEmpty()) {
            // The marker is written before the installer starts, so the version counts as
            // installed even if the user cancels. It is keyed by the archive's raw versionName. An
            // APK from another package has an empty version, is not recorded, and is still opened.
            prefs(context).edit().putString(KEY_INSTALLED + version, "YES").apply();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".fileprovider", so it must match the provider
        // declared in the manifest, or getUriForFile throws.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk), APK_MIME);
        // NEW_TASK is needed because the context may not be an Activity. The read grant lets the
        // installer open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugUtil.trackException(e);
        }
    }

    // endregion

    // region 服务与设备

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every entry. Matching uses the full class name with equals,
        // so className must be fully qualified.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.service != null && className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String getDeviceId(Context context) {
        // Forwards to DeviceUtil in com.ixsalia.util.device, not to the DeviceUtil class in this
        // package.
        return DeviceUtil.INSTANCE.getDeviceId(context);
    }

    // endregion

    // region 拍照与裁剪

    /**
     * 拍照，照片存到 pendingUri，结果以 REQUEST_CAMERA 返回。
     */
    public static void startCamera(Activity activity) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Without app-specific external storage the method returns silently and pendingUri keeps
        // its old value.
        if (dir == null) {
            return;
        }
        // The millisecond timestamp gives each photo its own file name.
        File photo = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        pendingUri = Uri.fromFile(photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
        try {
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            DebugUtil.trackException(e);
        }
    }

    /**
     * 把图片裁成 300×300 的正方形，结果以 requestCode 返回。
     */
    public static void cropImage(Uri uri, Activity activity, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // return-data asks the crop activity to put the cropped image in the result intent, not to
        // write it to a file.
        intent.putExtra("return-data", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            DebugUtil.trackException(e);
        }
    }

    // endregion

    private static SharedPreferences prefs(Context context) {
        // Uses the application context so the preferences are never tied to an Activity.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static PackageInfo installedInfo(Context context) {
        try {
            // Flags 0 request only the basic PackageInfo. A NameNotFoundException becomes null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** 安装包的 versionName；文件不存在或不是本应用的安装包时为空串 */
    private static String archiveVersion(Context context, String path) {
        if (!new File(path).isFile()) {
            return "";
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        // The package name must match, so another app's APK left in the folder is never taken as
        // an upgrade.
        if (info == null || info.versionName == null || !context.getPackageName().equals(info.packageName)) {
            return "";
        }
        return info.versionName;
    }

    private static boolean isNewerArchive(Context context, String path) {
        String version = archiveVersion(context, path);
        // An empty version is rejected before comparing, so a missing archive is never reported as
        // newer.
        return !version.isEmpty() && compareVersion(version, getAppVersion(context)) > 0;
    }

    /** 按点分隔的数字逐段比较，缺少的段按 0 */
    static int compareVersion(String a, String b) {
        // The dot is escaped because split takes a regular expression, in which "." alone matches
        // any character.
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        // Segments are compared as numbers. For example, "1.10" vs "1.9" gives 1 because 10 > 9,
        // and "1.0" vs "1" gives 0 because the missing segment counts as 0.
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? ParseUtil.parseLong(left[i]) : 0;
            long r = i < right.length ? ParseUtil.parseLong(right[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    private static String upgradeDescOf(String checkResult) {
        if (checkResult == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(checkResult);
            // A top-level sUpgradeDesc takes precedence over the one inside info.
            if (json.has("sUpgradeDesc")) {
                return json.optString("sUpgradeDesc");
            }
            Object info = json.opt("info");
            // info may be a nested object or JSON held in a string. Any other type gives null, and
            // a string that is not valid JSON ends in the catch, which also gives null.
            JSONObject infoJson = info instanceof JSONObject ? (JSONObject) info
                    : info instanceof String ? new JSONObject((String) info) : null;
            return infoJson != null && infoJson.has("sUpgradeDesc") ? infoJson.optString("sUpgradeDesc") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** 安装包的 versionCode，读不到时为 0 */
    public static int getVersionCode() {
        // Forwards to LQKVersion.
        return com.ixsalia.basic.LQKVersion.getVersionCode();
    }
}
