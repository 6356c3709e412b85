/*
 * Chooses a start date and an end date, plus weekdays for type 2, and packs them into a
 * DateSelectEntity. Callers set the type and initial dates before showing. onConfirm turns the
 * start date into the start of its day and the end date into the last millisecond of its day. It
 * rejects an end before the start with a toast; otherwise it dismisses and passes the entity to
 * the listener.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;

import com.ixsalia.db.promotion.entity.DateSelectEntity;
import com.ixsalia.db.util.StringUtil;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.util.common.ToastUtil;

import java.util.Calendar;

/**
 * 日期设置的详细设置：选择开始和结束日期（日期类型 2 每周时再勾选星期几）。
 * 点确定时结果（开始日 0 点到结束日最后一毫秒）交给监听器；结束日期早于开始日期时提示并保持打开。
 */
public class ItemActionDialog extends BaseDialog {

    public interface OnItemActionListener {
        void onDateSelected(DateSelectEntity entity);
    }

    private final DatePicker startPicker;
    private final DatePicker endPicker;
    private final ViewGroup weekDays;
    private OnItemActionListener listener;
    /**
     * Stays 0 until setDateType is called; only the value 2 changes behaviour here.
     */
    private int dateType;

    public ItemActionDialog(Context context) {
        super(context, R.layout.ui_item_action_dialog);
        startPicker = contentView.findViewById(R.id.ui_date_setting_start);
        endPicker = contentView.findViewById(R.id.ui_date_setting_end);
        weekDays = contentView.findViewById(R.id.ui_date_setting_week_days);
        contentView.findViewById(R.id.ui_date_setting_cancel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dismiss();
        });
        contentView.findViewById(R.id.ui_date_setting_confirm).setOnClickListener(this::onConfirm);
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * 日期设置的类型（日期设置列表中的位置）；类型 2 为每周，显示星期几
     */
    public void setDateType(int dateType) {
        this.dateType = dateType;
        // Only visibility changes, so checkboxes keep their state across type changes; onConfirm
        // ignores them unless the type is 2.
        weekDays.setVisibility(dateType == 2 ? View.VISIBLE : View.GONE);
    }

    public void setStartTime(long time) {
        setDate(startPicker, time);
    }

    public void setEndTime(long time) {
        setDate(endPicker, time);
    }

    private static void setDate(DatePicker picker, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Only year, month and day are copied; the time of day in the timestamp is dropped.
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static long dayStart(DatePicker picker) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes hours, minutes, seconds and milliseconds, giving midnight in the default
        // time zone at the start of the picked day.
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return calendar.getTimeInMillis();
    }

    private void onConfirm(View v) {
        TrackViewHelper.trackViewOnClick(v);
        long start = dayStart(startPicker);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(dayStart(endPicker));
        // Adding one calendar day and subtracting 1 ms gives the last millisecond of the end day,
        // even on days that are not 24 hours long. Example: with start and end on the same
        // ordinary day, endTime is start + 86,399,999, so the check passes.
        end.add(Calendar.DAY_OF_MONTH, 1);
        long endTime = end.getTimeInMillis() - 1;
        if (endTime < start) {
            ToastUtil.INSTANCE.showToast(getContext(), R.string.ui_date_setting_end_before_start);
            return;
        }
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < weekDays.getChildCount(); i++) {
            // One character per child of weekDays, in child order, '1' when checked; each child is
            // cast to CheckBox. Example: seven children with the first and third ticked give
            // "1010000". For any type other than 2, the string is all '0' of the same length.
            days.append(dateType == 2 && ((CheckBox) weekDays.getChildAt(i)).isChecked() ? '1' : '0');
        }
        // The timestamp is passed to formatTime as a decimal string, and the same end value and
        // text fill both the end and the expiry fields.
        String endDate = StringUtil.formatTime("" + endTime, StringUtil.DATE_PATTERN);
        DateSelectEntity entity = new DateSelectEntity.Builder()
                .setType(dateType)
                .setStartTime(start)
                .setStartDate(StringUtil.formatTime("" + start, StringUtil.DATE_PATTERN))
                .setEndTime(endTime)
                .setEndDate(endDate)
                .setExpireTime(endTime)
                .setExpireDate(endDate)
                .setHoliday(days)
                .build();
        dismiss();
        if (listener != null) {
            listener.onDateSelected(entity);
        }
    }
}
