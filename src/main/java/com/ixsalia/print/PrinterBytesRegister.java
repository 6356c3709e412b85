/*
 * Holds one callback that receives raw print command bytes. Anything submitted while the callback
 * is null is kept in pending and handed out in submission order by the next non-null setCallback.
 * Both submit and setCallback read or swap the callback and queue under the instance lock. They
 * call the callback after leaving the lock, on the caller's thread.
 */
package com.ixsalia.print;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 待打印的原始指令（已编好的 ESC/POS 等）的登记处：登记的指令交给收银界面设置的回调打印；
 * 还没有回调时先存着，设置回调后依次交出。
 */
public class PrinterBytesRegister {
    private static PrinterBytesRegister instance;

    private final Context context;
    private final List<PrinterBytes> pending = new ArrayList<>();
    private PrinterBytesCallback callback;

    private PrinterBytesRegister(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PrinterBytesRegister getInstance(Context context) {
        // A call with a different application context builds a fresh register. The new one starts
        // with no callback and an empty queue.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PrinterBytesRegister(context);
        }
        return instance;
    }

    public void setCallback(PrinterBytesCallback callback) {
        List<PrinterBytes> waiting;
        synchronized (this) {
            this.callback = callback;
            if (callback == null) {
                return;
            }
            // Copying and clearing while still locked means each queued item is delivered exactly
            // once. A null callback only stops delivery, and later submissions queue again until a
            // non-null one is set.
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (PrinterBytes bytes : waiting) {
            callback.onPrinterBytes(bytes);
        }
    }

    /**
     * 登记一段要打印的指令。
     */
    public void submit(PrinterBytes bytes) {
        PrinterBytesCallback current;
        synchronized (this) {
            current = callback;
            if (current == null) {
                pending.add(bytes);
                return;
            }
        }
        current.onPrinterBytes(bytes);
    }

    public interface PrinterBytesCallback {
        void onPrinterBytes(PrinterBytes printerBytes);
    }

    /**
     * 一段原始打印指令和要发往的打印机用途。
     */
    public static class PrinterBytes {
        private final byte[] data;
        private final PrinterUsage2 usage;

        public PrinterBytes(byte[] data, PrinterUsage2 usage) {
            this.data = data;
            this.usage = usage;
        }

        public byte[] getData() {
            return data;
        }

        public PrinterUsage2 getUsage() {
            return usage;
        }
    }
}
