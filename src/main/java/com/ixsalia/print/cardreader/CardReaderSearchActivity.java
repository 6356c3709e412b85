/*
 * Lists attached USB devices and bonded Bluetooth devices as candidate card readers and lets a tap
 * toggle each one in or out of the stored selection. Rows ask CardReaderManager on every draw
 * whether a reader is selected, so the subtitle follows storage rather than a local flag.
 * Selecting a reader also asks CardReaderHelper to connect to it, while deselecting only removes
 * it from storage. The title-bar action and onCreate both run search(), which rebuilds the adapter
 * from scratch.
 */
package com.ixsalia.print.cardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * 读卡器：搜索接着的 USB 设备和已配对的蓝牙设备，点一台选用（再点取消），选用的读卡器收银时连接读卡。
 */
public class CardReaderSearchActivity extends ActivityRoot {
    private ArrayAdapter<CardReader> adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_device_list);
        setTitleTextView(R.string.retail_main_card_reader);
        setTitleTextViewRight(R.string.card_reader_search, v -> {
            TrackViewHelper.trackViewOnClick(v);
            search();
        });
        emptyView = findViewById(R.id.tv_devices_empty);
        // Uses the two-line system row: the name goes on top and the identifier below, wrapped in
        // the selected-marker string when the reader is stored.
        adapter = new ArrayAdapter<CardReader>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                CardReader reader = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(reader.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(isSelected(reader)
                        ? getString(R.string.card_reader_selected, reader.getIdentifier()) : reader.getIdentifier());
                return view;
            }
        };
        ListView list = findViewById(R.id.lv_devices);
        list.setAdapter(adapter);
        // Selection is decided by identifier, so a device found again by a fresh search still
        // shows as selected.
        list.setOnItemClickListener((parent, view, position, id) -> {
            CardReader reader = adapter.getItem(position);
            if (isSelected(reader)) {
                CardReaderManager.getInstance(this).removeReader(reader.getIdentifier());
            } else {
                CardReaderManager.getInstance(this).addReader(reader);
                // A connection is attempted only when a reader becomes selected, after it has been
                // stored.
                CardReaderHelper.getInstance(this).connect(reader);
            }
            // Redraws so each row's selected marker is recomputed from storage.
            adapter.notifyDataSetChanged();
        });
        search();
    }

    /**
     * Reads and parses storage on every call, and getView calls it once per drawn row.
     */
    private boolean isSelected(CardReader reader) {
        for (CardReaderSelection selection : CardReaderManager.getInstance(this).getSelections()) {
            if (selection.getReader().getIdentifier().equals(reader.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    // USB 设备的地址为十进制的 "厂商ID:产品ID"，蓝牙设备为 MAC
    private void search() {
        List<CardReader> readers = new ArrayList<>();
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            // Example: vendor 1234 and product 5678 give the identifier "1234:5678", so two
            // identical devices on different ports share one identifier.
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // getProductName may be null, in which case the system device path name is shown
                // instead.
                String name = device.getProductName();
                readers.add(new CardReader(name == null ? device.getDeviceName() : name, CardReader.TYPE_USB,
                        device.getVendorId() + ":" + device.getProductId()));
            }
        }
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        try {
            // Bonded devices are read only while Bluetooth is on. A disabled adapter adds nothing.
            if (bluetooth != null && bluetooth.isEnabled()) {
                for (BluetoothDevice device : bluetooth.getBondedDevices()) {
                    readers.add(new CardReader(device.getName(), CardReader.TYPE_BLUETOOTH, device.getAddress()));
                }
            }
        } catch (SecurityException e) {
            // 没有蓝牙权限时只列 USB 设备
        }
        // Replaces the previous results entirely. Stored readers that are no longer attached drop
        // out of the list but stay selected in storage.
        adapter.clear();
        adapter.addAll(readers);
        // The empty hint shows only when neither USB nor Bluetooth gave a device.
        emptyView.setVisibility(readers.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
