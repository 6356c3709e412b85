/*
 * Lists the printers stored in PrintersProvider and asks PrintManager to connect each one. Under
 * every name it shows usages, paper width and connection state, and a form adds network printers.
 * While the screen is resumed, a connection observer refreshes the rows; onPause removes it.
 * Tapping a row sends a one-page test print as a PrintJob, whose status goes to PrintMonitor2 and
 * ends in a toast. Each add or delete ends with loadPrinters, which rebuilds the rows and
 * re-requests connections.
 */
package com.ixsalia.print;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.monitor.PrintMonitor2;
import com.ixsalia.print.type.net.ChangeIpPresenter;
import com.ixsalia.print.type.net.ChangeNetPrinterIpActivity;
import com.ixsalia.print.type.net.NetPrinterDiagnoseActivity;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.util.UiThreadUtil;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.SingleChoiceDialog;
import com.ixsalia.util.common.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 打印机设置：列出已添加的打印机（点击打测试页，长按删除；网络打印机长按还可诊断、修改 IP），
 * 添加网络打印机（IP、端口、纸宽、用途）。
 */
public class PrinterSettingsActivity extends ActivityRoot {
    private ListView printerList;
    private TextView emptyView;
    private ArrayAdapter<PrinterInfo> adapter;
    private EditText nameText;
    private EditText ipText;
    private EditText portText;
    private RadioGroup paperGroup;
    private CheckBox receiptCheck;
    private CheckBox kitchenCheck;
    private CheckBox tagCheck;

