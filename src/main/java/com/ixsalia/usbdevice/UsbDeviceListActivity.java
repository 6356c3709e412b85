/*
 * Lists the attached USB devices that UsbDeviceIdentifier reports. Each device gets one text row
 * built from its name, its address and a type label taken from the usb_device_types array. Rows
 * are added as results arrive through the callback, and the first result hides the empty-state
 * view.
 */
package com.ixsalia.usbdevice;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixsalia.print.UsbDeviceIdentifier;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;

/**
 * USB 设备：列出 Android 的 USB 管理器里接着的设备，每台显示名称、"厂商ID:产品ID" 和认出的类型。
 */
public class UsbDeviceListActivity extends ActivityRoot {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_device_list);
        setTitleTextView(R.string.printer_page_usb);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.lv_devices)).setAdapter(adapter);
        String[] types = getResources().getStringArray(R.array.usb_device_types);
        UsbDeviceIdentifier.getInstance(this).identify(null, info -> {
            // info.getType() is used as an index into the types array, so type values must fall
            // within that array.
            adapter.add(getString(R.string.usb_device_row, info.getName(), info.getAddress(), types[info.getType()]));
            findViewById(R.id.tv_devices_empty).setVisibility(View.GONE);
        });
    }
}
