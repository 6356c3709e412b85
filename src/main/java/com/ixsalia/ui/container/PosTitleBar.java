/*
 * Puts the ui_pos_title_bar layout into the window's custom title area and exposes its back
 * button, title, and centre and right containers as fields. The views are looked up once, when
 * attachTo runs.
 */
package com.ixsalia.ui.container;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;

/**
 * 收银风格的标题栏：左边返回和标题（header），中间和右边各一块由页面自己放内容的区域。
 * 页面须在 setContentView 之前 requestWindowFeature(FEATURE_CUSTOM_TITLE)，之后调用 attachTo。
 */
public class PosTitleBar {
    public final Header header;
    public final ViewGroup centerContainer;
    public final ViewGroup rightContainer;

    private PosTitleBar(View root) {
        header = new Header(root);
        centerContainer = root.findViewById(R.id.pos_title_bar_center);
        rightContainer = root.findViewById(R.id.pos_title_bar_right);
    }

    public static PosTitleBar attachTo(Window window) {
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.ui_pos_title_bar);
        // The title views sit in the window decor rather than in the content view, so lookup
        // starts from the decor view; an id that is not found leaves its field null.
        return new PosTitleBar(window.getDecorView());
    }

    /**
     * 返回键和标题。
     */
    public static class Header {
        public final TextView backButton;
        public final TextView titleText;

        Header(View root) {
            backButton = root.findViewById(R.id.pos_title_bar_back);
            titleText = root.findViewById(R.id.pos_title_bar_title);
        }
    }
}