    /**
     * The printer name and flag are ignored because describe recomputes every row's state on
     * redraw. The refresh is posted to the UI thread because the adapter is bound to a view.
     */
    private final PrintManager.PrinterConnectionObserver connectionObserver = new PrintManager.PrinterConnectionObserver() {
        @Override
        public void onConnectionChanged(String printerName, boolean connected) {
            UiThreadUtil.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_printer_settings);
        setTitleTextView(R.string.printer_settings_title);

        printerList = findViewById(R.id.printer_list);
        emptyView = findViewById(R.id.printer_list_empty);
        nameText = findViewById(R.id.printer_name);
        ipText = findViewById(R.id.printer_ip);
        portText = findViewById(R.id.printer_port);
        paperGroup = findViewById(R.id.printer_paper);
        receiptCheck = findViewById(R.id.printer_usage_receipt);
        kitchenCheck = findViewById(R.id.printer_usage_kitchen);
        tagCheck = findViewById(R.id.printer_usage_tag);

        // The ArrayAdapter fills text1 by itself. getView then overwrites text1 with toString and
        // text2 with describe, so each subtitle reflects the connection state at bind time.
        adapter = new ArrayAdapter<PrinterInfo>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                PrinterInfo printer = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(printer.toString());
                ((TextView) view.findViewById(android.R.id.text2)).setText(describe(printer));
                return view;
            }
        };
        printerList.setAdapter(adapter);
        printerList.setOnItemClickListener((parent, view, position, id) -> printTestPage(adapter.getItem(position)));
        printerList.setOnItemLongClickListener((parent, view, position, id) -> {
            showOptions(adapter.getItem(position));
            return true;
        });
        findViewById(R.id.printer_add).setOnClickListener(v -> addPrinter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is set here and cleared with null in onPause, so list refreshes only happen
        // while the screen is in the foreground.
        PrintManager.INSTANCE.setPrinterConnectionResultObserver(connectionObserver);
        loadPrinters();
    }

    @Override
    protected void onPause() {
        PrintManager.INSTANCE.setPrinterConnectionResultObserver(null);
        super.onPause();
    }

    /**
     * Runs on every resume and after each add or delete. connect is therefore requested again for
     * printers already in the list, and only one of the empty view or the list is visible.
     */
    private void loadPrinters() {
        List<PrinterInfo> printers = PrintersProvider.getInstance(this).getPrinters();
        adapter.clear();
        adapter.addAll(printers);
        emptyView.setVisibility(printers.isEmpty() ? View.VISIBLE : View.GONE);
        printerList.setVisibility(printers.isEmpty() ? View.GONE : View.VISIBLE);
        for (PrinterInfo printer : printers) {
            PrintManager.INSTANCE.connect(printer);
        }
    }

    // 用途、纸宽和最近一次连接的结果
    private String describe(PrinterInfo printer) {
        // Usage labels come in enum order. For example, a connected printer with receipt and
        // kitchen flags and 80 mm paper reads "<receipt> <kitchen> 80mm  <connected>".
        StringBuilder text = new StringBuilder();
        for (PrinterUsage2 usage : new PrinterSelection(printer).getUsages()) {
            text.append(getString(usageName(usage))).append(' ');
        }
        text.append(printer.getPaperWidth()).append("mm  ");
        // Any printer that isConnected does not report as connected is labelled unknown, not
        // disconnected.
        text.append(getString(PrintManager.INSTANCE.isConnected(printer)
                ? R.string.printer_settings_state_connected : R.string.printer_settings_state_unknown));
        return text.toString();
    }

    private static int usageName(PrinterUsage2 usage) {
        // KITCHEN and TAG have their own labels. RECEIPT, and any value added later, falls through
        // to the receipt label.
        switch (usage) {
            case KITCHEN:
                return R.string.printer_settings_usage_kitchen;
            case TAG:
                return R.string.printer_settings_usage_tag;
            default:
                return R.string.printer_settings_usage_receipt;
        }
    }

    private void addPrinter() {
        // A blank or non-numeric port becomes -1, so it fails the same range check as a bad
        // number. For example, "9100" passes, while "0", "70000" or "abc" shows the invalid toast,
        // as does an IP that Patterns.IP_ADDRESS rejects.
        String ip = ipText.getText().toString().trim();
        int port;
        try {
            port = Integer.parseInt(portText.getText().toString().trim());
        } catch (NumberFormatException e) {
            port = -1;
        }
        if (!Patterns.IP_ADDRESS.matcher(ip).matches() || port <= 0 || port > 65535) {
            ToastUtil.instance.showToast(this, getString(R.string.printer_settings_ip_invalid));
            return;
        }
        // The checked usages are ORed into one bitmask, so receipt plus tag gives USAGE_RECEIPT |
        // USAGE_TAG. Nothing checked gives 0, which is rejected below.
        int usages = (receiptCheck.isChecked() ? PrinterInfo.USAGE_RECEIPT : 0)
                | (kitchenCheck.isChecked() ? PrinterInfo.USAGE_KITCHEN : 0)
                | (tagCheck.isChecked() ? PrinterInfo.USAGE_TAG : 0);
        if (usages == 0) {
            ToastUtil.instance.showToast(this, getString(R.string.printer_settings_usage_empty));
            return;
        }
        String name = nameText.getText().toString().trim();
        // A blank name falls back to the IP as the display name.
        PrinterInfo printer = new PrinterInfo(TextUtils.isEmpty(name) ? ip : name, PrinterInfo.CONNECTION_NET, ip, port, usages);
        // Paper width is 80 only when the 80 mm button is checked. Any other state, including
        // nothing checked, gives 58.
        printer.setPaperWidth(paperGroup.getCheckedRadioButtonId() == R.id.printer_paper_80 ? 80 : 58);
        PrintersProvider.getInstance(this).addPrinter(printer);
        ToastUtil.instance.showToast(this, getString(R.string.printer_settings_added));
        // Only name and IP are cleared. Port, paper width and usage boxes keep their values for
        // the next entry.
        nameText.setText("");
        ipText.setText("");
        loadPrinters();
    }

    // 网络打印机可以删除、诊断和修改 IP，其他打印机只能删除
    private void showOptions(final PrinterInfo printer) {
        // Printers that are not networked skip the choice dialog and go straight to delete
        // confirmation.
        if (printer.getConnectionType() != PrinterInfo.CONNECTION_NET) {
            confirmDelete(printer);
            return;
        }
        CharSequence[] options = {getString(R.string.printer_settings_option_delete),
                getString(R.string.printer_settings_option_diagnose), getString(R.string.printer_settings_option_change_ip)};
        // Positions 0, 1 and 2 follow the order of the options array, so reordering the array
        // means changing these indices too.
        new SingleChoiceDialog(this, options, (dialog, position, item) -> {
            if (position == 0) {
                confirmDelete(printer);
            } else if (position == 1) {
                NetPrinterDiagnoseActivity.start(this, printer.getAddress());
            } else {
                // The change-IP screen gets the printer's current address under
                // ChangeIpPresenter.KEY_IP.
                startActivity(new Intent(this, ChangeNetPrinterIpActivity.class).putExtra(ChangeIpPresenter.KEY_IP, printer.getAddress()));
            }
        }).show();
    }

    private void confirmDelete(final PrinterInfo printer) {
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // The row disappears only because loadPrinters reloads from the provider after the
                // removal.
                PrintersProvider.getInstance(PrinterSettingsActivity.this).removePrinter(printer);
                loadPrinters();
            }
        });
        // The printer's toString fills the placeholder in the confirmation text.
        dialog.setMessage(getString(R.string.printer_settings_delete_confirm, printer.toString()));
        dialog.show();
    }

    private void printTestPage(PrinterInfo printer) {
        // The page has a centred double-height, double-width title, the printer name and the same
        // describe line as the list row (state at print time). A timestamp follows, then four feed
        // lines and a cut. All of it goes out as one PrintContent in a single job.
        PrintContent.PrintContentBuilder builder = new PrintContent.PrintContentBuilder();
        builder.addText(getString(R.string.printer_settings_test_title), PrintContent.STYLE_DOUBLE_HEIGHT | PrintContent.STYLE_DOUBLE_WIDTH, PrintContent.ALIGN_CENTER);
        builder.addLine(printer.toString());
        builder.addLine(describe(printer));
        builder.addLine(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        builder.feed(4);
        builder.cut();
        java.util.ArrayList<PrintContent> contents = new java.util.ArrayList<>();
        contents.add(builder.build());
        PrintJob job = PrintManager.INSTANCE.getPrinter(printer).createJob(contents);
        // Every status reported here is passed to PrintMonitor2.track. The toast and list refresh
        // happen only once the job isCompleted: STATUS_SUCCESS shows "sent" and any other final
        // status shows "failed".
        job.setStatusCallback((printJob, status) -> {
            PrintMonitor2.getInstance().track(printJob);
            if (printJob.isCompleted()) {
                UiThreadUtil.runOnUiThread(() -> {
                    ToastUtil.instance.showToast(PrinterSettingsActivity.this, getString(status == PrintJob.STATUS_SUCCESS
                            ? R.string.printer_settings_test_sent : R.string.printer_settings_test_failed));
                    adapter.notifyDataSetChanged();
                });
            }
        });
        PrintManager.INSTANCE.print(job);
    }
}
