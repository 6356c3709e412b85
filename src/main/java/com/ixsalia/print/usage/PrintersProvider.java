/*
 * Keeps the list of added printers as one JSON array in SharedPreferences. Every read deserializes
 * the stored string again, and every change reads the whole list, edits it and writes it back.
 * Printers are matched by getIdentifier, and adding one replaces any entry with the same
 * identifier. The lookups filter that list by usage, by connection type and address, or by
 * identifier. One instance is kept per application context.
 */
package com.ixsalia.print.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ixsalia.print.PrinterSelection;
import com.ixsalia.print.model.PrinterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 已添加的打印机列表，以 JSON 数组保存在 SharedPreferences（printers / printer_list）里。
 */
public class PrintersProvider {
    private static final String TAG = "PrintersProvider";
    public static final String PREFS_NAME = "printers";
    public static final String KEY_PRINTERS = "printer_list";

    /**
     * Replaced whenever a caller passes a different application context.
     */
    private static PrintersProvider instance;

    private final Context context;
    private final Gson gson = new Gson();

    private PrintersProvider(Context context) {
        // Only the application context is stored, so the singleton does not keep the caller's
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized PrintersProvider getInstance(Context context) {
        // 每个 Application 一个实例（测试里每次都会新建 Application）
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PrintersProvider(context);
        }
        return instance;
    }

    /**
     * 全部打印机，每次从存储读出；没有或读不出时为空列表。
     */
    public List<PrinterInfo> getPrinters() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_PRINTERS, null);
        // A missing or empty value gives a new empty list that the caller may change.
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // The anonymous TypeToken subclass keeps the element type, so Gson builds PrinterInfo
            // objects instead of generic maps.
            List<PrinterInfo> printers = gson.fromJson(json, new TypeToken<ArrayList<PrinterInfo>>() {
            }.getType());
            // The stored JSON literal null deserializes to null and is mapped to an empty list.
            return printers == null ? new ArrayList<>() : printers;
        } catch (JsonParseException e) {
            Log.e(TAG, "bad printer list: " + json, e);
            // Corrupt data also gives an empty list, so the next addPrinter or removePrinter saves
            // over it.
            return new ArrayList<>();
        }
    }

    /**
     * 有某种用途的打印机。
     */
    public List<PrinterInfo> getPrinters(int usage) {
        // Each call reads storage again and returns a new list.
        List<PrinterInfo> result = new ArrayList<>();
        for (PrinterInfo printer : getPrinters()) {
            if (printer.hasUsage(usage)) {
                result.add(printer);
            }
        }
        return result;
    }

    /**
     * 小票打印机
     */
    public List<PrinterInfo> getReceiptPrinters() {
        return getPrinters(PrinterInfo.USAGE_RECEIPT);
    }

    /**
     * 加一台打印机；同一设备（标识相同）已有时替换它。
     */
    public void addPrinter(PrinterInfo printer) {
        List<PrinterInfo> printers = getPrinters();
        // The replaced printer is appended at the end, so replacing an entry changes the order of
        // the list.
        removeByIdentifier(printers, printer.getIdentifier());
        printers.add(printer);
        savePrinters(printers);
    }

    public void removePrinter(PrinterInfo printer) {
        List<PrinterInfo> printers = getPrinters();
        removeByIdentifier(printers, printer.getIdentifier());
        savePrinters(printers);
    }

    private void savePrinters(List<PrinterInfo> printers) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the next getPrinters sees the change.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_PRINTERS, gson.toJson(printers)).apply();
    }

    private static void removeByIdentifier(List<PrinterInfo> printers, String identifier) {
        // Walks backwards so that removing by index does not skip the next element; every match is
        // removed.
        for (int i = printers.size() - 1; i >= 0; i--) {
            if (printers.get(i).getIdentifier().equals(identifier)) {
                printers.remove(i);
            }
        }
    }

    /**
     * 全部打印机及各自的用途。
     */
    public ArrayList<PrinterSelection> getPrinterSelections() {
        ArrayList<PrinterSelection> selections = new ArrayList<>();
        for (PrinterInfo printer : getPrinters()) {
            selections.add(new PrinterSelection(printer));
        }
        return selections;
    }

    /**
     * 这个 IP 的网络打印机，没有时为 null。
     */
    public PrinterInfo findNetPrinter(String address) {
        for (PrinterInfo printer : getPrinters()) {
            // Only network printers with exactly this address string match, and the first one in
            // the stored order is returned.
            if (printer.getConnectionType() == PrinterInfo.CONNECTION_NET && printer.getAddress().equals(address)) {
                return printer;
            }
        }
        return null;
    }

    /**
     * 按标识找打印机，没有时为 null。
     */
    public PrinterInfo findPrinter(String identifier, int usage) {
        // The usage filter is applied first, so a printer with this identifier but without the
        // usage gives null.
        for (PrinterInfo printer : getPrinters(usage)) {
            if (printer.getIdentifier().equals(identifier)) {
                return printer;
            }
        }
        return null;
    }
}
