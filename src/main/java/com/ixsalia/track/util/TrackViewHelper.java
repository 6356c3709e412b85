/*
 * Builds "ViewClick" tracking events for plain views, list items, dialog buttons and checkable
 * widgets and hands them to TrackManager. describe records the hosting page, the resource entry
 * name of the id, the widget class and any text. The dialog overload records only the dialog class
 * and the button. A null target records nothing, and on a JSONException the event is dropped with
 * a log line.
 */
package com.ixsalia.track.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixsalia.track.TrackManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点击埋点：记录点击发生的页面、控件 id、控件类型和文字，写成 "ViewClick" 事件。
 */
public class TrackViewHelper {

    private TrackViewHelper() {
    }

    public static void trackViewOnClick(View view) {
        trackViewOnClick(view, null);
    }

    /**
     * @param elementMessage 调用方附加的说明，记为 element
     */
    public static void trackViewOnClick(View view, String elementMessage) {
        if (view == null) {
            return;
        }
        try {
            JSONObject param = describe(view);
            // element is added only when given, so the one-argument overload leaves it out.
            if (elementMessage != null) {
                param.put("element", elementMessage);
            }
            TrackManager.INSTANCE.track("ViewClick", param);
        } catch (JSONException e) {
            DebugUtil.logException(e);
        }
    }

    /**
     * 列表项点击：记录列表的 id、点中的位置和该项的文字。
     */
    public static void trackViewOnClick(AdapterView<?> parent, View view, int position) {
        if (parent == null) {
            return;
        }
        try {
            // The list itself is described, so page and view_id point at the AdapterView, and
            // position is the adapter index.
            JSONObject param = describe(parent);
            param.put("position", position);
            // Only rows that are a TextView, such as android.R.layout.simple_list_item_1 rows,
            // record their text.
            if (view instanceof TextView) {
                param.put("item_text", ((TextView) view).getText().toString());
            }
            TrackManager.INSTANCE.track("ViewClick", param);
        } catch (JSONException e) {
            DebugUtil.logException(e);
        }
    }

    /**
     * 对话框按钮点击：记录对话框类型和按下的按钮（DialogInterface.BUTTON_xxx）。
     */
    public static void trackViewOnClick(DialogInterface dialog, int which) {
        if (dialog == null) {
            return;
        }
        try {
            JSONObject param = new JSONObject();
            // A dialog is not a view, so no page or id is recorded, only the dialog class and the
            // button constant.
            param.put("dialog", dialog.getClass().getName());
            param.put("button", which);
            TrackManager.INSTANCE.track("ViewClick", param);
        } catch (JSONException e) {
            DebugUtil.logException(e);
        }
    }

    /**
     * 勾选框、开关切换：记录控件和切换后的状态。
     */
    public static void trackViewOnCheckedChanged(CompoundButton button, boolean isChecked) {
        if (button == null) {
            return;
        }
        try {
            JSONObject param = describe(button);
            param.put("checked", isChecked);
            // Checked changes are recorded under the same ViewClick event and are told apart by
            // the checked key.
            TrackManager.INSTANCE.track("ViewClick", param);
        } catch (JSONException e) {
            DebugUtil.logException(e);
        }
    }

    private static JSONObject describe(View view) throws JSONException {
        JSONObject param = new JSONObject();
        Activity activity = findActivity(view.getContext());
        // Falls back to the context's own class name when no Activity is found in the wrapper
        // chain.
        param.put("page", activity == null ? view.getContext().getClass().getName() : activity.getClass().getName());
        param.put("view_id", idName(view));
        param.put("view_type", view.getClass().getSimpleName());
        // Button extends TextView, so buttons record their label too.
        if (view instanceof TextView) {
            param.put("text", ((TextView) view).getText().toString());
        }
        return param;
    }

    private static String idName(View view) {
        // Views without an id record an empty string.
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            // An id with no resource entry, such as one from View.generateViewId, records its
            // number instead.
            return String.valueOf(view.getId());
        }
    }

    private static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers, such as a theme wrapper, through getBaseContext until an
        // Activity appears. A context that is not a wrapper ends the search with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
