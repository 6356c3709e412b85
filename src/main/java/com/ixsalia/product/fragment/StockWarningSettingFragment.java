/*
 * Settings screen for the daily stock warning: an on/off switch and the time of day it runs.
 * `onCreateView` reads the saved flag and time from the database helper, then binds the views.
 * Toggling the switch saves the flag and schedules or cancels `DailyUpdateAlarm`. Picking a time
 * saves it and reschedules the alarm. The time row is visible only while warnings are enabled.
 */
package com.ixsalia.product.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.R;
import com.ixsalia.product.DailyUpdateAlarm;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.ui.dialog.TimePickerDialog;

public class StockWarningSettingFragment extends FragmentRoot {

    private View rootView;

    private View timeLayout;
    private TextView timeText;
    private CheckBox enableCheckBox;

    private boolean warningEnabled;
    /**
     * Saved time as read from the database, with the hour at index 0 and the minute at index 1.
     */
    private int[] warningTime;
    private String hourText;
    private String minuteText;

    private void loadSettings() {
        warningTime = RootApplication.getDbHelper().getStockWarningTime();
        warningEnabled = RootApplication.getDbHelper().isStockWarningEnabled();
        // Pads each part to two digits: 7 becomes "07" and 15 stays "15".
        hourText = warningTime[0] < 10 ? "0" + warningTime[0] : warningTime[0] + "";
        minuteText = warningTime[1] < 10 ? "0" + warningTime[1] : warningTime[1] + "";
    }

    private void bindViews() {

        rootView.findViewById(com.ixsalia.rhodolite.R.id.layout_stock_warning_open).setBackgroundResource(R.drawable.shape_rounded_rectangle_only_click);

        ((TextView) rootView.findViewById(R.id.item_layout_tv_left)).setText(com.ixsalia.rhodolite.R.string.pos_product_stock_warning_hint);

        timeLayout = rootView.findViewById(com.ixsalia.rhodolite.R.id.ll_product_stock_warning_time);
        timeText = (TextView) rootView.findViewById(R.id.item_layout_tv_right);
        enableCheckBox = (CheckBox) rootView.findViewById(R.id.item_layout_cb_right);

        // For example, 9 and 5 display as "09:05".
        timeText.setText(hourText + ":" + minuteText);
        enableCheckBox.setChecked(warningEnabled);

        timeLayout.setVisibility(warningEnabled?View.VISIBLE:View.GONE);

        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TrackViewHelper.trackViewOnCheckedChanged(buttonView, isChecked);
                // Unchecking cancels the daily alarm and checking schedules it; either way the row
                // visibility and the stored flag follow the new state.
                if (!isChecked) {
                    DailyUpdateAlarm.cancelDailyUpdate(getActivity());
                } else {
                    DailyUpdateAlarm.scheduleDailyUpdate(getActivity());
                }
                timeLayout.setVisibility(isChecked?View.VISIBLE:View.GONE);
                RootApplication.getDbHelper().setStockWarningEnabled(isChecked);
            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);

                // The dialog receives the time text view and the "hh:mm" pattern; `onTimeSet`
                // later writes the padded time into that view.
                TimePickerDialog timePickerDialog = new com.ixsalia.ui.dialog.TimePickerDialog(getActivity(), timeText, "hh:mm");

                timePickerDialog.setCallback(new com.ixsalia.ui.dialog.TimePickerDialog.TimeCallback() {
                    @Override
                    public void onTimeSet(TextView view, int hours, int minutes) {
                        // The alarm is cancelled first, and the new time is saved before
                        // `scheduleDailyUpdate` runs, so the stored time is already updated when
                        // the alarm is rescheduled. The row is clickable only while warnings are
                        // enabled, so this runs only with the switch on.
                        DailyUpdateAlarm.cancelDailyUpdate(getActivity());
                        hourText = hours < 10 ? "0" + hours : hours + "";
                        minuteText = minutes < 10 ? "0" + minutes : minutes + "";

                        RootApplication.getDbHelper().saveStockWarningTime(hours, minutes);
                        view.setText(hourText + ":" + minuteText);
                        DailyUpdateAlarm.scheduleDailyUpdate(getActivity());
                    }

                    @Override
                    public boolean onTimeValidate(TextView view, int hours, int minutes) {
                        return false;
                    }
                });

                timePickerDialog.show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `loadSettings` must run first, because `bindViews` displays the texts it prepares.
        rootView = inflater.inflate(com.ixsalia.rhodolite.R.layout.fragment_product_stock_warning, container, false);

        loadSettings();
        bindViews();

        return rootView;
    }

}
