/*
 * Collects guide settings with chained setters and hands itself to Guide on createGuide, and Guide
 * and MaskView read its package-private fields directly instead of copies. After createGuide each
 * setter throws IllegalStateException, so setters cannot change the config under a built Guide.
 * createGuide itself is not guarded and can be called again, giving more Guide objects that share
 * this builder.
 */
package com.ixsalia.guideview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导层的配置：要高亮的控件、遮罩透明度、高亮区域的圆角和留白、说明组件等，createGuide() 生成引导层。
 */
public class GuideBuilder {

    /** 显示时回调 onShown（实现里也写作 onShow，两者相同），关闭时回调 onDismiss */
    public interface OnVisibilityChangedListener {
        /**
         * Guide calls only onShown; this default forwards to onShow, so an implementation may
         * override either one, and overriding onShown means onShow is not called.
         */
        default void onShown() {
            onShow();
        }

        default void onShow() {
        }

        void onDismiss();
    }

    View targetView;
    /** 遮罩的不透明度 0-255 */
    int alpha = 150;
    /** 高亮区域的圆角，单位 dp */
    int highlightCorner;
    /** 高亮区域比控件大出的留白，单位 dp */
    int highlightPadding;
    /** 为 true 时高亮区域也盖上遮罩 */
    boolean overlayTarget;
    /** 为 true 时点高亮区域以外的地方，触摸交给下面的页面 */
    boolean outsideTouchable;
    OnVisibilityChangedListener visibilityChangedListener;
    final List<Component> components = new ArrayList<>();
    private boolean built;

    public GuideBuilder setTargetView(View targetView) {
        checkNotBuilt();
        this.targetView = targetView;
        return this;
    }

    public GuideBuilder setAlpha(int alpha) {
        checkNotBuilt();
        // Clamped because MaskView shifts this value into the colour's top byte; 300 becomes 255
        // and -5 becomes 0.
        this.alpha = Math.max(0, Math.min(255, alpha));
        return this;
    }

    public GuideBuilder setHighlightCorner(int cornerDp) {
        checkNotBuilt();
        // Negative values become 0; MaskView scales the dp value by screen density.
        this.highlightCorner = Math.max(0, cornerDp);
        return this;
    }

    public GuideBuilder setHighlightPadding(int paddingDp) {
        checkNotBuilt();
        this.highlightPadding = Math.max(0, paddingDp);
        return this;
    }

    /** 同 setHighlightCorner */
    public GuideBuilder setCorner(int cornerDp) {
        return setHighlightCorner(cornerDp);
    }

    /** 同 setHighlightPadding */
    public GuideBuilder setPadding(int paddingDp) {
        return setHighlightPadding(paddingDp);
    }

    public GuideBuilder setOverlayTarget(boolean overlayTarget) {
        checkNotBuilt();
        this.overlayTarget = overlayTarget;
        return this;
    }

    public GuideBuilder setOutsideTouchable(boolean outsideTouchable) {
        checkNotBuilt();
        this.outsideTouchable = outsideTouchable;
        return this;
    }

    public GuideBuilder setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        checkNotBuilt();
        this.visibilityChangedListener = listener;
        return this;
    }

    public GuideBuilder addComponent(Component component) {
        checkNotBuilt();
        components.add(component);
        return this;
    }

    /** 生成引导层；之后这个 builder 不能再修改 */
    public Guide createGuide() {
        // Checked here because Guide reads the target's location and size without a null check.
        if (targetView == null) {
            throw new IllegalStateException("target view is not set");
        }
        built = true;
        return new Guide(this);
    }

    private void checkNotBuilt() {
        if (built) {
            throw new IllegalStateException("guide already created");
        }
    }
}
