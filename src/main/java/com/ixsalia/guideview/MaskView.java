/*
 * Full-window view group that draws the dimmed mask with a hole, lays out caption views around the
 * hole and closes the guide on taps. Guide adds the components first, then calls setTargetRect,
 * which pads the rect and requests layout and redraw only when it changed. Components and child
 * views are added in the same order, so child i is positioned by component i in onLayout.
 */
package com.ixsalia.guideview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导层的遮罩：画半透明黑色，目标区域（圆角矩形）留空，说明组件按各自的位置摆在目标区域旁边。
 */
@SuppressLint("ViewConstructor")
class MaskView extends ViewGroup {
    private final GuideBuilder config;
    private final Runnable onTap;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF targetRect = new RectF();
    private final Path maskPath = new Path();
    private final List<Component> components = new ArrayList<>();
    private final float density;

    MaskView(Context context, GuideBuilder config, Runnable onTap) {
        super(context);
        this.config = config;
        this.onTap = onTap;
        this.density = context.getResources().getDisplayMetrics().density;
        // Alpha goes into bits 24-31 with RGB left at zero, so the mask is black; the default
        // alpha 150 gives colour 0x96000000.
        maskPaint.setColor(config.alpha << 24);
        // ViewGroup skips onDraw by default; this turns it on so the mask gets painted.
        setWillNotDraw(false);
        setClickable(true);
    }

    void addComponent(Component component, View view) {
        components.add(component);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void setTargetRect(int left, int top, int width, int height) {
        // Example: padding 8 dp at density 2 is 16 px, so a 100x40 target at (50, 60) becomes the
        // rect 34, 44 to 166, 116.
        float padding = config.highlightPadding * density;
        RectF rect = new RectF(left - padding, top - padding, left + width + padding, top + height + padding);
        if (!rect.equals(targetRect)) {
            targetRect.set(rect);
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // AT_MOST lets each caption wrap its content while staying no larger than the mask.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Component component = components.get(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            float x;
            float y;
            // Left and top anchors put the caption's far edge against the hole, right and bottom
            // start at the hole's edge, and an unknown anchor acts as bottom.
            switch (component.getAnchor()) {
                case Component.ANCHOR_LEFT:
                    x = targetRect.left - w;
                    y = fit(component.getFitPosition(), targetRect.top, targetRect.bottom, h);
                    break;
                case Component.ANCHOR_TOP:
                    x = fit(component.getFitPosition(), targetRect.left, targetRect.right, w);
                    y = targetRect.top - h;
                    break;
                case Component.ANCHOR_RIGHT:
                    x = targetRect.right;
                    y = fit(component.getFitPosition(), targetRect.top, targetRect.bottom, h);
                    break;
                case Component.ANCHOR_BOTTOM:
                default:
                    x = fit(component.getFitPosition(), targetRect.left, targetRect.right, w);
                    y = targetRect.bottom;
                    break;
            }
            int left = Math.round(x + component.getXOffset() * density);
            int top = Math.round(y + component.getYOffset() * density);
            // Keeps the caption inside the mask; a caption wider than the mask ends up at 0
            // because the max is applied last.
            left = Math.max(0, Math.min(left, getWidth() - w));
            top = Math.max(0, Math.min(top, getHeight() - h));
            child.layout(left, top, left + w, top + h);
        }
    }

    /**
     * Position along the anchored side: the start edge, the end edge minus the size, or centred;
     * e.g. start 0, end 100, size 40 gives 60 for FIT_END and 30 for centre, and unknown values
     * centre.
     */
    private static float fit(int fitPosition, float start, float end, int size) {
        switch (fitPosition) {
            case Component.FIT_START:
                return start;
            case Component.FIT_END:
                return end - size;
            case Component.FIT_CENTER:
            default:
                return (start + end - size) / 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        maskPath.reset();
        // With EVEN_ODD the area covered by both the full rect and the target rect counts as
        // outside, which leaves the hole unpainted.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // No hole when overlayTarget is set, or while the rect is still empty before the first
        // setTargetRect.
        if (!config.overlayTarget && !targetRect.isEmpty()) {
            float corner = config.highlightCorner * density;
            maskPath.addRoundRect(targetRect, corner, corner, Path.Direction.CW);
        }
        canvas.drawPath(maskPath, maskPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean passThrough = targetRect.contains(event.getX(), event.getY()) || config.outsideTouchable;
            if (passThrough) {
                // 目标区域内、或允许触摸外部时，关闭引导层，这次触摸交给下面的页面
                post(onTap);
                return false;
            }
            // Returning true claims the gesture, so the later events of it, including ACTION_UP,
            // arrive here.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 点遮罩关闭引导层
            post(onTap);
        }
        return true;
    }
}
