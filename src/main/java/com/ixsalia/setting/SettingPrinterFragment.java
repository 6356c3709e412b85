/*
 * Builds the printer and hardware settings screen. Each row opens one setup activity: printers,
 * receipt, tag, kitchen and barcode printing, barcode tags, card reader, customer display, dual
 * screen, scale or USB devices. Visibility is decided in order. First the kitchen row follows the
 * app setting. Then the lite-version check hides the tag, kitchen and scale rows whatever that
 * setting says. Last, the USB row follows its own enabled flag in AppSettings.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.config.AppSettings;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.pos.hardware.CustomerDisplaySettingActivity;
import com.ixsalia.print.PrinterSettingsActivity;
import com.ixsalia.print.barcode.BarcodeTagActivity;
import com.ixsalia.print.barcode.TagPrintActivity;
import com.ixsalia.print.cardreader.CardReaderSearchActivity;
import com.ixsalia.print.retailDualscreen.DualScreenSettingsActivity;
import com.ixsalia.print.usage.kitchen.KitchenPreviewActivity;
import com.ixsalia.print.usage.receipt.ReceiptPreviewActivity;
import com.ixsalia.print.usage.tag.TagPreviewActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.scale.activty.ScaleSettingActivity;
import com.ixsalia.ui.FragmentRoot;
import com.ixsalia.usbdevice.UsbDeviceListActivity;

/**
 * 设置 - 打印机设置
 */
public class SettingPrinterFragment extends FragmentRoot {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pos_setting_printer, null);
        View printerSettingLayout = view.findViewById(R.id.printers_l);
        printerSettingLayout.findViewById(R.id.printers).setOnClickListener(new ActivityLauncherListener(getActivity(), PrinterSettingsActivity.class, null));
        printerSettingLayout.findViewById(R.id.usage_receipt).setOnClickListener(new ActivityLauncherListener(getActivity(), ReceiptPreviewActivity.class, null));
        printerSettingLayout.findViewById(R.id.usage_tag).setOnClickListener(new ActivityLauncherListener(getActivity(), TagPreviewActivity.class, null));
        View kitchenPrintSetting = printerSettingLayout.findViewById(R.id.usage_kitchen);
        // Visibility is set before the listener is attached, but the lite-version check below can
        // still hide this row afterwards.
        kitchenPrintSetting.setVisibility(AppSettings.getInstance().isKitchenHidden() ? View.GONE : View.VISIBLE);
        kitchenPrintSetting.setOnClickListener(new ActivityLauncherListener(getActivity(), KitchenPreviewActivity.class, null));
        printerSettingLayout.findViewById(R.id.usage_barcode).setOnClickListener(new ActivityLauncherListener(getActivity(), TagPrintActivity.class, null));
        printerSettingLayout.findViewById(R.id.usage_barcode_tag).setOnClickListener(new ActivityLauncherListener(getActivity(), BarcodeTagActivity.class, null));
        printerSettingLayout.findViewById(R.id.card_reader).setOnClickListener(new ActivityLauncherListener(getActivity(), CardReaderSearchActivity.class, null));
        printerSettingLayout.findViewById(R.id.display_settings).setOnClickListener(new ActivityLauncherListener(getActivity(), CustomerDisplaySettingActivity.class, null));
        printerSettingLayout.findViewById(R.id.screen_settings).setOnClickListener(new ActivityLauncherListener(getActivity(), DualScreenSettingsActivity.class, null));
        View weightSetting = printerSettingLayout.findViewById(R.id.weight_setting);
        // Unlike the other rows, the scale row uses the two-argument listener form, which passes
        // no extra value.
        weightSetting.setOnClickListener(new ActivityLauncherListener(getActivity(), ScaleSettingActivity.class));
        // Runs after the kitchen setting, so it takes precedence: in the lite version the kitchen
        // row is hidden even when AppSettings does not mark the kitchen as hidden.
        if (LQKVersion.isLiteVersion()) {
            printerSettingLayout.findViewById(R.id.usage_tag).setVisibility(View.GONE);
            kitchenPrintSetting.setVisibility(View.GONE);
            weightSetting.setVisibility(View.GONE);
        }
        // The USB row sits outside printerSettingLayout, so it is looked up from the root view.
        View usbSettingLayout = view.findViewById(R.id.usbDevices);
        // Shown only when USB devices are enabled in AppSettings; otherwise GONE, so it takes no
        // space in the list.
        usbSettingLayout.setVisibility(AppSettings.getInstance().isUsbDeviceEnabled()?View.VISIBLE:View.GONE);
        usbSettingLayout.setOnClickListener(new ActivityLauncherListener(getActivity(), UsbDeviceListActivity.class, null));

        TextView receiptSettingHintTextView = view.findViewById(R.id.function_hint_printers);
        TextView bindReceiptPrinterHintTextView = view.findViewById(R.id.function_hint_usage_receipt);
        TextView bindTagPrinterHintTextView = view.findViewById(R.id.function_hint_usage_tag);
        TextView bindKitchenPrinterHintTextView = view.findViewById(R.id.function_hint_usage_kitchen);
        TextView cardReaderHintTextView = view.findViewById(R.id.function_hint_card_reader);
        TextView displaySettingHintTextView = view.findViewById(R.id.function_hint_display_settings);
        TextView screenSettingHintTextView = view.findViewById(R.id.function_hint_screen_settings);
        TextView bindTagPrinter2HintTextView = view.findViewById(R.id.function_hint_usage_barcode);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
