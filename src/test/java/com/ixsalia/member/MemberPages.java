package com.ixsalia.member;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.setting.SettingPages;
import com.ixsalia.ui.view.RowLayoutView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the way into the member page of the settings, and the texts a view shows. */
public final class MemberPages {
    private MemberPages() {
    }

    /** POS screen → 设置 → the member page. */
    static Activity openSettings(Session session) throws Exception {
        return SettingPages.open(session.openPos(), "会员设置");
    }

    /** POS screen → 设置 → the member page → 会员 → new member, with its name and phone. */
    static void createMember(Session session, String name, String phone) throws Exception {
        Activity setting = openSettings(session);
        setting.findViewById(R.id.ll_member_search).performClick();
        Activity list = Screens.follow(setting);
        list.findViewById(R.id.title_right_text).performClick();
        android.app.Dialog create = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ViewGroup rows = create.findViewById(R.id.vip_create_rows);
        ((RowLayoutView) rows.getChildAt(0)).getEditText().setText(name);
        ((RowLayoutView) rows.getChildAt(1)).getEditText().setText(phone);
        create.findViewById(R.id.vip_create_confirm).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** The texts under a view, empty and hidden ones left out, joined by " | ". */
    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = text(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    texts.add(text);
                }
            }
        }
        return String.join(" | ", texts);
    }
}
