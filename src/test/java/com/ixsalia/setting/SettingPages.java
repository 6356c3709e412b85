package com.ixsalia.setting;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.main.PosActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the settings pages as the POS screen's 设置 button opens them. */
public final class SettingPages {
    private SettingPages() {
    }

    /** Presses 设置 on the POS screen, then the page named {@code title}; returns the settings screen. */
    public static MainSetting open(PosActivity pos, String title) throws Exception {
        pos.findViewById(R.id.llSetting).performClick();
        MainSetting setting = Screens.follow(pos);
        ViewGroup pages = setting.findViewById(R.id.ll_main_setting_pages);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (title.contentEquals(((TextView) pages.getChildAt(i)).getText())) {
                pages.getChildAt(i).performClick();
                return setting;
            }
        }
        throw new AssertionError("no page " + title);
    }

    /** Clicks a row of the chosen page. */
    static void click(MainSetting setting, int rowId) {
        setting.findViewById(R.id.fl_main_setting_page).findViewById(rowId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the item {@code text} in the option dialog shown last. */
    static void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.ui_option_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (text.equals(com.ixsalia.main.PosScreen.text(item).replace("|", ""))) {
                list.performItemClick(item, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no option " + text);
    }

    /** The settlement dialog's pay types, each as "name amount" (amount as typed, may be empty). */
    static String payTypes(Dialog settlement) {
        ViewGroup rows = settlement.findViewById(R.id.settlement_pay_types);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE) {
                text.append(((TextView) row.findViewById(R.id.pay_type_name)).getText()).append(' ')
                        .append(((EditText) row.findViewById(R.id.pay_type_amount)).getText()).append(';');
            }
        }
        return text.toString();
    }
}
