/*
 * Builds kitchen tickets for settled orders, for placed orders and for a sample, each laid out for
 * one kitchen printer with a large table number and large item names and quantities. The public
 * builders collect Line entries (name, quantity, note), skip products whose category id is in the
 * saved not-print list, and hand the lines to build. build returns null when no line is left. The
 * not-print list is read and written as one string list in the database helper under NOT_PRINT,
 * wrapped in KitchenPrintSettings. The shared instance is replaced whenever a different
 * application context is passed in.
 */
package com.ixsalia.print.usage.kitchen.model;

import android.content.Context;
import android.text.TextUtils;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.order.entity.OrderProduct;
import com.ixsalia.pos.hold.PrintOrderContext;
import com.ixsalia.pos.model.orders.SettleOrderDetail;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintTextFormat;
import com.ixsalia.print.usage.PrintUsageSettings;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.rhodolite.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 厨打单：给后厨的出品单，大字打印桌号、菜名和数量，每台厨房打印机一张。
 * 厨打设置里不打印的分类（偏好 NOT_PRINT）的商品不上厨打单。
 */
public class KitchenPrintModel {
    // 厨打设置里不打印的分类，与厨房打印设置页保存的同名偏好相同
    private static final String KEY_NOT_PRINT = "NOT_PRINT";

    /**
     * Shared instance. getInstance swaps it out when the application context it holds is no longer
     * the current one.
     */
    private static KitchenPrintModel instance;

    private final Context context;

