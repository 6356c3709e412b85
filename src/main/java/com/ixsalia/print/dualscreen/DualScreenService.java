/*
 * Android service, both bound and started, that puts a DualScreenPresentation on the display of
 * the selected live-video media route. Each start command calls showPresentation, which does
 * nothing when a presentation is already showing or no valid display is found. Destroying the
 * service dismisses the presentation. Clients bind in-process through LocalBinder to reach the
 * service and its presentation. isDualScreenAvailable lets callers check for a display first.
 */
package com.ixsalia.print.dualscreen;

import android.annotation.TargetApi;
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

import com.ixsalia.util.ServiceUtil;
import com.ixsalia.util.ToastUtil;

import hugo.weaving.DebugLog;

public class DualScreenService extends Service {
    /**
     * Null until showPresentation finds a valid display. The reference is kept after onDestroy
     * dismisses the presentation.
     */
    DualScreenPresentation presentation = null;

    private final IBinder binder = new LocalBinder();

    public DualScreenPresentation getPresentation() {
        return presentation;
    }

    public void showPresentation() {
        if (presentation != null && presentation.isShowing()) {
            // 已经在显示时不再重复显示
            return;
        }

        Display display = findPresentationDisplay(this);
        if (display == null || !display.isValid()) {
            return;
        }

        presentation = new DualScreenPresentation(this, display);
        // A Service has no activity window, so the presentation window gets an overlay type:
        // TYPE_APPLICATION_OVERLAY from Android O, TYPE_SYSTEM_ALERT before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            presentation.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            presentation.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        presentation.show();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ToastUtil.createNotificationChannel(this, "DualScreenService");
        }
    }

    @Override
    @DebugLog
    public void onDestroy() {
        Presentation p = this.presentation;
        if (p != null) {
            p.dismiss();
        }
        super.onDestroy();
    }

    @Override
    @DebugLog
    public int onStartCommand(Intent intent, int flags, int startId) {
        showPresentation();
        // The restart behaviour is whatever Service.onStartCommand returns by default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Display findPresentationDisplay(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Uses the route currently selected for live video. No route, a route without a
            // presentation display, or an API level below 17 all yield null.
            MediaRouter router = (MediaRouter) ServiceUtil.getSystemService(context, Context.MEDIA_ROUTER_SERVICE);
            MediaRouter.RouteInfo routeInfo = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if (routeInfo != null) {
                final Display display = routeInfo.getPresentationDisplay();
                if (display != null) {
                    return display;
                }
            }
        }
        return null;
    }

    public static boolean isDualScreenAvailable(Context context) {
        return findPresentationDisplay(context) != null;
    }

    public class LocalBinder extends Binder {
        public DualScreenService getService() {
            return DualScreenService.this;
        }
    }
}
