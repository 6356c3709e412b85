/*
 * Base activity that concrete screens extend to get shared lifecycle bookkeeping, language and
 * orientation handling, and helpers for a custom title bar. onCreate requests the stored screen
 * orientation before calling super.onCreate, reads the currency symbol and adds the activity to
 * RootApplication.activities, and onDestroy removes it. The title helpers look up title views by
 * id in the window, and the right-side buttons can swap to a progress spinner on click until the
 * matching reset method restores them. A root shell and its handler thread live in static fields
 * shared by all activities; initializeInteractiveShell opens them and closeInteractiveShell closes
 * them.
 */
package com.ixsalia.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.infrastructure.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.LanguageHelper;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.ToastUtil;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import eu.chainfire.libsuperuser.Shell;

import java.util.Locale;

public abstract class ActivityRoot extends RxAppCompatActivity {
    ActivityValues inheritableValues;
    ActivityValues localValues;
    protected String moneySymbol;
    /**
     * Static, so one shell is shared by every activity; a second initializeInteractiveShell
     * overwrites this reference and the handler fields.
     */
    public static Shell.Interactive shellInteractive;
    /**
     * Runs on handlerThread's looper; the shell builder is given this handler to deliver its
     * callbacks.
     */
    public static Handler handler;
    private static HandlerThread handlerThread;
    /**
     * getCurLanguage reads this array and R.array.language_strings at the same index, so the two
     * must keep the same order: en, es, fr, de, th, ar, zh, id here.
     */
    protected int[] languageImageArr = new int[]{
            R.drawable.language_en,
            R.drawable.language_es,
            R.drawable.language_fr,
            R.drawable.language_de,
            R.drawable.language_th,
            R.drawable.language_ar,
            R.drawable.language_zh,
            R.drawable.language_id,
    };

