/*
 * Decodes QR codes from Android bitmaps with a single ZXing reader. The constructor configures it
 * once to look only for QR codes in the builder's character set. decodeBitmap reuses that reader
 * and resets it after each attempt.
 */
package com.ixsalia.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class QrCodeDecoder {

    public final static String TAG;

    static {
        TAG = "QrCodeDecoder";
    }

    public static class QrCodeDecoderBuilder {
        /**
         * Defaults to UTF-8 and is handed to the reader as the character-set hint.
         */
        private String charset = "UTF-8";

        public QrCodeDecoder build() {
            return new QrCodeDecoder(this);
        }
    }

    private final MultiFormatReader reader;

    private QrCodeDecoder(QrCodeDecoderBuilder builder) {
        Map hints = new EnumMap(DecodeHintType.class);
        Collection decodeFormats = new ArrayList();
        decodeFormats.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        hints.put(DecodeHintType.CHARACTER_SET, builder.charset);
        reader = new MultiFormatReader();
        reader.setHints(hints);
    }

    public String decodeBitmap(Bitmap bitmap) {
        long start = System.currentTimeMillis();
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();
        // One ARGB int per pixel, so a 1000 by 1000 bitmap needs a million-entry buffer.
        int[] pixels = new int[sourceWidth * sourceHeight];
        bitmap.getPixels(pixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        RGBLuminanceSource source = new RGBLuminanceSource(sourceWidth, sourceHeight, pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        String result = null;
        try {
            // decodeWithState applies the hints set in the constructor; when no QR code is found
            // the result stays null. Because the reader holds state, one decoder should not be
            // used from several threads at once.
            Result decodeResult = reader.decodeWithState(binaryBitmap);
            long end = System.currentTimeMillis();
            Log.d(TAG, "QRCode decode in " + (end - start) + "ms");
            Log.d(TAG, decodeResult.toString());
            result = decodeResult.getText();
        } catch (NotFoundException e) {
            Log.w(TAG, e);
        } finally {
            reader.reset();
        }
        return result;
    }
}
