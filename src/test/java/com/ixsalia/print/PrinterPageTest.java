/*
 * Robolectric UI test, run on a 1280×800 landscape configuration with native graphics, that opens
 * the settings page from a logged-in session and walks its printing and device rows. A fresh
 * session is logged in before the test and closed after it, so no state carries between runs. For
 * every row it checks the class of the screen that opens and saves a screenshot of it.
 */
package com.ixsalia.print;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ixsalia.pos.hardware.CustomerDisplaySettingActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.print.barcode.BarcodeTagActivity;
import com.ixsalia.print.barcode.TagPrintActivity;
import com.ixsalia.print.cardreader.CardReaderSearchActivity;
import com.ixsalia.print.retailDualscreen.DualScreenSettingsActivity;
import com.ixsalia.print.usage.kitchen.KitchenPreviewActivity;
import com.ixsalia.print.usage.receipt.ReceiptPreviewActivity;
import com.ixsalia.print.usage.tag.TagPreviewActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.setting.scale.activty.ScaleSettingActivity;
import com.ixsalia.usbdevice.UsbDeviceListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedHashMap;
import java.util.Map;

/** 设置 opens on the 打印与设备 page, and each of its rows opens its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterPageTest {
    Session session;

    @Before
    public void logIn() throws Exception {
        session = Session.logIn();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        // The page's own screenshot is taken before any row is tapped, so it shows the page as
        // first opened.
        MainSetting setting = PrinterPage.open(session);
        Screens.shot(setting, "printer-0-page");

        // A LinkedHashMap keeps the rows in insertion order, so they are tapped and their
        // screenshots taken in the order listed here; a HashMap would visit them in hash order.
        Map<Integer, Class<? extends Activity>> rows = new LinkedHashMap<>();
        rows.put(R.id.printers, PrinterSettingsActivity.class);
        rows.put(R.id.usage_receipt, ReceiptPreviewActivity.class);
        rows.put(R.id.usage_tag, TagPreviewActivity.class);
        rows.put(R.id.usage_kitchen, KitchenPreviewActivity.class);
        rows.put(R.id.usage_barcode, TagPrintActivity.class);
        rows.put(R.id.usage_barcode_tag, BarcodeTagActivity.class);
        rows.put(R.id.card_reader, CardReaderSearchActivity.class);
        rows.put(R.id.display_settings, CustomerDisplaySettingActivity.class);
        rows.put(R.id.screen_settings, DualScreenSettingsActivity.class);
        rows.put(R.id.weight_setting, ScaleSettingActivity.class);
        rows.put(R.id.usbDevices, UsbDeviceListActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> row : rows.entrySet()) {
            Activity screen = PrinterPage.row(setting, row.getKey());
            // Compares the exact class, so a subclass of the expected screen would fail the check.
            assertEquals(row.getValue(), screen.getClass());
            // Screenshots are named after the opened class, so each row leaves its own file.
            Screens.shot(screen, "printer-" + screen.getClass().getSimpleName());
        }
    }
}
