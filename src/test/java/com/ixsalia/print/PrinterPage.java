package com.ixsalia.print;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixsalia.main.PosActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/** Test helper: the settings' 打印与设备 page opened from the POS screen, and what a label printer received. */
final class PrinterPage {
    private PrinterPage() {
    }

    /** Presses 设置 on the POS screen; the settings open on their first page, 打印与设备. */
    static MainSetting open(Session session) throws Exception {
        PosActivity pos = session.openPos();
        pos.findViewById(R.id.llSetting).performClick();
        return Screens.follow(pos);
    }

    /** Taps a row of the page and returns the screen it opened. */
    static <T extends Activity> T row(MainSetting setting, int rowId) throws Exception {
        setting.findViewById(rowId).performClick();
        return Screens.follow(setting);
    }

    /** The Code 128 barcode in the first TSPL BITMAP of what a label printer received (bit 1 is white). */
    static String barcode(byte[] received) throws Exception {
        String text = new String(received, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("BITMAP ");
        String[] fields = text.substring(start + 7).split(",", 6);
        int widthBytes = Integer.parseInt(fields[2].trim());
        int height = Integer.parseInt(fields[3].trim());
        int data = start + 7 + fields[0].length() + fields[1].length() + fields[2].length() + fields[3].length() + fields[4].length() + 5;
        int[] pixels = new int[widthBytes * 8 * height];
        for (int i = 0; i < pixels.length; i++) {
            boolean white = (received[data + i / 8] & (0x80 >> (i % 8))) != 0;
            pixels[i] = white ? 0xFFFFFFFF : 0xFF000000;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, true);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.CODE_128));
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(widthBytes * 8, height, pixels))), hints).getText();
    }
}