    private KitchenPrintModel(Context context) {
        // Holding the application context instead of the caller keeps this long-lived singleton
        // from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized KitchenPrintModel getInstance(Context context) {
        // 每个 Application 一个实例（测试里每次都会新建 Application）
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new KitchenPrintModel(context);
        }
        return instance;
    }

    public List<PrinterInfo> getPrinters() {
        return PrintersProvider.getInstance(context).getPrinters(PrinterInfo.USAGE_KITCHEN);
    }

    public KitchenPrintSettings getSettings() {
        // Each call reads the list fresh and wraps it in a new object. Edits to the returned list
        // persist only after they are passed to saveSettings.
        return new KitchenPrintSettings(RootApplication.getDbHelper().getStringList(KEY_NOT_PRINT));
    }

    public void saveSettings(PrintUsageSettings settings) {
        // The cast means only a KitchenPrintSettings may be passed; any other PrintUsageSettings
        // throws ClassCastException.
        RootApplication.getDbHelper().saveStringList(KEY_NOT_PRINT, ((KitchenPrintSettings) settings).getNotPrintTypeIds());
    }

    /**
     * 示例厨打单，按第一台厨房打印机（没有时按 58 mm 纸）排版，用于预览和打印测试。
     */
    public ArrayList<PrintContent> buildSampleContents() {
        List<PrinterInfo> printers = getPrinters();
        // With no kitchen printer, a placeholder PrinterInfo with empty fields is created only so
        // build can read a paper width from it.
        PrinterInfo printer = printers.isEmpty() ? new PrinterInfo("", PrinterInfo.CONNECTION_NET, "", 0, PrinterInfo.USAGE_KITCHEN) : printers.get(0);
        List<Line> lines = new ArrayList<>();
        for (String name : context.getResources().getStringArray(R.array.print_receipt_sample_products)) {
            // Every sample product has quantity 1 and no note. The sample is not filtered by the
            // not-print categories.
            lines.add(new Line(name, 1, ""));
        }
        // Uses table "8", order "0001" and the current time with no remark. Extras are null, so
        // the time line is printed.
        return build(printer, "8", "0001", new Date(), lines, "", null);
    }

    /**
     * 结算单的厨打内容；这台打印机不是厨房打印机或没有要打的商品时为 null。
     */
    public ArrayList<PrintContent> buildSettleContents(SettleOrderDetail detail, String printerIdentifier) {
        PrinterInfo printer = PrintersProvider.getInstance(context).findPrinter(printerIdentifier, PrinterInfo.USAGE_KITCHEN);
        // The identifier does not match a kitchen printer, so this printer gets no kitchen ticket.
        if (printer == null) {
            return null;
        }
        List<Line> lines = new ArrayList<>();
        List<String> notPrintTypes = getSettings().getNotPrintTypeIds();
        for (HashMap<String, Object> item : detail.items) {
            // Settle items are matched on nProductType converted to text, while order products
            // below are matched on categoryId. Both are checked against the same list of ids.
            if (notPrintTypes.contains(PrintTextFormat.toText(item.get("nProductType")))) {
                continue;
            }
            // For example, colour "Red" and size "L" give "Red/L", and two empty parts give "".
            String spec = join(PrintTextFormat.toText(item.get("colorName")), PrintTextFormat.toText(item.get("sizeName")));
            lines.add(new Line(PrintTextFormat.toText(item.get("sProductName")),
                    PrintTextFormat.toDouble(item.get("nProductQty")), spec));
        }
        return build(printer, PrintTextFormat.toText(detail.tableNumber), PrintTextFormat.toText(detail.billNumber),
                detail.time, lines, PrintTextFormat.toText(detail.orderRemark), null);
    }

    /**
     * 一次下单的厨打内容；这台打印机不是厨房打印机或这次没有要打的商品时为 null。
     */
    public ArrayList<PrintContent> buildOrderContents(PrintOrderContext printContext, String printerIdentifier) {
        PrinterInfo printer = PrintersProvider.getInstance(context).findPrinter(printerIdentifier, PrinterInfo.USAGE_KITCHEN);
        if (printer == null) {
            return null;
        }
        List<Line> lines = new ArrayList<>();
        List<String> notPrintTypes = getSettings().getNotPrintTypeIds();
        for (OrderProduct product : printContext.getOrderGroup().products) {
            if (notPrintTypes.contains(String.valueOf(product.categoryId))) {
                continue;
            }
            // The note joins colour, spec and remark in that order. For example, "Red", "" and "no
            // ice" give "Red/no ice".
            lines.add(new Line(product.name, product.quantity,
                    join(join(PrintTextFormat.toText(product.colorText), PrintTextFormat.toText(product.specText)),
                            PrintTextFormat.toText(product.remark))));
        }
        // No remark is printed here. The order's extras are passed, so they take the place of the
        // time line.
        return build(printer, PrintTextFormat.toText(printContext.getOrder().tableNumbers),
                PrintTextFormat.toText(printContext.getOrder().orderNo), printContext.getOrder().date, lines, "",
                printContext.getExtras());
    }

    // 没有要打的商品时为 null
    private ArrayList<PrintContent> build(PrinterInfo printer, String tableNumber, String orderNo, Date time,
                                          List<Line> lines, String remark, Map<String, String> extras) {
        // Null with no lines lets callers skip a printer that has nothing to print.
        if (lines.isEmpty()) {
            return null;
        }
        // Paper of 80 mm or more gives 48 cells per line, and anything narrower gives 32. For
        // example, 58 gives 32.
        int width = printer.getPaperWidth() >= 80 ? 48 : 32;
        String divider = PrintTableUtil.repeat('-', width);
        PrintContent.PrintContentBuilder builder = new PrintContent.PrintContentBuilder();
        builder.addText(context.getString(R.string.print_kitchen_title),
                PrintContent.STYLE_DOUBLE_HEIGHT | PrintContent.STYLE_DOUBLE_WIDTH, PrintContent.ALIGN_CENTER);
        if (!TextUtils.isEmpty(tableNumber)) {
            builder.addText(context.getString(R.string.print_receipt_table) + tableNumber,
                    PrintContent.STYLE_DOUBLE_HEIGHT | PrintContent.STYLE_DOUBLE_WIDTH, PrintContent.ALIGN_LEFT);
        }
        if (!TextUtils.isEmpty(orderNo)) {
            builder.addLine(context.getString(R.string.print_receipt_bill_number) + orderNo);
        }
        if (extras != null) {
            // 下单的附加信息里已有下单时间；桌号上面已经大字打印过
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                // Extras are matched by value, so any extra whose text equals the table number is
                // left out, not only the table entry itself.
                if (!extra.getValue().equals(tableNumber)) {
                    builder.addLine(extra.getKey() + "：" + extra.getValue());
                }
            }
        } else if (time != null) {
            // The time is printed only when extras is null. An empty extras map prints neither
            // extras nor time.
            builder.addLine(context.getString(R.string.print_receipt_time)
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(time));
        }
        builder.addLine(divider);
        // 倍高倍宽时每行可用格数减半：菜名占左边，数量靠右
        int[] columns = {width - 10, 10};
        int[] aligns = {PrintContent.ALIGN_LEFT, PrintContent.ALIGN_RIGHT};
        for (Line line : lines) {
            PrintTableUtil.addRow(builder, columns, aligns,
                    new String[]{line.name, "x" + PrintTextFormat.quantity(line.quantity)},
                    PrintContent.STYLE_DOUBLE_HEIGHT | PrintContent.STYLE_DOUBLE_WIDTH);
            // The note goes on its own normal-size line, indented two spaces, under the large item
            // row.
            if (!line.note.isEmpty()) {
                builder.addLine("  " + line.note);
            }
        }
        builder.addLine(divider);
        if (!TextUtils.isEmpty(remark)) {
            builder.addText(context.getString(R.string.print_receipt_remark) + remark,
                    PrintContent.STYLE_DOUBLE_HEIGHT, PrintContent.ALIGN_LEFT);
        }
        // Feeds three lines before the cut.
        builder.feed(3);
        builder.cut();
        ArrayList<PrintContent> contents = new ArrayList<>();
        contents.add(builder.build());
        return contents;
    }

    private static String join(String first, String second) {
        // Empty parts are dropped, and "/" appears only between two non-empty parts. A null
        // argument throws at isEmpty.
        if (first.isEmpty()) {
            return second;
        }
        return second.isEmpty() ? first : first + "/" + second;
    }

    private static final class Line {
        final String name;
        final double quantity;
        final String note;

        Line(String name, double quantity, String note) {
            // A null name becomes "" so the row never prints "null". Quantity and note are stored
            // as given.
            this.name = name == null ? "" : name;
            this.quantity = quantity;
            this.note = note;
        }
    }
}
