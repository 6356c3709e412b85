/*
 * Dialog listing the failed kitchen print jobs held in the shared PrintMonitor, showing the
 * printer, failure time and a text summary for each. Every show reloads the list from a snapshot.
 * Delete clears the monitor and reloads. Reprint removes each job, submits a new print job for it
 * through the print manager, and closes the dialog. A reprint that fails again is recorded as a
 * new entry with a fresh time, and each status change is passed to PrintMonitor2.
 */
package com.ixsalia.print.monitor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.dialog.BaseDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 打印失败的厨打单：逐条列出（打印机、失败时间、内容），可全部重打或全部删除。
 * 重打时先从失败列表里去掉，再次失败会重新记入。
 */
public class KitchenPrintFailedDialog extends BaseDialog {
    private final PrintMonitor monitor;
    private final ListView listView;
    private final TextView emptyView;
    private final ArrayAdapter<FailedPrintJob> adapter;

    public KitchenPrintFailedDialog(Context context) {
        super(context, R.layout.dialog_kitchen_print_failed);
        monitor = PrintFailureRecorder.getMonitor(context);
        listView = contentView.findViewById(R.id.kitchen_failed_list);
        emptyView = contentView.findViewById(R.id.kitchen_failed_empty);
        // Created once and shared by every row; it is only used from getView.
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        // simple_list_item_2 has two text views. The adapter is told to use text1, and getView
        // overwrites both with the printer line and the summary.
        adapter = new ArrayAdapter<FailedPrintJob>(context, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                FailedPrintJob job = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getContext().getString(R.string.kitchen_print_failed_item,
                        job.getPrinterInfo().toString(), timeFormat.format(new Date(job.getFailedTime()))));
                ((TextView) view.findViewById(android.R.id.text2)).setText(summary(job));
                return view;
            }
        };
        listView.setAdapter(adapter);
        contentView.findViewById(R.id.kitchen_failed_close).setOnClickListener(v -> dismiss());
        contentView.findViewById(R.id.kitchen_failed_delete).setOnClickListener(v -> {
            monitor.clear();
            refresh();
        });
        contentView.findViewById(R.id.kitchen_failed_reprint).setOnClickListener(v -> {
            reprintAll();
            dismiss();
        });
    }

    @Override
    public void show() {
        refresh();
        super.show();
    }

    private void refresh() {
        List<FailedPrintJob> jobs = monitor.getFailedJobs();
        adapter.clear();
        adapter.addAll(jobs);
        // Exactly one of the list and the empty view is shown, both decided from the same
        // snapshot.
        listView.setVisibility(jobs.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(jobs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void reprintAll() {
        final PrintFailureRecorder recorder = PrintFailureRecorder.getInstance(getContext());
        // The loop iterates a copy, so removing from the monitor inside it is allowed.
        for (FailedPrintJob failed : monitor.getFailedJobs()) {
            // Removed before resubmitting, so a second failure adds a new entry through the
            // callback instead of keeping the old one.
            monitor.remove(failed);
            PrintJob job = PrintManager.INSTANCE.getPrinter(failed.getPrinterInfo()).createJob(failed.getContents());
            job.setStatusCallback((printJob, status) -> {
                if (status == PrintJob.STATUS_FAILED) {
                    recorder.record(new FailedPrintJob(printJob.getPrinterInfo(), printJob.getContents()));
                }
                // Called for every status change, not just failures, so PrintMonitor2 sees the job
                // while it is active and again when it ends.
                PrintMonitor2.getInstance().track(printJob);
            });
            PrintManager.INSTANCE.print(job);
        }
    }

    // 内容的前几行文字
    private static String summary(FailedPrintJob job) {
        StringBuilder text = new StringBuilder();
        // Joins the text of all non-null contents, trims it, and keeps the first four lines joined
        // by " / ". For example, "Table 5\nRice x2\nTea\nSoup\nCake" gives "Table 5 / Rice x2 /
        // Tea / Soup".
        for (int i = 0; i < job.getContents().size(); i++) {
            if (job.getContents().get(i) != null) {
                text.append(job.getContents().get(i).getText());
            }
        }
        String[] lines = text.toString().trim().split("\n");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < lines.length && i < 4; i++) {
            if (result.length() > 0) {
                result.append(" / ");
            }
            result.append(lines[i].trim());
        }
        return result.toString();
    }
}