    /**
     * Shared by setTitleTextView and setTitleTextViewHideRightView. Returns null when the window
     * has no title_text, and in that case the right text is left alone even if isShowText is
     * false. With isShowText true it never makes the right view visible; it only skips hiding it.
     */
    private TextView setTitleTextViewRightView(CharSequence text, boolean isShowText) {
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(text);
            if (!isShowText) {
                // Hiding requires title_right_text to exist wherever title_text exists, since this
                // lookup is used without a null check.
                findViewById(R.id.title_right_text).setVisibility(View.GONE);
            }
        }
        return textView;
    }

    public void Callback() {
    }

    /**
     * Takes a View so it can serve as a layout click handler; it goes through onBackPressed, so
     * beforeCloseActivity can still keep the screen open.
     */
    public void closeActivity(View v) {
        onBackPressed();
    }

    /**
     * 关闭ListView中的adapter中的cursor
     */
    protected void closeAdapterCursor(ListView listView) {

        // A null list, a null adapter or a non-cursor adapter is a no-op; changeCursor(null)
        // detaches the adapter's cursor and closes it.
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter != null) {
                if (adapter instanceof CursorAdapter) {
                    ((CursorAdapter) adapter).changeCursor(null);
                }
            }
        }
    }

    /**
     * Precondition: initializeInteractiveShell has run, since both static fields stay null until
     * then. On API 18+ quitSafely lets messages already due run before the looper stops; older
     * releases use quit, which drops pending ones.
     */
    protected void closeInteractiveShell() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quitSafely();
        } else {
            handlerThread.quit();
        }
        shellInteractive.close();
    }

    @Override
    public void finish() {
        // Every finish is logged through ToastUtil before the framework finishes the activity.
        ToastUtil.logFinish(this);
        super.finish();
    }

    public View getContentView() {
        // Returns the root of the layout given to setContentView, the first child of the content
        // frame; it is null before any content is set.
        return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Maps the stored language code to a display name and flag through one shared index, e.g. "zh"
     * gives index 6 of both arrays and "in" gives index 7, the language_id flag. Any code not
     * listed keeps index 0, the same result as "en"; a null code throws from the switch.
     */
    protected Pair<String, Integer> getCurLanguage() {
        String[] languages = getResources().getStringArray(R.array.language_strings);
        String language = getIxsaliaPreferenceManager().getLanguage();
        String curLanguage = languages[0];
        int curLanguageFlag = languageImageArr[0];
        switch (language) {
            case "en":
                curLanguage = languages[0];
                curLanguageFlag = languageImageArr[0];
                break;
            case "zh":
                curLanguage = languages[6];
                curLanguageFlag = languageImageArr[6];
                break;
            case "es":
                curLanguage = languages[1];
                curLanguageFlag = languageImageArr[1];
                break;
            case "de":
                curLanguage = languages[3];
                curLanguageFlag = languageImageArr[3];
                break;
            case "fr":
                curLanguage = languages[2];
                curLanguageFlag = languageImageArr[2];
                break;
            case "th":
                curLanguage = languages[4];
                curLanguageFlag = languageImageArr[4];
                break;
            case "ar":
                curLanguage = languages[5];
                curLanguageFlag = languageImageArr[5];
                break;
            case "in":
                curLanguage = languages[7];
                curLanguageFlag = languageImageArr[7];
                break;
        }

        return new Pair<>(curLanguage, curLanguageFlag);
    }

    /**
     * Counts the activity as gone when it is finishing or, from API 17 where isDestroyed exists,
     * already destroyed; on older releases only isFinishing counts.
     */
    public boolean getFinishStatus(Activity activity) {
        return ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? activity.isDestroyed() : false ) || activity.isFinishing();
    }

    /**
     * The same application-wide preference manager that selectLanguage and setRequestedOrientation
     * read and write.
     */
    public IxsaliaPreferenceManager getIxsaliaPreferenceManager() {
        return RootApplication.getDbHelper();
    }

    protected ViewGroup getTitleCenterCustomize() {
        return (ViewGroup) findViewById(R.id.title_center_customize);
    }

    /**
     * 获取ActionBar 右侧按钮
     */
    protected ViewGroup getTitleRightCustomize() {
        return (ViewGroup) findViewById(R.id.title_right_customize);
    }

    /**
     * 检测是否离开activity
     *
     * @return true: 拦截默认的back事件, false: 继续执行默认的back事件
     */
    public boolean beforeCloseActivity() {
        return false;
    }
    public ActivityRoot getActivity(){
        return this;
    }

    /**
     * Assumes the window has title_text; without it the lookup returns null and this throws.
     */
    public String getTitleTextView() {
        TextView textView = (TextView) findViewById(R.id.title_text);
        return textView.getText().toString();
    }

    /**
     * Must be paired with closeInteractiveShell. The thread is started before getLooper so the
     * handler gets a live looper, and the shell is opened with su so its commands run as root,
     * with callbacks delivered on that thread.
     */
    protected void initializeInteractiveShell() {
        handlerThread = new HandlerThread("handler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        Shell.Builder builder;
        builder = new Shell.Builder();
        builder.useSU();
        builder.setHandler(handler);
        shellInteractive = builder.open();
    }

    @Override
    public void onBackPressed() {
        try {
            // Returning true from the hook ends the press with no navigation.
            if (this.beforeCloseActivity()) {
                return;
            }

            super.onBackPressed();
        } catch (IllegalStateException e) {
            io.reactivex.schedulers.Schedulers.io().scheduleDirect(() -> {
                if ("Can not perform this action after onSaveInstanceState".equals(e.getMessage())) {
                    ToastUtil.sendReport(new String[]{"report@mail.example"}, "Can not perform this action after onSaveInstanceState 异常", "版本" + LQKVersion.getVersionName() + "出现" + getClass().getName() + "Activity " + "是否 Finishing： " + isFinishing(), null);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Below API 24 the stored language is reapplied to each new configuration through
        // LanguageHelper; from API 24 nothing extra is done here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LanguageHelper.applyConfiguration(this, newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation();
        super.onCreate(savedInstanceState);

        ToastUtil.logLifecycle(this);

        // Read once per creation, so an existing activity keeps the old symbol until it is
        // recreated.
        moneySymbol = RootApplication.getCurrencySymbol();
        // Each created activity is added here and removed in onDestroy, so the shared list tracks
        // live instances.
        RootApplication.activities.add(this);
    }

    protected void addTitleBottomShadow() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RootApplication.activities.remove(this);
        // Logs a debug line when the activity is destroyed without a finish having been requested.
        if(!isFinishing()){
            ToastUtil.logDebug((this + "该页面无故被销毁了一次"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ToastUtil.logLifecycle(this);
    }

    protected boolean onlineModeNetWorkOk() {
        // Short-circuits: when the configuration skips the network check, this returns true
        // without asking NetworkUtil.
        return  LQKConfiguration.getInstance().isNetworkCheckSkipped()||NetworkUtil.isNetworkAvailable(this);
    }

    protected void performClick(View view) {
        ToastUtil.performClick(view);
    }

    /**
     * Undoes the click effect of setTitleTextViewRightRefresh with isProgress: the text shows
     * again and the spinner turns INVISIBLE, which keeps its space in the layout. Both views are
     * optional.
     */
    protected void resetRefreshButtonProgress(){


        TextView refreshText = (TextView) findViewById(R.id.title_right_refresh_text);
        if(refreshText!=null){
            refreshText.setVisibility(View.VISIBLE);
        }

        ProgressBarCircularIndeterminate progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.title_right_refresh_text_progress);
        if(progressBar!=null) progressBar.setVisibility(View.INVISIBLE);
    }
    /**
     * The same reset for the title_right_text button that the three-argument setTitleTextViewRight
     * arms.
     */
    protected void resetSaveButtonProgress(){


        TextView settingText = (TextView) findViewById(R.id.title_right_text);
        if(settingText!=null){
            settingText.setVisibility(View.VISIBLE);
        }

        ProgressBarCircularIndeterminate progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.title_right_text_progress);
        if(progressBar!=null) progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The same reset for the button that setTitleTextViewRightSetting arms.
     */
    protected void resetSettingButtonProgress(){


        TextView settingText = (TextView) findViewById(R.id.title_right_setting_text);
        if(settingText!=null){
            settingText.setVisibility(View.VISIBLE);
        }

        ProgressBarCircularIndeterminate progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.title_right_setting_text_progress);
        if(progressBar!=null) progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Changes the locale of the shared Resources and stores the code. Codes not listed use the
     * device default locale. A null code throws.
     */
    protected void selectLanguage(String language) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The code is stored even when it falls to the default branch, so getCurLanguage then
        // resolves that stored code to index 0 as well. "in" pairs the Indonesian locale here with
        // index 7 in getCurLanguage.
        switch (language) {
            case "zh":
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "es":
                configuration.locale = new Locale("es", "ES");
                break;
            case "fr":
                configuration.locale = Locale.FRANCE;
                break;
            case "ar":
                configuration.locale = new Locale("ar", "EG");
                break;
            case "th":
                configuration.locale = new Locale("th", "TH");
                break;
            case "de":
                configuration.locale = new Locale("de", "DE");
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                break;
            case "in":
                configuration.locale = new Locale("in", "ID");
                break;
            default:
                configuration.locale = Locale.getDefault();
                break;
        }
        resources.updateConfiguration(configuration, displayMetrics);
        RootApplication.getDbHelper().setLanguage(language);
    }

    /**
     * A stored value of 2 selects portrait and every other value selects landscape. From API 9 the
     * sensor variants let the device turn either way within that orientation. onCreate calls this
     * before super.onCreate.
     */
    public void setRequestedOrientation() {
        int sdk_int = Build.VERSION.SDK_INT;

        if (RootApplication.getDbHelper().getScreenOrientation() == 2) {


            if (sdk_int >= Build.VERSION_CODES.GINGERBREAD) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else{
            if (sdk_int >= Build.VERSION_CODES.GINGERBREAD) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        }

    }

    /**
     * The framework requires requestWindowFeature before setContentView; the pos_title layout is
     * then installed as the custom title with setFeatureInt after the content is set.
     */
    protected void setContentViewSetCustomTitle(@LayoutRes int layoutResID) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(layoutResID);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.pos_title);
    }

    protected void setContentViewSetNoTitle(@LayoutRes int layoutResID) {
        // The same ordering rule applies, with the title bar removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResID);
    }

    /**
     * 只有自定义顶部title的才可以使用。
     */
    protected <T extends ViewDataBinding> T setDataBindingContentViewSetCustomTitle(@LayoutRes int layoutResID) {
        // Uses pos_title as the title layout.
        return setDataBindingContentViewSetCustomTitle(layoutResID, R.layout.pos_title);
    }

    /**
     * 只有自定义顶部title的才可以使用。
     */
    protected <T extends ViewDataBinding> T setDataBindingContentViewSetCustomTitle(
            @LayoutRes int layoutResID, @LayoutRes int titleLayoutResID) {
        // Keeps the same order as setContentViewSetCustomTitle, with DataBindingUtil inflating the
        // content and returning its binding. T is inferred from the call site, so the caller must
        // expect the binding class that belongs to layoutResID.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        T binding = DataBindingUtil.setContentView(this, layoutResID);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, titleLayoutResID);
        return binding;
    }

    protected TextView setTitleTextView(@StringRes int title) {
        CharSequence text = getText(title);
        return setTitleTextView(text);
    }

    protected void setTitleTextViewHideRightView(@StringRes int title) {
        CharSequence text = getText(title);
        setTitleTextViewHideRightView(text);
    }

    protected TextView setTitleTextViewRight(@StringRes int title, final View.OnClickListener onClickListener) {
        CharSequence text = getText(title);
        return setTitleTextViewRight(text, onClickListener);
    }
    /**
     * Replaces any earlier listener on title_right_text, with no click tracking and no spinner
     * handling.
     */
    protected TextView setTitleTextViewRight(CharSequence text, final View.OnClickListener onClickListener) {
        final TextView settingText = (TextView) findViewById(R.id.title_right_text);
        settingText.setText(text);
        settingText.setOnClickListener(onClickListener);
        return settingText;
    }
    /**
     * Wraps the listener. Each click is tracked first; then, when isProgress is set and the
     * spinner exists, the text hides and the spinner shows before the caller's listener runs. They
     * stay that way until resetSaveButtonProgress. The caller's listener is invoked on every
     * click, so it must be non-null.
     */
    protected TextView setTitleTextViewRight(CharSequence text, final boolean isProgress, final View.OnClickListener onClickListener) {
        final TextView settingText = (TextView) findViewById(R.id.title_right_text);

        final ProgressBarCircularIndeterminate progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.title_right_text_progress);

        settingText.setText(text);
        settingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                if(isProgress){
                    if(progressBar!=null) {
                        settingText.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                onClickListener.onClick(v);
            }
        });
        return settingText;
    }

    protected TextView setTitleTextViewRightRefresh(CharSequence text, final boolean isProgress, final View.OnClickListener onClickListener) {
        // Reveals the fl_refresh container first and then wraps the listener the same way for the
        // refresh views; resetRefreshButtonProgress undoes the spinner.
        findViewById(R.id.fl_refresh).setVisibility(View.VISIBLE);
        final TextView refreshText = (TextView) findViewById(R.id.title_right_refresh_text);
        final ProgressBarCircularIndeterminate progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.title_right_refresh_text_progress);

        refreshText.setText(text);
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                if(isProgress){
                    if(progressBar!=null) {
                        refreshText.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                onClickListener.onClick(v);
            }
        });
        return refreshText;
    }
    protected TextView setTitleTextViewRightSetting(CharSequence text, final boolean isProgress, final View.OnClickListener onClickListener) {
        // Reveals fl_setting and wraps the listener the same way; resetSettingButtonProgress
        // undoes the spinner.
        findViewById(R.id.fl_setting).setVisibility(View.VISIBLE);
        final TextView settingText = (TextView) findViewById(R.id.title_right_setting_text);
        final ProgressBarCircularIndeterminate progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.title_right_setting_text_progress);

        settingText.setText(text);
        settingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                if(isProgress){
                    if(progressBar!=null) {
                        settingText.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                onClickListener.onClick(v);
            }
        });
        return settingText;
    }

    protected TextView setTitleTextRefreshViewRight(CharSequence text, final View.OnClickListener onClickListener) {
            // Reveals the refresh container and sets the listener directly, with no tracking and
            // no spinner.
            findViewById(R.id.fl_refresh).setVisibility(View.VISIBLE);
        final TextView refreshText = (TextView) findViewById(R.id.title_right_refresh_text);
        refreshText.setText(text);
        refreshText.setOnClickListener(onClickListener);
        return refreshText;
    }
    protected TextView setTitleTextView(CharSequence text) {
        // Leaves the right view as it is.
        return setTitleTextViewRightView(text, true);
    }

    protected void setTitleTextViewHideRightView(CharSequence text) {
        // Also hides title_right_text.
        setTitleTextViewRightView(text, false);
    }
}
