/*
 * Shows and removes the mask over an activity's window. show adds a MaskView covering the whole
 * decor view, inflates each configured component into it, then measures the target's position
 * relative to the decor view; dismiss undoes this and calls the visibility listener. The maskView
 * field doubles as the shown flag, so repeated show or dismiss calls do nothing. setCheckLocation
 * takes effect only if called before show, since the layout listener is registered inside show.
 */
package com.ixsalia.guideview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 引导层：盖在整个页面上的半透明遮罩，目标控件处留出高亮区域，旁边显示说明组件。
 * 点一下遮罩关闭引导层。
 */
public class Guide {
    private final GuideBuilder config;
    private MaskView maskView;
    private ViewGroup parent;
    private boolean checkLocation;
    private final ViewTreeObserver.OnGlobalLayoutListener locationChecker = this::updateTargetLocation;

    Guide(GuideBuilder config) {
        this.config = config;
    }

    /** 为 true 时页面布局变化后重新取目标控件的位置（控件会移动时使用） */
    public void setCheckLocation(boolean checkLocation) {
        this.checkLocation = checkLocation;
    }

    public void show(Activity activity) {
        if (maskView != null || activity == null || activity.isFinishing()) {
            return;
        }
        parent = (ViewGroup) activity.getWindow().getDecorView();
        maskView = new MaskView(activity, config, this::dismiss);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Component component : config.components) {
            maskView.addComponent(component, component.getView(inflater));
        }
        parent.addView(maskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Run once right after adding the mask, so the highlight has a position even when no
        // layout listener is registered.
        updateTargetLocation();
        if (checkLocation) {
            parent.getViewTreeObserver().addOnGlobalLayoutListener(locationChecker);
        }
        if (config.visibilityChangedListener != null) {
            config.visibilityChangedListener.onShown();
        }
    }

    public void dismiss() {
        if (maskView == null) {
            return;
        }
        parent.getViewTreeObserver().removeOnGlobalLayoutListener(locationChecker);
        parent.removeView(maskView);
        maskView = null;
        if (config.visibilityChangedListener != null) {
            config.visibilityChangedListener.onDismiss();
        }
    }

    public boolean isShowing() {
        return maskView != null;
    }

    private void updateTargetLocation() {
        if (maskView == null) {
            return;
        }
        int[] target = new int[2];
        int[] mask = new int[2];
        config.targetView.getLocationInWindow(target);
        parent.getLocationInWindow(mask);
        // Subtracting the decor view's window position turns the target's window position into
        // mask coordinates; e.g. target at window x 120 with the decor view at 0 gives left 120.
        maskView.setTargetRect(target[0] - mask[0], target[1] - mask[1],
                config.targetView.getWidth(), config.targetView.getHeight());
    }
}
