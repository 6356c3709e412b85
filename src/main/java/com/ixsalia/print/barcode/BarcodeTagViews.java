/*
 * Looks up the barcode tag screen's views from activity_barcode_tag_new and wraps its four setting
 * LinearLayouts in SectionContainers that share one Style. BarcodeTagPresenter adds rows through
 * these containers rather than through the raw layouts, and reads labelImage, noBarcodeText and
 * printButton directly. inflate builds the views with no parent; attachTo also makes rootLayout
 * the window's content.
 */
package com.ixsalia.print.barcode;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.SectionContainer;
import com.ixsalia.util.DisplayUtil;

public class BarcodeTagViews {
    /**
     * Raw layouts; each one is wrapped by the matching SectionContainer field below.
     */
    LinearLayout templateContainer;
    LinearLayout groupOneContainer;
    LinearLayout groupTwoContainer;
    LinearLayout markContainer;
    RelativeLayout rootLayout;
    public ImageView labelImage;
    public TextView noBarcodeText;
    public Button printButton;
    SectionContainer templateTouch;
    SectionContainer groupOneTouch;
    SectionContainer groupTwoTouch;
    SectionContainer markTouch;

    BarcodeTagViews(final View contentView) {
        rootLayout = (RelativeLayout) contentView.findViewById(R.id.root);
        LinearLayout llPreview = (LinearLayout) contentView.findViewById(R.id.ll_preview);
        ScrollView rightScroll = (ScrollView) contentView.findViewById(R.id.sv_right);
        labelImage = (ImageView) contentView.findViewById(R.id.tagLabelImageView);
        noBarcodeText = (TextView) contentView.findViewById(R.id.tv_no_barcode);

        templateContainer = (LinearLayout) contentView.findViewById(R.id.ll_select_template);
        groupOneContainer = (LinearLayout) contentView.findViewById(R.id.ll_tag_template_setting_group_one);
        groupTwoContainer = (LinearLayout) contentView.findViewById(R.id.ll_tag_template_setting_group_two);
        markContainer = (LinearLayout) contentView.findViewById(R.id.ll_tag_template_setting_mark);

        printButton = (Button) contentView.findViewById(R.id.btn_print);

        // Every section row is full width and 56dp high, the same height as the option rows the
        // presenter builds.
        LinearLayout.LayoutParams para_FW_MP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(contentView.getContext(), 56f));

        // One style serves all four containers, with separate backgrounds for a lone row and for
        // top, bottom and middle rows, over white.
        SectionContainer.Style.Builder configBuilder = new SectionContainer.Style.Builder();
        configBuilder.setOnlyBackground(R.anim.shape_rounded_rectangle_only_click);
        configBuilder.setTopBackground(R.anim.shape_rounded_rectangle_up_click);
        configBuilder.setBottomBackground(R.anim.shape_rounded_rectangle_down_click);
        configBuilder.setMiddleBackground(R.anim.shape_rounded_rectangle_unupdown_click);
        configBuilder.setBackgroundColor(Color.WHITE);
        configBuilder.setLayoutParams(para_FW_MP);
        SectionContainer.Style config = configBuilder.build();

        templateTouch = new SectionContainer(templateContainer, config);
        groupOneTouch = new SectionContainer(groupOneContainer, config);
        groupTwoTouch = new SectionContainer(groupTwoContainer, config);
        markTouch = new SectionContainer(markContainer, config);
    }

    static BarcodeTagViews inflate(LayoutInflater inflater) {
        // Inflated with no parent; the caller decides where rootLayout goes.
        return new BarcodeTagViews(inflater.inflate(R.layout.activity_barcode_tag_new, null));
    }

    static BarcodeTagViews attachTo(Window window) {
        BarcodeTagViews views =inflate(LayoutInflater.from(window.getContext()));
        window.setContentView(views.rootLayout);
        return views;
    }
}
