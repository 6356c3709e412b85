/*
 * Creates QR code bitmaps with ZXing, saves them as PNG files, and decodes text back from a
 * bitmap. saveQrCode chains encoding into the private save step. Decoding builds a fresh reader
 * per call with no hints, so it accepts any format that reader supports.
 */
package com.ixsalia.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class QrCodeUtil {

    public static final Bitmap encodeQrBitmap(String contents, int width, int height) {

        try {


            // Null or empty contents give null without calling the writer.
            if (contents == null || "".equals(contents) || contents.length() < 1) {
                return null;
            }

            Hashtable hints = new Hashtable();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Contents are encoded as UTF-8; a WriterException is logged below and null is
            // returned.
            BitMatrix mBitMatrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];

            // Each matrix cell becomes one opaque pixel, black when set and white otherwise,
            // stored row by row; with width 200, the cell at x 3, y 2 lands at index 403.
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    if (mBitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        } catch (WriterException e) {
            AppLog.error("log", "生成二维码错误" + e.getMessage());
        }

        return null;
    }


    private static boolean saveBitmap(Bitmap b, String path) {
        boolean saved = false;
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();

            // Reached only after compress, flush and close all run without an IOException; a path
            // that cannot be opened returns false with nothing logged.
            saved = true;
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            // Closes again on every path; closing a FileOutputStream that is already closed does
            // nothing.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return saved;
    }

    public static boolean saveQrCode(String contents, String path, int width, int height) {
        Bitmap bt = encodeQrBitmap(contents, width, height);
        // Empty contents or an encoding failure give false without touching the file.
        if (bt == null) {
            return false;
        }
        return saveBitmap(bt, path);
    }

    public static String decodeQrCode(Bitmap mBitmap) {
        String result = null;
        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();
        int[] pixels = new int[w * h];
        mBitmap.getPixels(pixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(mBitmap.getWidth(),
                mBitmap.getHeight(), pixels);

        BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(source));


        // A new reader with no hints is built per call and tries every format it supports.
        Reader reader = new MultiFormatReader();


        // Not-found, checksum and format errors are printed and leave the result null; a found
        // result is logged at error level under the tag "result".
        try {
            Result mResult = reader.decode(bb);
            result = mResult.getText();
            Log.e("result", mResult.getText());
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return result;
    }

}
