/*
 * Wraps an item selection dialog that lists date-setting choices from a string array, and reports
 * the chosen DateSelectEntity to one listener. Choice 0 builds a default setting at once; any
 * other choice opens an ItemActionDialog for that type, whose result comes back through
 * onDateSelected. Both paths notify the listener and close the selection dialog, but only when a
 * listener is set. show and dismiss do nothing once the activity is finishing.
 */
package com.ixsalia.promotion.ui.datePicker;

import android.app.Activity;
import android.text.Html;

import com.ixsalia.db.promotion.entity.DateSelectEntity;
import com.ixsalia.db.util.StringUtil;
import com.ixsalia.promotion.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ItemActionDialog;
import com.ixsalia.ui.dialog.ItemSelectDialog;
import com.ixsalia.ui.dialog.OptionDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 对OptionDialog封装一层，方便集成外部调用
 */
public class DateSettingDialog implements OptionDialog.OnItemSelectListener<DateSettingEntity>, ItemActionDialog.OnItemActionListener {
    /**
     * One entry per string in the array, with the array index as its id.
     */
    private List<DateSettingEntity> entities;
    private ItemSelectDialog<DateSettingEntity> entityDialog;
    /**
     * Created on the first choice other than 0 and then reused, with its date type set again on
     * each choice.
     */
    private ItemActionDialog typeDialog;
    private OnDateSelectListener listener;
    private ActivityRoot activity;

    public DateSettingDialog(ActivityRoot activity) {
        this.activity = activity;
        initDialog();
    }

    private void initDialog() {
        entities = new ArrayList<>();
        String[] typesArray = activity.getResources().getStringArray(R.array.date_setting_type);
        for (int i = 0; i < typesArray.length; i++) {
            // Array entries may carry HTML markup, which is rendered into spanned text for the
            // list.
            DateSettingEntity entity = new DateSettingEntity(i, Html.fromHtml(typesArray[i]));
            entities.add(entity);
        }
        entityDialog = new ItemSelectDialog<>(activity, entities, this);
        entityDialog.setShowCheckBox(false);
        // Ids start at 0, so -1 matches no entry and nothing starts out selected.
        entityDialog.setSelectedId(-1L);
        entityDialog.setShowConfirmButton(false);
        entityDialog.setWidthRatio(0.389F);
        entityDialog.setTitle(R.string.pos_date_setting);
    }

    public void show() {
        // The dialog is shown or dismissed only while the activity is not finishing.
        Activity current = activity;
        if (current != null && !current.isFinishing())
            entityDialog.show();
    }

    public void dismiss() {
        Activity current = activity;
        if (current != null && !current.isFinishing())
            entityDialog.dismiss();
    }

    @Override
    public void onItemSelected(OptionDialog dialog, int position, DateSettingEntity item) {
        if (position == 0) {
            //第一项直接生成日期设置，其余项打开详细设置弹窗
            String data_time = StringUtil.formatFuture(StringUtil.DATE_PATTERN, 100);
            DateSelectEntity.Builder builder = new DateSelectEntity.Builder();
            builder.setType(0);
            builder.setExpireDate(data_time);
            builder.setExpireTime(StringUtil.getFutureTime(100));
            // Weekly and holiday masks are fixed patterns, built as new StringBuilders on each
            // selection so separate results never share one buffer.
            builder.setWeekly(new StringBuilder("1000000000000000000000000000000"));
            builder.setHoliday(new StringBuilder("0000000"));
            builder.setStartTime(System.currentTimeMillis());
            builder.setStartDate(StringUtil.formatTime("" + System.currentTimeMillis(), StringUtil.DATE_TIME_PATTERN));
            builder.setEndTime(StringUtil.getFutureTime(100));
            builder.setEndDate(data_time);
            DateSelectEntity selectEntity = builder.build();
            // Without a listener the result is dropped and the dialog stays open.
            OnDateSelectListener current = listener;
            if (current != null) {
                current.onDateSelect(selectEntity);
                dismiss();
            }
        } else {
            if (typeDialog == null) {
                typeDialog = new ItemActionDialog(activity);
                typeDialog.setListener(this);
            }
            // The chosen position is passed on as the date type, so types 1 and up follow the
            // string array's order.
            typeDialog.setDateType(position);
            typeDialog.show();
        }
    }

    @Override
    public void onDateSelected(DateSelectEntity PromotionTimeEntity) {
        OnDateSelectListener current = listener;
        if (current != null) {
            current.onDateSelect(PromotionTimeEntity);
            dismiss();
        }
    }


    public void setListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    public interface OnDateSelectListener {
        void onDateSelect(DateSelectEntity entity);
    }

}
