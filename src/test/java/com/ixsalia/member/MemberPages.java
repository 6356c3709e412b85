package com.ixsalia.member;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsalia.rhodolite.Session;
import com.ixsalia.setting.SettingPages;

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
