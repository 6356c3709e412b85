/*
 * Binds each login log entry to a list row showing time of day with milliseconds, a type label,
 * the elapsed value and the content. The type label is colored by status. LoginLogActivity
 * supplies the rows through setNewData.
 */
package com.ixsalia.login.view;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.db.loginlog.LoginLogEntry;
import com.ixsalia.rhodolite.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 登录日志列表适配器。
 */
public class LoginLogAdapter extends BaseQuickAdapter<LoginLogEntry, BaseViewHolder> {

    /**
     * Only the time of day is shown per row; the full date appears in the activity's start-time
     * summary.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    private final Context context;

    /** Constructs an adapter bound to the current context. */
    public LoginLogAdapter(Context context) {
        super(R.layout.item_login_log, new ArrayList<>());
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder holder, LoginLogEntry item) {
        holder.setText(R.id.tv_login_log_time, timeFormat.format(new Date(item.getTimestamp())));
        holder.setText(R.id.tv_login_log_type, getLogTypeText(item));
        holder.setText(R.id.tv_login_log_elapsed, context.getString(R.string.login_log_elapsed_value, item.getElapsed()));
        holder.setText(R.id.tv_login_log_content, item.getContent());
        holder.setTextColor(R.id.tv_login_log_type, getLogTypeColor(item.getStatus()));
    }

    private String getLogTypeText(LoginLogEntry item) {
        // Status wins over stage: a REQUEST row with status 3 is labelled failed, not request.
        // Status 1 only gives the success label when the stage is none of REQUEST, RESPONSE or
        // START.
        if (item.getStatus() == 3) {
            return context.getString(R.string.login_log_type_failed);
        }
        if (item.getStatus() == 2) {
            return context.getString(R.string.login_log_type_warning);
        }
        if ("REQUEST".equals(item.getStage())) {
            return context.getString(R.string.login_log_type_request);
        }
        if ("RESPONSE".equals(item.getStage())) {
            return context.getString(R.string.login_log_type_response);
        }
        if ("START".equals(item.getStage())) {
            return context.getString(R.string.login_log_type_start);
        }
        if (item.getStatus() == 1) {
            return context.getString(R.string.login_log_type_success);
        }
        return context.getString(R.string.login_log_type_processing);
    }

    private int getLogTypeColor(int status) {
        // Color looks only at status, unlike the label, so a REQUEST row with status 1 is labelled
        // request but colored green.
        if (status == 3) {
            return context.getResources().getColor(com.ixsalia.db.R.color.red_color_10500);
        }
        if (status == 2) {
            return context.getResources().getColor(com.ixsalia.db.R.color.caveat_text_color_clothes);
        }
        if (status == 1) {
            return context.getResources().getColor(com.ixsalia.db.R.color.green_color_10500);
        }
        return context.getResources().getColor(com.ixsalia.db.R.color.main_text_color);
    }
}
