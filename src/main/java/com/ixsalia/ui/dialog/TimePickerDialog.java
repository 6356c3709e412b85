/*
 * Time picker dialog that reuses the shared date/time layout with the date part hidden and a
 * 24-hour TimePicker. The constructor parses the TextView's current text into hours and minutes to
 * start the picker. Confirm first asks the callback's onTimeValidate; a true result keeps the
 * dialog open. Otherwise the dialog is dismissed and then onTimeSet is called. Cancel just cancels
 * the dialog. setCallback can be called at any time before confirm is pressed.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;

/**
 * 选择时刻（时、分，24 小时制）的对话框，为某个显示时刻的 TextView 选择。
 * 打开时选中 TextView 中的时刻（如 "09:30"），读不出时为 00:00。
 * 点确定：{@link TimeCallback#onTimeValidate} 返回 true 时不接受、对话框保持打开；
 * 否则回调 onTimeSet 并关闭。
 */
public class TimePickerDialog extends BaseDialog {

    public interface TimeCallback {
        void onTimeSet(TextView view, int hours, int minutes);

        /** 返回 true 表示这个时刻不能用 */
        boolean onTimeValidate(TextView view, int hours, int minutes);
    }

    private final TextView timeView;
    private final TimePicker timePicker;
    private TimeCallback callback;

    /**
     * @param format TextView 中时刻的写法，"hh:mm" 或 "hh:mm:ss"，只读取时和分
     */
    public TimePickerDialog(Context context, TextView timeView, String format) {
        super(context, R.layout.ui_date_time_picker_dialog);
        this.timeView = timeView;
        // The layout is shared with a date picker, which this dialog hides.
        contentView.findViewById(R.id.ui_picker_date).setVisibility(View.GONE);
        timePicker = contentView.findViewById(R.id.ui_picker_time);
        timePicker.setIs24HourView(true);
        ((TextView) contentView.findViewById(R.id.ui_picker_title)).setText(R.string.ui_time_title);
        // With no TextView, parse receives null and the picker starts at 00:00.
        int[] time = parse(timeView == null ? null : timeView.getText().toString(), format);
        timePicker.setHour(time[0]);
        timePicker.setMinute(time[1]);
        contentView.findViewById(R.id.ui_picker_cancel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            cancel();
        });
        contentView.findViewById(R.id.ui_picker_confirm).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            int hours = timePicker.getHour();
            int minutes = timePicker.getMinute();
            // A true result rejects the time; the dialog stays open and shows nothing here, so any
            // message is up to the callback.
            if (callback != null && callback.onTimeValidate(this.timeView, hours, minutes)) {
                return;
            }
            // The dialog is dismissed before onTimeSet runs.
            dismiss();
            if (callback != null) {
                callback.onTimeSet(this.timeView, hours, minutes);
            }
        });
    }

    public void setCallback(TimeCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns {hours, minutes}, or {0, 0} whenever the text cannot be read.
     */
    private static int[] parse(String text, String format) {
        int[] result = new int[]{0, 0};
        if (text == null || format == null) {
            return result;
        }
        String[] parts = text.trim().split(":");
        // The count of fields in the format is the largest number of parts accepted: "hh:mm" gives
        // 2, "hh:mm:ss" gives 3.
        int fields = format.split(":").length;
        // For example, "09:30:15" with format "hh:mm" has 3 parts, more than 2, so the result is
        // 00:00. With "hh:mm:ss" the seconds part is accepted and ignored.
        if (parts.length < 2 || parts.length > fields) {
            return result;
        }
        try {
            int hours = Integer.parseInt(parts[0].trim());
            int minutes = Integer.parseInt(parts[1].trim());
            // Both fields must be in range, otherwise neither is used; for example, "25:10" gives
            // 00:00.
            if (hours >= 0 && hours < 24 && minutes >= 0 && minutes < 60) {
                result[0] = hours;
                result[1] = minutes;
            }
        } catch (NumberFormatException ignored) {
            // 读不出时用 00:00
        }
        return result;
    }
}
