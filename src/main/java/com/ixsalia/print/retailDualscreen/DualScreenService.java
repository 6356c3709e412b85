/*
 * Shows a Presentation on the display of the selected live-video media route. On that screen it
 * sets up the amount view and starts the image slideshow from the app's dualscreen folder.
 * Starting the service and binding to it both call showPresentation, which does nothing while a
 * presentation is already showing. onDestroy dismisses the presentation, and the binder hands out
 * the service itself so local clients can reach it.
 */
package com.ixsalia.print.retailDualscreen;

import android.app.Presentation;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRouter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * 在副屏（选中的视频输出路由的显示器）上显示收银的顾客屏：启动服务即显示，服务销毁时关闭。
 * 顾客屏轮播应用目录 dualscreen 下的图片（见 QrCodeInfo）。
 */
public class DualScreenService extends Service {
    static final String IMAGE_DIR = "dualscreen";

    private final IBinder binder = new LocalBinder();
    /**
     * Null before the first successful show and after onDestroy. It can also point to a
     * presentation that is no longer showing, and then showPresentation builds a new one.
     */
    private DualScreenPresentation presentation;

    @Nullable
    public DualScreenPresentation getPresentation() {
        return presentation;
    }

    private void showPresentation() {
        if (presentation != null && presentation.isShowing()) {
            return;
        }
        Display display = findPresentationDisplay(this);
        // With no valid route display nothing is shown, and the next start or bind tries again.
        if (display == null || !display.isValid()) {
            return;
        }
        presentation = new DualScreenPresentation(this, display);
        // 服务没有 Activity 窗口，顾客屏用悬浮窗类型；Android 11 起 Presentation 自带该显示器的窗口上下文，沿用它的类型
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            presentation.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // The amount view is set up before show() and the slideshow starts after it. The slideshow
        // reads files/dualscreen, whose upload subfolder holds the images added in the settings
        // screen.
        presentation.getAmountController().initView();
        presentation.show();
        presentation.getQrController().startDisplay(new File(getFilesDir(), IMAGE_DIR).getPath());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        showPresentation();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showPresentation();
        // Not sticky: if the process is killed, the system does not recreate the service by
        // itself, so the screen returns only on the next start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Presentation current = presentation;
        // The field is cleared before dismissing, so getPresentation returns null from this point
        // on.
        presentation = null;
        if (current != null) {
            current.dismiss();
        }
        super.onDestroy();
    }

    @Nullable
    private static Display findPresentationDisplay(Context context) {
        MediaRouter router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (router == null) {
            return null;
        }
        // Yields null when there is no media router or no selected live-video route, or when the
        // route has no presentation display.
        MediaRouter.RouteInfo route = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        return route == null ? null : route.getPresentationDisplay();
    }

    /**
     * Binder for clients in the same process: they cast it and call getService to reach
     * getPresentation.
     */
    public class LocalBinder extends Binder {
        public DualScreenService getService() {
            return DualScreenService.this;
        }
    }
}
