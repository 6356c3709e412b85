/*
 * Shows a sample kitchen ticket, opens the screen for choosing product categories that kitchen
 * tickets skip, and sends a test ticket to every kitchen printer. Both the preview and the test
 * print take their contents from KitchenPrintModel.buildSampleContents, so they follow the same
 * layout rules.
 */
package com.ixsalia.print.usage.kitchen;

import android.os.Bundle;
import android.widget.TextView;

import com.ixsalia.pos.settings.KitchenPrintSetting;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.kitchen.model.KitchenPrintModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.common.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 厨房打印设置：示例厨打单的预览、不打印的商品分类（厨房打印设置页）和打印测试（发给各台厨房打印机）。
 */
public class KitchenPreviewActivity extends ActivityRoot {
    private TextView previewText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_kitchen_preview);
        setTitleTextView(R.string.printer_page_kitchen);
        previewText = findViewById(R.id.tv_preview);
        findViewById(R.id.layout_kitchen_types).setOnClickListener(new ActivityStartClickListener(this, KitchenPrintSetting.class));
        findViewById(R.id.btn_test_print).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            printTest();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview is rebuilt on every resume, so a change to kitchen printers or paper width
        // shows up when the user returns. The sample is laid out for the first kitchen printer,
        // and only the text of the first content is displayed.
        ArrayList<PrintContent> contents = KitchenPrintModel.getInstance(this).buildSampleContents();
        previewText.setText(contents.get(0).getText());
    }

    private void printTest() {
        List<PrinterInfo> printers = KitchenPrintModel.getInstance(this).getPrinters();
        // With no kitchen printer, a toast is shown and nothing is sent.
        if (printers.isEmpty()) {
            ToastUtil.INSTANCE.showToast(R.string.kitchen_preview_no_printer);
            return;
        }
        // The contents are built once and shared, and each printer gets its own job through
        // PrintManager.
        ArrayList<PrintContent> contents = KitchenPrintModel.getInstance(this).buildSampleContents();
        for (PrinterInfo printer : printers) {
            PrintManager.INSTANCE.print(PrintManager.INSTANCE.getPrinter(printer).createJob(contents));
        }
    }
}
