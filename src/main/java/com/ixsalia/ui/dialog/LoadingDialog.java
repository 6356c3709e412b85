/*
 * Keeps at most one WaitingDialog per Activity in a static weak-keyed map. The first show for an
 * Activity builds a non-cancelable dialog and caches it. That first show also registers, once per
 * process, a lifecycle callback that drops the entry when its Activity is destroyed. dismiss
 * removes the entry and closes the dialog if the Activity still exists, so the next show builds a
 * new dialog.
 */
package com.ixsalia.ui.dialog;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 每个页面一个的等待框：show(activity) 显示，dismiss(activity)（同 hide）关闭。页面正在关闭时不显示。
 */
public final class LoadingDialog {
    /**
     * Weak keys let a destroyed Activity be garbage-collected even if dismiss was never called for
     * it; CLEANUP also removes such entries explicitly.
     */
    private static final Map<Activity, WaitingDialog> DIALOGS = new WeakHashMap<>();
    /**
     * Set by the first show and never reset, so CLEANUP is registered on the Application only
     * once.
     */
    private static boolean sCleanupRegistered;
    private static final Application.ActivityLifecycleCallbacks CLEANUP = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity a, Bundle b) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            // Drops the cached dialog together with its Activity.
            DIALOGS.remove(a);
        }
    };

    private LoadingDialog() {
    }

    public static void show(Activity activity) {
        // A finishing or destroyed Activity gets no dialog, because its window is going away.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        WaitingDialog dialog = DIALOGS.get(activity);
        if (dialog == null) {
            dialog = new WaitingDialog(activity);
            // The back key cannot close it; only dismiss or hide can.
            dialog.setCancelable(false);
            DIALOGS.put(activity, dialog);
            if (!sCleanupRegistered) {
                activity.getApplication().registerActivityLifecycleCallbacks(CLEANUP);
                sCleanupRegistered = true;
            }
        }
        // Repeated show calls while the dialog is visible do nothing.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void dismiss(Activity activity) {
        if (activity == null) {
            return;
        }
        // remove rather than get, so a later show starts with a freshly built dialog.
        WaitingDialog dialog = DIALOGS.remove(activity);
        // Skips dismissing when the Activity is already destroyed, since its window no longer
        // exists.
        if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) {
            dialog.dismiss();
        }
    }

    /** 同 dismiss */
    public static void hide(Activity activity) {
        dismiss(activity);
    }
}
