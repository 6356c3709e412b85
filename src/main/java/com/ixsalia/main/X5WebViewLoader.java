/*
 * Prepares the X5 web-view core through the QbSdk library. init decides whether loading is needed;
 * if so it starts a 10-second timeout, registers download listeners and starts environment
 * initialisation, reporting through X5InitCallback. All state is static and shared: timeoutTask,
 * timedOut, x5Loaded and appContext. cancelTimeout settles who reports completion: the timer calls
 * loadSuccess only if it cancelled itself, while core initialisation calls it unless the timer
 * already fired. downloadX5Core uses appContext, which only an earlier init sets.
 */
package com.ixsalia.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.common.ToastHelper;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.log.TrackLogger;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class X5WebViewLoader {

    /**
     * 定时
     */
    private static Disposable timeoutTask;
    /**
     * 是否已经加载x5内核
     */
    private static boolean x5Loaded;
    /**
     * 是否仅在wifi下下载内核
     */
    private static boolean wifiOnly = false;
    /**
     * 是否超时
     */
    private static boolean timedOut;
    private static Context appContext;

    /**
     * Returns at once when the database flags the core as ready. Otherwise, if the core is not
     * loaded and no download is running, it resets the SDK, reapplies settings and starts a
     * download, unless wifiOnly is set and wifi is absent. The returned x5Loaded reflects the
     * state before any download finishes.
     */
    public static boolean downloadX5Core() {
       if (RootApplication.getDbHelper().isX5Ready()){
           return x5Loaded;
       }

        if (!x5Loaded && !TbsDownloader.isDownloading()) {
            QbSdk.reset(appContext);
            initSettings(appContext);
            if (!wifiOnly || isWifiConnected(appContext)) {
                TbsDownloader.startDownload(appContext);
            }
        }
        return x5Loaded;
    }

    /**
     * Applied before each reset or initialisation; downloading without wifi is allowed exactly
     * when wifiOnly is false.
     */
    private static void initSettings(Context context) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);

        QbSdk.setDownloadWithoutWifi(!wifiOnly);
        QbSdk.disableAutoCreateX5Webview();
    }

    /**
     * Throws on a null context; callback may be null. It returns early with loadSuccess when the
     * model is "MuMu", on API level N and above, when the database marks the core ready or
     * unsupported, when a context with the same hashCode was already initialised, or when there is
     * no network (with a toast). Only the path that passes all of these stores appContext and
     * continues.
     */
    public static void init(final Context context, final X5InitCallback callback) {
        if (context == null) {
            throw new NullPointerException("init fail");
        }else if (Build.MODEL.equals("MuMu")){
            if (callback != null) {
                callback.loadSuccess();
            }
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (callback != null) {
                callback.loadSuccess();
            }
            return;
        }else {
            if ( RootApplication.getDbHelper().isX5Ready()) {
                if (callback != null) {
                    callback.loadSuccess();
                }
                return;
            }
            if (RootApplication.getDbHelper().isX5Unsupported()) {
                if (callback != null) {
                    callback.loadSuccess();
                }
                return;
            }
            if (appContext != null && appContext.hashCode() == context.hashCode()) {
                if (callback != null) {
                    callback.loadSuccess();
                }
                return;
            }
            //没网络当成加载成功
            if (!NetworkUtil.isNetworkAvailable(RootApplication.getInstance())) {
                if (callback != null) {
                    callback.loadSuccess();
                }
                ToastHelper.INSTANCE.showToast(R.string.pos_um_save_no_network);
                return;
            }
            appContext = context;
        }
        if (callback != null) {
            // Only the full-initialisation path reaches here, starting the caller's progress
            // display at 0.
            callback.onDownloadProgress(0);
        }
        //x5内核初始化计时
        timeoutTask = Observable.timer(10 * 1000, TimeUnit.MILLISECONDS)
                .subscribe(tick -> {
                    if (cancelTimeout(true)) {
                        if (callback != null) {
                            callback.loadSuccess();
                        }
                    }
                });

        // appContext equals context here because it was set just above.
        QbSdk.reset(appContext);
        initSettings(context);


        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int code) {
                // Any finish code other than 100 leads to another download attempt through
                // downloadX5Core.
                if (code != 100) {
                    downloadX5Core();
                }
                AppLogger.info("X5Util", "load" + code);
            }

            @Override
            public void onDownloadProgress(int progress) {
                // The first progress event cancels a live timer with timedOut=false, so
                // downloading stops the timeout. After the timer has fired, progress is no longer
                // forwarded.
                if (!cancelTimeout(false) && timedOut) {
                    return;
                }
                if (callback != null) {
                    callback.onDownloadProgress(progress);
                }
                AppLogger.info("X5Util", "progress" + progress);
                TrackLogger.INSTANCE.trackInfoLog("onDownloadProgress", "" + progress);
            }

            @Override
            public void onInstallFinish(int code) {
                x5Loaded = true;
                AppLogger.info("X5Util", "finish" + code);
            }
        });
        QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                // Reports success if this call cancelled the timer or the timer ended without
                // timing out; if the timer fired first it has already reported.
                if ((cancelTimeout(false) || !timedOut) && callback != null) {
                    callback.loadSuccess();
                }
                AppLogger.debug("X5Util", "加载内核完成");
                RootApplication.getDbHelper().setCoreInitialized(true);
            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                x5Loaded = isX5Core;
                AppLogger.debug("X5Util", "加载内核是否成功:" + isX5Core);

                // When the core is not in use, a download is needed and none is running, a
                // download is started.
                if (!x5Loaded && TbsDownloader.needDownload(context, false)
                        && !TbsDownloader.isDownloading()) {
                    downloadX5Core();
                }
                RootApplication.getDbHelper().setViewInitialized(isX5Core);
            }
        });
    }

    /**
     * 取消超时计时，返回计时是否由本次调用取消
     */
    public synchronized static boolean cancelTimeout(boolean timeout) {
        if (timeoutTask != null && !timeoutTask.isDisposed()) {
            timeoutTask.dispose();
            timeoutTask = null;
            timedOut = timeout;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 使用wifi下载内核的话才去下载
     */
    private static boolean isWifiConnected(Context context) {
        // Checks only the active network; no active network counts as not wifi.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
