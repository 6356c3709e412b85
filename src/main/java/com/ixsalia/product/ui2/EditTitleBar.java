/*
 * Holds the views of the product-edit custom title bar so callers can set the title, tabs and
 * right-hand buttons through public fields. create installs the title layout into the window
 * before the constructor looks the views up. Callers should therefore go through create, because
 * the lookups depend on that layout already being in place.
 */
package com.ixsalia.product.ui2;

import android.app.Activity;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.db.R;
import com.ixsalia.track.util.TrackViewHelper;

public class EditTitleBar {
    public LinearLayout tabLayout;
    public TextView baseInfoTab;
    public TextView expandInfoTab;
    public TextView titleText;
    public Button rightButtonOne;
    public Button rightButtonTwo;
    private CheckBox tagPrintBox;

    EditTitleBar(Activity activity) {
        LinearLayout backButton = (LinearLayout) activity.findViewById(R.id.ui_titlebar_back_btn);
        activity.findViewById(R.id.pos_title_icon);
        titleText = (TextView) activity.findViewById(R.id.ui_titlebar_txt);
        tabLayout = (LinearLayout) activity.findViewById(com.ixsalia.rhodolite.R.id.ll_tab);
        baseInfoTab = (TextView) activity.findViewById(com.ixsalia.rhodolite.R.id.tv_tab_base_info);
        expandInfoTab = (TextView) activity.findViewById(com.ixsalia.rhodolite.R.id.tv_tab_expand_info);
        rightButtonOne = (Button) activity.findViewById(com.ixsalia.rhodolite.R.id.tv_right_one);
        rightButtonTwo = (Button) activity.findViewById(com.ixsalia.rhodolite.R.id.tv_right_two);
        // Tapping anywhere on the tag-print row toggles the check box. The box is looked up after
        // this listener is set, which works because the field is read only when a click happens.
        activity.findViewById(com.ixsalia.rhodolite.R.id.ll_tag_print).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            tagPrintBox.setChecked(!tagPrintBox.isChecked());
        });

        tagPrintBox = (CheckBox) activity.findViewById(com.ixsalia.rhodolite.R.id.cb_tag_print);
    }

    public static EditTitleBar create(Activity activity) {
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, com.ixsalia.rhodolite.R.layout.titlebar_clothes_product_edit);
        return new EditTitleBar(activity);
    }
}
