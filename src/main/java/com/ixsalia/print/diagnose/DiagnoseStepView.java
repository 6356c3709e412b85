/*
 * Binds one diagnostic task to three text views and redraws them from each Result the task
 * reports. The task calls back on the runner's worker thread, so bind forwards every result to the
 * UI thread before touching the views.
 */
package com.ixsalia.print.diagnose;

import android.view.View;
import android.widget.TextView;

import com.ixsalia.print.util.UiThreadUtil;
import com.ixsalia.rhodolite.R;

/**
 * 诊断一步的显示：名称、状态（等待、检查中、通过、未通过）和结果说明。
 */
public class DiagnoseStepView {
    private final TextView titleText;
    private final TextView statusText;
    private final TextView messageText;

    public DiagnoseStepView(View stepLayout) {
        titleText = stepLayout.findViewById(R.id.tv_step_title);
        statusText = stepLayout.findViewById(R.id.tv_step_status);
        messageText = stepLayout.findViewById(R.id.tv_step_message);
    }

    public void bind(DiagnoseTask task) {
        titleText.setText(task.getTitle());
        show(task.getResult());
        // Replaces any listener set earlier on the task, so a task updates only the last view
        // bound to it.
        task.setListener((t, result) -> UiThreadUtil.runOnUiThread(() -> show(result)));
    }

    private void show(DiagnoseTask.Result result) {
        String[] statuses = statusText.getResources().getStringArray(R.array.diagnose_step_statuses);
        // The status code indexes the string array directly, so the array order must match
        // STATUS_WAITING through STATUS_FAILED (0 to 3).
        statusText.setText(statuses[result.status]);
        // Red for failed, green for success, and the hint color for waiting and running.
        statusText.setTextColor(statusText.getResources().getColor(result.status == DiagnoseTask.STATUS_FAILED
                ? R.color.red_color_1033 : result.status == DiagnoseTask.STATUS_SUCCESS ? R.color.green_color_10500 : R.color.pos_hint_text));
        messageText.setText(result.message);
    }
}
