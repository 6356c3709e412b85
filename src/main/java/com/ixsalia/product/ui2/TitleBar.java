/*
 * Works like EditTitleBar without the tag-print row, over a different custom title layout. create
 * installs that layout as the window's custom title first. The constructor then looks up the title
 * text, the tab layout, both tabs and both right-hand buttons, which callers use through the
 * public fields.
 */
package com.ixsalia.product.ui2;

import android.app.Activity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.db.R;

public class TitleBar {
    public LinearLayout tabLayout;
    public TextView baseInfoTab;
    public TextView expandInfoTab;
    public TextView titleText;
    public Button rightButtonOne;
    public Button rightButtonTwo;

    TitleBar(Activity activity) {
        LinearLayout backButton = (LinearLayout) activity.findViewById(R.id.ui_titlebar_back_btn);
        activity.findViewById(R.id.pos_title_icon);
        titleText = (TextView) activity.findViewById(R.id.ui_titlebar_txt);
        tabLayout = (LinearLayout) activity.findViewById(com.ixsalia.rhodolite.R.id.ll_tab);
        baseInfoTab = (TextView) activity.findViewById(com.ixsalia.rhodolite.R.id.tv_tab_base_info);
        expandInfoTab = (TextView) activity.findViewById(com.ixsalia.rhodolite.R.id.tv_tab_expand_info);
        rightButtonOne = (Button) activity.findViewById(com.ixsalia.rhodolite.R.id.tv_right_one);
        rightButtonTwo = (Button) activity.findViewById(com.ixsalia.rhodolite.R.id.tv_right_two);
    }

    public static TitleBar create(Activity activity) {
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, com.ixsalia.rhodolite.R.layout.titlebar_product_edit);
        return new TitleBar(activity);
    }
}
