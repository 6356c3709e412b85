/*
 * Static helpers for Android screens: they hide or suppress the soft keyboard for an EditText or
 * window, read login state from the "settings" preferences plus a user table, check network and
 * running-task state, build ids and zero-padded sequence numbers, and assemble a small credits
 * layout. The keyboard helpers build on one another: bind, setup and setupEditText call
 * disableSoftInput, while setupKeyboard goes through bindWindow to disableSoftInputByVersion.
 * attach does the reverse and lets the keyboard show. Two static fields carry state between calls:
 * lastCallTime for isWithinInterval and lastIdBase for generateId.
 */
package com.ixsalia.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsalia.db.base.PlatformUserDao;
import com.ixsalia.db.preference.DbPreferenceManager;
import com.ixsalia.infrastructure.R;
import com.ixsalia.util.encrypt.Encryptor;
import com.ixsalia.util.log.AppLogger;

import java.lang.reflect.Method;
import java.util.List;

public class EditTextHelper {
    /**
     * Time in millis of the last isWithinInterval call that returned false. It starts at 0, so the
     * first call sees a huge gap and returns false.
     */
    private static long lastCallTime;

    /** Last number handed out by generateId before m is appended. */
    private static long lastIdBase;

    /**
     * Hides the keyboard only when the input method manager reports it active and some view holds
     * focus, using that view's window token. With no focused view nothing happens.
     */
    public static void hideKeyboard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            View v = activity.getCurrentFocus();
            if(v != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 获取登录状态
     */
    public static boolean[] getLoginState(Context context){
        // Slot 0 is the login flag and slot 1 says whether the background service is enabled. Both
        // start false.
        boolean[] loginState = new boolean[2];
        // Any exception while reading preferences or querying the user table is swallowed, leaving
        // slot 0 false. Slot 1 is still read below.
        try {
            SharedPreferences settings_crm = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String shopId = settings_crm.getString("shop_id", "-1");
            String userId = settings_crm.getString("user_id", "-1");
            String password = settings_crm.getString("user_password", "");
            String userName = settings_crm.getString("user_phone", "");
            PlatformUserDao datePlatformUser = new PlatformUserDao(context);
            long[] userAndShopId = datePlatformUser.queryUser(userName, password);
            datePlatformUser.close();
            // Being logged in needs a positive first element from queryUser and both preference
            // ids changed from their "-1" defaults. For example, shop_id "-1" gives false whatever
            // the table answers.
            loginState[0] = userAndShopId[0] > 0 && !shopId.equals("-1") && !userId.equals("-1");
        }catch (Exception e){}
        // This is read outside the try, so an exception here reaches the caller.
        DbPreferenceManager preferenceManager = new DbPreferenceManager(context);
        loginState[1] = preferenceManager.isBackgroundServiceEnabled();
        preferenceManager.close();
        return loginState;
    }

    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An absent active network gives null, so the result is true only when one exists and
        // reports connected.
        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net != null && net.isConnected()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 判断字符串是否为空
     * 若ast是null或者空字符串，返回true,否则返回false
     */
    public static boolean isEmpty(String ast) {
        // Whitespace is not empty here: " " returns false.
        if(ast == null || ast.equals("") || ast.length() == 0){
            return true;
        }else
            return false;
    }

    /**
     * 数字的文字形式, 例如 10001 为 "10001"
     */
    public static String formatValue(long value) {
        // The result is plain decimal text with no grouping, and a negative value keeps its sign:
        // -5 gives "-5".
        return String.valueOf(value);
    }

    /**
     * 根据传进来的数生产唯一的编号
     */
    public static String generateId(long num) {
        // For num 1, tan(1) is about 1.557, so m is 2. The result is the current millis plus a
        // random 0 to 999, raised when needed to exceed the last one handed out, followed by m as
        // text: 5000 + 250 gives "52502".
        long m = Math.abs(Math.round((Math.tan(num))));
        long base = System.currentTimeMillis() + (long) (Math.random() * 1000);
        // The lock makes the compare-and-store of lastIdBase atomic across threads, so each base
        // handed out is strictly greater than the one before within the process.
        synchronized (EditTextHelper.class) {
            if (base <= lastIdBase) {
                base = lastIdBase + 1;
            }
            lastIdBase = base;
        }
        // m is appended with no separator, so the id length depends on num. tan(11) is about -226,
        // which adds three digits instead of one.
        return "" + base + m;
    }

    /**
     * Parses num as an int, adds one and returns it as text, padded with zeros to three digits
     * only when addWhat is 3. Null or empty counts as "0", giving "1" or "001". Unparsable text is
     * printed and also treated as 0.
     */
    public static String incrementNumber(String num, int addWhat) {
        if (isEmpty(num)) {
            num = "0";
        }
        int nums = 0;
        try {
            nums = Integer.parseInt(num);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        nums++;
        String nnum = "" + nums;
        // 编号 前面加0补齐位数
        switch (addWhat) {
            case 3: {
                // With addWhat 3, "7" becomes "008" and "42" becomes "043". "999" becomes "1000",
                // and no padding applies.
                if (nnum.length() == 1) {
                    nnum = "00" + nums;
                } else if (nnum.length() == 2) {
                    nnum = "0" + nums;
                }
            }
            break;
        }
        return nnum;
    }

    /**
     * 在一段短的时间内判断是否点击
     *
     * @param interval 时间间隔（毫秒）
     * @return true，表示距上次调用还没有到达设定的时间间隔
     */
    public static boolean isWithinInterval(long interval) {
        long time = System.currentTimeMillis();
        long timeD = time - lastCallTime;
        // When true, lastCallTime is not updated, so a burst is measured from its first accepted
        // call. With interval 500, calls at 1000, 1300 and 1600 give false, true and false, and
        // 1600 becomes the new mark. A zero or negative gap counts as outside the interval.
        if ((0 < timeD) && (timeD < interval)) {
            return true;
        }
        lastCallTime = time;
        return false;
    }

    /* 显示软键盘，并允许EditText获取焦点时弹出软键盘 */
    public static void disableSoftInputOnFocus(Window window, EditText mEdt){
        // Asks for the keyboard to be visible when the window gets focus, then reflectively turns
        // on showing it when the field is focused.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Class<?> cls = EditText.class;
        Method setSoftInputShownOnFocus;
        try {
            // A lookup or invoke failure is only printed, and the window mode set above stays in
            // effect.
            setSoftInputShownOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
            setSoftInputShownOnFocus.setAccessible(true);
            setSoftInputShownOnFocus.invoke(mEdt, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(mEdt, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判斷Activity是否Run
     **/
    public static boolean isActivityRunning(Context mContext, Class activityClass) {
        Intent intent = new Intent(mContext, activityClass);
        // Resolves the class to a component in this package. If nothing resolves, the result is
        // false without querying tasks.
        ComponentName cmpNameTemp = intent.resolveActivity(mContext.getPackageManager());
        if (null != cmpNameTemp) {
            ActivityManager activityManager = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // At most 10 running tasks are checked, and only each task's base activity is
            // compared. An activity started on top of another in a task is therefore not matched.
            List<ActivityManager.RunningTaskInfo> runningActivities = activityManager.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo taskInfo : runningActivities) {
                if (taskInfo.baseActivity.equals(cmpNameTemp)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 创建显示开发者信息与版本号的布局
     */
    public static RelativeLayout createDesignLayout(Context context) {
        // Three TextViews go into a RelativeLayout: a centered 24sp line and two bottom-aligned
        // 16sp lines. Bottom margins of 72 and 46 pixels place the decrypted line above the last
        // one.
        RelativeLayout logoVersionLayout = new RelativeLayout(context);
        TextView tvDeveloper = new TextView(context);
        tvDeveloper.setTextColor(context.getResources().getColor(R.color.basic_text_color));
        tvDeveloper.setTextSize(24);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvDeveloper.setText("Designed by Example Studio");
        logoVersionLayout.addView(tvDeveloper, lp1);

        TextView tv_QQId = new TextView(context);
        tv_QQId.setTextColor(context.getResources().getColor(R.color.basic_text_color));
        tv_QQId.setTextSize(16);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp2.bottomMargin = 72;
        try{
            // If decryption throws, the exception is printed and the view is still added without
            // text.
            tv_QQId.setText(Encryptor.DEFAULT.decrypt("AkLbE2UF8JcE+QUY9A9Uf2iproVCSxEAPrXNq7b1u0KQEWM7tc4JULyGC5meV4L/H5FFrdvTEPZnDWVv8d0hGwkEfFCejEDybOuffesYamSrv7A/b19OAA=="));
        }catch (Exception e){
            e.printStackTrace();
        }

        logoVersionLayout.addView(tv_QQId, lp2);

        TextView tvQQ = new TextView(context);
        tvQQ.setTextColor(context.getResources().getColor(R.color.basic_text_color));
        tvQQ.setTextSize(16);
        tvQQ.setTextColor(context.getResources().getColor(R.color.basic_text_color));
        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp4.bottomMargin = 46;
        tvQQ.setText("20180831");
        logoVersionLayout.addView(tvQQ, lp4);
        return logoVersionLayout;
    }

    /**
     * 强制隐藏系统键盘
     *
     */
    public static void forceHideKeyboard(Activity activity) {
        InputMethodManager inputMgr = (InputMethodManager) activity
                .getSystemService(activity.INPUT_METHOD_SERVICE);
        // Unlike hideKeyboard, this does not check isActive. It hides whenever some view has
        // focus.
        View view = activity.getCurrentFocus();
        if (view != null) {
            inputMgr.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * 隐藏软键盘，并禁止EditText获取焦点时弹出软键盘。
     * API<=10时直接禁止输入法输入。
     */
    public static void disableSoftInputByVersion(Window window, EditText mEdt) {
        // Up to API 10 the field gets TYPE_NULL, so typing through an input method is blocked
        // outright. Newer versions keep the input type, hide the keyboard for the window and turn
        // off showing it on focus through reflection.
        final boolean isVersionOver10 = Build.VERSION.SDK_INT > 10;
        if (!isVersionOver10) {
            mEdt.setInputType(InputType.TYPE_NULL);
        } else {
            // ALWAYS_HIDDEN keeps the keyboard down when the window gains focus, and the
            // reflective calls below stop the field from raising it on touch.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Class<?> cls = EditText.class;
            Method setSoftInputShownOnFocus;
            Boolean showOnFocus = false;
            try {
                setSoftInputShownOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(mEdt, showOnFocus);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(mEdt, showOnFocus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static List<String> splitVersions(String str, String op){
        // op is a regular expression, so a literal dot or pipe must be escaped.
        String[] arrVersions = str.split(op);
        AppLogger.log("arrVersions=" + arrVersions);
        // An empty str, or one starting with the separator, has "" as its first part and yields
        // null.
        if(arrVersions != null && !"".equals(arrVersions[0])){
            // The list is backed by the array, so it has a fixed size. Sorting is by string order,
            // so "1.10" comes before "1.9".
            List<String> arrOldVersions = java.util.Arrays.asList(arrVersions);
            java.util.Collections.sort(arrOldVersions);
            return arrOldVersions;
        }else{
            return null;
        }
    }

    /**
     * 禁止EditText获取焦点时弹出软键盘
     */
    public static void disableSoftInput(EditText mEdt) {
        String methodName = null;
        // The setter is chosen by API level: 16 and up use the current name, and 14 and 15 use the
        // older one. Below 14 methodName stays null and the field gets TYPE_NULL instead.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            // 4.1
            methodName = "setShowSoftInputOnFocus";
        } else if (android.os.Build.VERSION.SDK_INT >= 14) {
            // 4.0
            methodName = "setSoftInputShownOnFocus";
        }

        if (methodName == null) {
            mEdt.setInputType(InputType.TYPE_NULL);
        } else {
            try {
                // getMethod finds only public methods. If the lookup or call fails, the exception
                // is printed and the field keeps its behavior.
                Method setShowSoftInputOnFocus = EditText.class.getMethod(methodName, boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(mEdt, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 收银页面的输入框用页面自带的数字键盘和扫码枪输入：获得焦点时不弹出系统软键盘。
     */
    public static void bind(EditText editText) {
        // Meant for fields fed by an on-screen number pad or a scanner, where the system keyboard
        // would cover the page.
        disableSoftInput(editText);
    }

    /** 同 bind */
    public static void setup(EditText editText) {
        disableSoftInput(editText);
    }

    /** 同 bind */
    public static void setupEditText(EditText editText) {
        disableSoftInput(editText);
    }

    /** 同 bindWindow */
    public static void setupKeyboard(Window window, EditText editText) {
        // Unlike bind, this also sets the window's soft input mode, and on API 10 and below it
        // uses TYPE_NULL.
        bindWindow(window, editText);
    }

    /** 同 disableSoftInputByVersion：窗口隐藏软键盘，输入框获得焦点时也不弹出 */
    public static void bindWindow(Window window, EditText editText) {
        disableSoftInputByVersion(window, editText);
    }

    /**
     * 没有屏幕键盘可用的输入框（如要输入 "." 的 IP）：获得焦点时弹出系统软键盘，窗口上移不被遮住
     */
    public static void attach(Window window, EditText editText) {
        // ADJUST_PAN shifts the window so the focused field stays visible above the keyboard.
        // Unlike the helpers above, this calls the setter directly without reflection.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        editText.setShowSoftInputOnFocus(true);
    }
}
