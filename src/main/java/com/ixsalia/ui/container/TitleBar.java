package com.ixsalia.ui.container;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixsalia.infrastructure.R;

/**
 * 页面的自定义标题栏。页面须在 setContentView 之前 requestWindowFeature(FEATURE_CUSTOM_TITLE)。
 * <p>
 * create()：左侧返回文字、居中标题、右侧文字和一块自定义内容区（leftTxt、centerTv、rightTxt、clContent）。
 * bind() / from()：返回、标题、右侧说明文字、右侧两个操作按钮，以及保存时代替操作按钮显示的转圈。
 * 各页面对同一个控件的叫法不同，几个字段指向同一个控件：
 * backButton = leftButton，titleView = titleText，rightButton = saveButton = helpButton，
 * rightSecondButton = secondaryButton，actionView = contentView（操作按钮区），
 * progressView = saveProgressView = loadingView；extraText = extraView 是 create() 的自定义内容区里的说明文字。
 * 布局中没有的控件为 null。
 */
public class TitleBar {
    public final TextView leftTxt;
    public final TextView centerTv;
    public final TextView rightTxt;
    public final ConstraintLayout clContent;

    public final TextView backButton;
    public final TextView leftButton;
    public final TextView titleView;
    public final TextView titleText;
    public final TextView rightText;
    public final TextView rightButton;
    public final TextView saveButton;
    public final TextView helpButton;
    public final TextView extraText;
    public final View extraView;
    public final TextView rightSecondButton;
    public final TextView secondaryButton;
    public final View actionView;
    public final View contentView;
    public final View progressView;
    public final View saveProgressView;
    public final View loadingView;

    private TitleBar(Activity activity) {
        leftTxt = activity.findViewById(R.id.title_bar_left);
        centerTv = activity.findViewById(R.id.title_bar_center);
        rightTxt = activity.findViewById(R.id.title_bar_right);
        clContent = activity.findViewById(R.id.title_bar_content);

        TextView back = activity.findViewById(R.id.ui_tb_back);
        backButton = back != null ? back : leftTxt;
        leftButton = backButton;
        TextView title = activity.findViewById(R.id.ui_tb_title);
        titleView = title != null ? title : centerTv;
        titleText = titleView;
        TextView info = activity.findViewById(R.id.ui_tb_right_text);
        rightText = info != null ? info : rightTxt;
        TextView right = activity.findViewById(R.id.ui_tb_right);
        rightButton = right != null ? right : rightTxt;
        saveButton = rightButton;
        helpButton = rightButton;
        extraText = activity.findViewById(R.id.title_bar_extra);
        extraView = extraText;
        rightSecondButton = activity.findViewById(R.id.ui_tb_right_second);
        secondaryButton = rightSecondButton;
        actionView = activity.findViewById(R.id.ui_tb_actions);
        contentView = actionView;
        progressView = activity.findViewById(R.id.ui_tb_progress);
        saveProgressView = progressView;
        loadingView = progressView;
    }

    /**
     * 装入标题栏布局并取出各控件。左侧文字默认关闭页面。
     */
    public static TitleBar create(final Activity activity) {
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.ui_title_bar);
        TitleBar titleBar = new TitleBar(activity);
        titleBar.leftTxt.setOnClickListener(v -> activity.onBackPressed());
        return titleBar;
    }

    /**
     * 装入带操作按钮的标题栏布局（在 setContentView 之后调用）。返回键默认关闭页面。
     */
    public static TitleBar bind(final Activity activity) {
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.ui_title_bar_actions);
        TitleBar titleBar = new TitleBar(activity);
        titleBar.backButton.setOnClickListener(v -> activity.onBackPressed());
        return titleBar;
    }

    /** 同 bind */
    public static TitleBar from(Activity activity) {
        return bind(activity);
    }
}
