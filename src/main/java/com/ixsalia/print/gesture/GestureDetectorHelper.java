package com.ixsalia.print.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * GestureDetector that also reports the end of a scroll (the finger lifted after dragging).
 */
public class GestureDetectorHelper {
    private final GestureDetector detector;
    private final GestureCallback callback;

    public GestureDetectorHelper(Context context, GestureCallback callback) {
        this.callback = callback;
        this.detector = new GestureDetector(context, callback);
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && callback.scrolling) {
            callback.scrolling = false;
            callback.onScrollEnd(event);
            handled = true;
        }
        return handled;
    }

    /**
     * Overriders call super so the scroll state stays tracked.
     */
    public static class GestureCallback extends GestureDetector.SimpleOnGestureListener {
        private boolean scrolling;

        /**
         * The finger was lifted (or the gesture cancelled) after at least one onScroll.
         */
        public void onScrollEnd(MotionEvent e) {
        }

        /**
         * Accepts the down event, otherwise the view would not get the moves that follow it.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            scrolling = false;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scrolling = true;
            return false;
        }
    }
}
