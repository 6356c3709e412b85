/*
 * Lets the user type the serial device path for the customer display and saves it to the
 * preference store. The test button saves first and then shows a fixed test amount, so the test
 * goes to the path that was just typed.
 */
package com.ixsalia.pos.hardware;

import android.os.Bundle;
import android.widget.EditText;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.pos.hardware.display.DisplayHardware;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.common.ToastUtil;

/**
 * 客显设置：顾客显示屏接的串口设备（如 /dev/ttyS1），为空时不用客显；测试在客显上显示 8.88。
 */
public class CustomerDisplaySettingActivity extends ActivityRoot {
    private static final String TEST_AMOUNT = "8.88";

    private EditText portEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_customer_display_setting);
        setTitleTextView(R.string.printer_page_display);
        setTitleTextViewRight(com.ixsalia.meituan.R.string.pos_save, v -> {
            TrackViewHelper.trackViewOnClick(v);
            // The toast follows save without checking any result.
            save();
            ToastUtil.INSTANCE.showToast(R.string.pos_toast_save_suc);
        });
        portEdit = findViewById(R.id.et_display_port);
        portEdit.setText(RootApplication.getDbHelper().getCustomerDisplayPort());
        findViewById(R.id.btn_display_test).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // Saving before the test matters because CustomerDisplay.send reads the port from the
            // preference store at call time, not from this field.
            save();
            DisplayHardware.getTotalDisplay().show(TEST_AMOUNT);
        });
    }

    private void save() {
        // Trimmed so that a path typed with surrounding spaces still opens. An empty result turns
        // the display off, because send skips writing when the stored port is empty.
        RootApplication.getDbHelper().setCustomerDisplayPort(portEdit.getText().toString().trim());
    }
}
