/*
 * Inflates the template-edit layout and keeps references to its views: the label preview, a print
 * button hidden on this screen, and four setting areas. Each area is wrapped in a SectionContainer
 * that shares one style: full-width rows 56dp high on white, with separate rounded backgrounds for
 * a lone row and for top, middle and bottom rows. attachTo inflates the layout and installs its
 * root as the window content. The activity and the view model then read labelView and the section
 * fields directly.
 */
package com.ixsalia.print.selflabel;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ixsalia.print.selflabel.editor.LabelView;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.SectionContainer;
import com.ixsalia.util.DensityUtil;

public class TagTemplateEditViews {
    public LabelView labelView;
    public Button printButton;
    RelativeLayout rootLayout;
    LinearLayout nameLayout;
    LinearLayout groupOneLayout;
    LinearLayout groupTwoLayout;
    LinearLayout markLayout;
    SectionContainer nameSection;
    SectionContainer groupOneSection;
    SectionContainer groupTwoSection;
    TagTemplateEditViews(View rootView) {
        rootLayout = rootView.findViewById(R.id.root);
        LinearLayout leftLayout = rootView.findViewById(R.id.ll_preview);
        labelView = rootView.findViewById(R.id.tagLabelView);
        ScrollView rightScrollView = rootView.findViewById(R.id.sv_right);
        nameLayout = rootView.findViewById(R.id.ll_tag_template_setting_name);
        groupOneLayout = rootView.findViewById(R.id.ll_tag_template_setting_group_one);
        groupTwoLayout = rootView.findViewById(R.id.ll_tag_template_setting_group_two);
        markLayout = rootView.findViewById(R.id.ll_tag_template_setting_mark);
        printButton = rootView.findViewById(R.id.btn_print);
        printButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(rootView.getContext(), 56f));
        SectionContainer.Style.Builder builder = new SectionContainer.Style.Builder();
        builder.setOnlyBackground(R.anim.shape_rounded_rectangle_only_click);
        builder.setTopBackground(R.anim.shape_rounded_rectangle_up_click);
        builder.setBottomBackground(R.anim.shape_rounded_rectangle_down_click);
        builder.setMiddleBackground(R.anim.shape_rounded_rectangle_unupdown_click);
        builder.setBackgroundColor(Color.WHITE);
        builder.setLayoutParams(params);
        SectionContainer.Style style = builder.build();
        nameSection = new SectionContainer(nameLayout, style);
        groupOneSection = new SectionContainer(groupOneLayout, style);
        groupTwoSection = new SectionContainer(groupTwoLayout, style);
        // The mark area gets the shared styling, but no reference to its container is kept.
        new SectionContainer(markLayout, style);
    }

    static TagTemplateEditViews inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root's own layout attributes are not applied here;
        // attachTo then installs the root through setContentView.
        return new TagTemplateEditViews(inflater.inflate(R.layout.activity_tag_template_edit, null));
    }

    static TagTemplateEditViews attachTo(Window window) {
        TagTemplateEditViews content = inflate(LayoutInflater.from(window.getContext()));
        window.setContentView(content.rootLayout);
        return content;
    }
}
