/*
 * Picks a date and a time to the minute for a target TextView. showFor loads the target's Long
 * tag, or the current time, into the date picker and the 24-hour time picker, then shows the
 * dialog. onConfirm rebuilds a millisecond timestamp from the pickers and formats it with the
 * pattern given at construction. The listener can veto the choice before the dialog closes and
 * reports the selection.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;

import java.util.Calendar;

/**
 * 选择日期和时间（到分钟）的对话框，为某个显示时间的 TextView 选择。
 * TextView 的 tag 是它当前的时间戳（Long）时，打开时选中这个时间，否则选中现在。
 * 点确定：先问 {@link OnDateTimeSelectListener#isSelectionInvalid}，返回 true 时对话框保持打开；
 * 否则回调 onSelected 并关闭。date 为按构造时的格式（android.text.format.Time#format）写出的文字。
 */
public class DateTimePickerDialog extends BaseDialog {

    public interface OnDateTimeSelectListener {
        boolean isSelectionInvalid(TextView tv, String date, long timeStamp);

        void onSelected(TextView tv, String date, long timeStamp);
    }

    private final String format;
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    /**
     * Optional; with no listener, confirm just closes the dialog.
     */
    private OnDateTimeSelectListener listener;
    /**
     * Stored by showFor and passed back unchanged to both listener methods; it may be null.
     */
    private TextView target;

    public DateTimePickerDialog(Context context, String format) {
        super(context, R.layout.ui_date_time_picker_dialog);
        this.format = format;
        datePicker = contentView.findViewById(R.id.ui_picker_date);
        timePicker = contentView.findViewById(R.id.ui_picker_time);
        timePicker.setIs24HourView(true);
        ((TextView) contentView.findViewById(R.id.ui_picker_title)).setText(R.string.ui_date_time_title);
        contentView.findViewById(R.id.ui_picker_cancel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            cancel();
        });
        contentView.findViewById(R.id.ui_picker_confirm).setOnClickListener(this::onConfirm);
    }

    public void setOnDateTimeSelectListener(OnDateTimeSelectListener listener) {
        this.listener = listener;
    }

    /** 为 tv 选择时间并显示 */
    public void showFor(TextView tv) {
        this.target = tv;
        Calendar calendar = Calendar.getInstance();
        if (tv != null && tv.getTag() instanceof Long) {
            // A tag of any other type, including Integer, is ignored and the current time is used.
            calendar.setTimeInMillis((Long) tv.getTag());
        }
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        show();
    }

    private void onConfirm(View v) {
        TrackViewHelper.trackViewOnClick(v);
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds and every field not set below, so confirming the same
        // choice twice gives the same timestamp. Calendar months are 0-based, like
        // DatePicker.getMonth, so the month passes through unchanged.
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute(), 0);
        long timeStamp = calendar.getTimeInMillis();
        Time time = new Time();
        time.set(timeStamp);
        String date = time.format(format);
        if (listener != null && listener.isSelectionInvalid(target, date, timeStamp)) {
            return;
        }
        // Closed before onSelected runs, so the listener sees the dialog already dismissed.
        dismiss();
        if (listener != null) {
            listener.onSelected(target, date, timeStamp);
        }
    }
}
