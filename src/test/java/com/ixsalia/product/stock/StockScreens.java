package com.ixsalia.product.stock;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.main.PosActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

/** Test helper: the stock screens as the POS screen's settings open them, and what they show. */
final class StockScreens {
    private StockScreens() {
    }

    /** POS screen → 设置 → the entry named {@code entry} in the other settings. */
    static <T extends Activity> T open(Session session, String entry) throws Exception {
        return open(session.openPos(), entry);
    }

    static <T extends Activity> T open(PosActivity pos, String entry) throws Exception {
        pos.findViewById(R.id.llSetting).performClick();
        MainSetting settings = Screens.follow(pos);
        ViewGroup entries = settings.findViewById(R.id.ll_main_setting_entries);
        withText(entries, entry).performClick();
        return Screens.follow(settings);
    }

    /** A finger tap on a row of the list (the list takes taps through its touch listener). */
    static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first view under root (a TextView, or a row holding one) whose text is {@code text}. */
    static View withText(View root, String text) {
        View found = find(root, text);
        if (found == null) {
            throw new AssertionError("no " + text);
        }
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
