package com.ixsalia.ui.container;

import android.app.Activity;
import android.view.Window;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixsalia.infrastructure.R;

/**
 * 页面的自定义标题栏：左侧返回文字、居中标题、右侧文字和一块自定义内容区。
 */
public class TitleBar {
    public final TextView leftTxt;
    public final TextView centerTv;
    public final TextView rightTxt;
    public final ConstraintLayout clContent;

    private TitleBar(Activity activity) {
        leftTxt = activity.findViewById(R.id.title_bar_left);
        centerTv = activity.findViewById(R.id.title_bar_center);
        rightTxt = activity.findViewById(R.id.title_bar_right);
        clContent = activity.findViewById(R.id.title_bar_content);
    }

    /**
     * 装入标题栏布局并取出各控件。页面须在 setContentView 之前 requestWindowFeature(FEATURE_CUSTOM_TITLE)。
     * 左侧文字默认关闭页面。
     */
    public static TitleBar create(final Activity activity) {
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.ui_title_bar);
        TitleBar titleBar = new TitleBar(activity);
        titleBar.leftTxt.setOnClickListener(v -> activity.onBackPressed());
        return titleBar;
    }
}
