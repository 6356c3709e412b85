/*
 * Builds byte commands for a serial customer display and writes them to the device file named in
 * settings. displayAmount, show and clear each build a command and pass it to send. send reads the
 * port path at call time and queues the write on one daemon thread, so the file I/O runs off the
 * caller's thread and in call order. Each write opens the device file, writes and closes it again.
 * Failures are logged and dropped.
 */
package com.ixsalia.pos.hardware.display;

import android.text.TextUtils;
import android.util.Log;

import com.ixsalia.basic.RootApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 顾客显示屏（客显）：接在串口上的数字显示屏，串口设备文件在设置里（如 /dev/ttyS1），没有设置时不显示。
 * 指令：ESC s n 点亮指示灯（1 单价，2 总计，3 收款，4 找零），ESC Q A 数字 CR 显示数字，CLR 清屏。
 * 写串口在后台线程上依次进行。
 */
public class CustomerDisplay {
    private static final String TAG = "CustomerDisplay";
    private static final byte ESC = 0x1B;
    private static final byte CLR = 0x0C;
    private static final byte CR = 0x0D;

    public static final char LAMP_PRICE = '1';
    public static final char LAMP_TOTAL = '2';
    public static final char LAMP_COLLECT = '3';
    public static final char LAMP_CHANGE = '4';

    private static final CustomerDisplay INSTANCE = new CustomerDisplay();

    /**
     * A single-thread executor runs commands in the order they were submitted, so one command's
     * bytes are not interleaved with another's. The daemon flag lets the process exit without
     * waiting for pending writes.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "customer-display");
        thread.setDaemon(true);
        return thread;
    });

    private CustomerDisplay() {
    }

    public static CustomerDisplay getInstance() {
        return INSTANCE;
    }

    /**
     * 显示一个金额，指示灯不变。
     */
    public void displayAmount(String amount) {
        send(amountCommand(amount));
    }

    /**
     * 点亮指示灯并显示金额。
     */
    public void show(char lamp, String amount) {
        byte[] digits = amountCommand(amount);
        // Example: lamp '2' with amount "8.88" gives ESC 's' '2' followed by ESC 'Q' 'A' '8' '.'
        // '8' '8' CR, which is 3 + 8 = 11 bytes.
        byte[] command = new byte[3 + digits.length];
        command[0] = ESC;
        command[1] = 's';
        command[2] = (byte) lamp;
        System.arraycopy(digits, 0, command, 3, digits.length);
        send(command);
    }

    public void clear() {
        send(new byte[]{CLR});
    }

    // 显示屏只认数字、小数点和负号
    private static byte[] amountCommand(String amount) {
        StringBuilder digits = new StringBuilder();
        if (amount != null) {
            for (char c : amount.toCharArray()) {
                // Every other character, such as a currency sign or a thousands comma, is dropped.
                // A null amount gives an empty number.
                if ((c >= '0' && c <= '9') || c == '.' || c == '-') {
                    digits.append(c);
                }
            }
        }
        byte[] text = digits.toString().getBytes(StandardCharsets.US_ASCII);
        // The 4 extra slots are the three header bytes before the digits and the trailing CR after
        // them.
        byte[] command = new byte[4 + text.length];
        command[0] = ESC;
        command[1] = 'Q';
        command[2] = 'A';
        System.arraycopy(text, 0, command, 3, text.length);
        command[command.length - 1] = CR;
        return command;
    }

    private void send(final byte[] command) {
        final String port = RootApplication.getDbHelper().getCustomerDisplayPort();
        // No port configured means no display, so nothing is queued.
        if (TextUtils.isEmpty(port)) {
            return;
        }
        writer.execute(() -> {
            // The file is opened for each command, and try-with-resources closes it even when the
            // write throws.
            try (OutputStream out = new FileOutputStream(port)) {
                out.write(command);
                out.flush();
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "customer display not written: " + port, e);
            }
        });
    }
}
