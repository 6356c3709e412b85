package com.ixsalia.print.usage.kitchen.model;

import android.content.Context;
import android.text.TextUtils;

import com.ixsalia.order.entity.OrderProduct;
import com.ixsalia.pos.hold.PrintOrderContext;
import com.ixsalia.pos.model.orders.SettleOrderDetail;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintTextFormat;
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
 */
public class KitchenPrintModel {
    private static KitchenPrintModel instance;

    private final Context context;

    private KitchenPrintModel(Context context) {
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

    /**
     * 结算单的厨打内容；这台打印机不是厨房打印机或没有商品时为 null。
     */
    public ArrayList<PrintContent> buildSettleContents(SettleOrderDetail detail, String printerIdentifier) {
        PrinterInfo printer = PrintersProvider.getInstance(context).findPrinter(printerIdentifier, PrinterInfo.USAGE_KITCHEN);
        if (printer == null || detail.items.isEmpty()) {
            return null;
        }
        List<Line> lines = new ArrayList<>();
        for (HashMap<String, Object> item : detail.items) {
            String spec = join(PrintTextFormat.toText(item.get("colorName")), PrintTextFormat.toText(item.get("sizeName")));
            lines.add(new Line(PrintTextFormat.toText(item.get("sProductName")),
                    PrintTextFormat.toDouble(item.get("nProductQty")), spec));
        }
        return build(printer, PrintTextFormat.toText(detail.tableNumber), PrintTextFormat.toText(detail.billNumber),
                detail.time, lines, PrintTextFormat.toText(detail.orderRemark), null);
    }

    /**
     * 一次下单的厨打内容；这台打印机不是厨房打印机或这次没有商品时为 null。
     */
    public ArrayList<PrintContent> buildOrderContents(PrintOrderContext printContext, String printerIdentifier) {
        PrinterInfo printer = PrintersProvider.getInstance(context).findPrinter(printerIdentifier, PrinterInfo.USAGE_KITCHEN);
        if (printer == null || printContext.getOrderGroup().products.isEmpty()) {
            return null;
        }
        List<Line> lines = new ArrayList<>();
        for (OrderProduct product : printContext.getOrderGroup().products) {
            lines.add(new Line(product.name, product.quantity,
                    join(join(PrintTextFormat.toText(product.colorText), PrintTextFormat.toText(product.specText)),
                            PrintTextFormat.toText(product.remark))));
        }
        return build(printer, PrintTextFormat.toText(printContext.getOrder().tableNumbers),
                PrintTextFormat.toText(printContext.getOrder().orderNo), printContext.getOrder().date, lines, "",
                printContext.getExtras());
    }

    private ArrayList<PrintContent> build(PrinterInfo printer, String tableNumber, String orderNo, Date time,
                                          List<Line> lines, String remark, Map<String, String> extras) {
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
                if (!extra.getValue().equals(tableNumber)) {
                    builder.addLine(extra.getKey() + "：" + extra.getValue());
                }
            }
        } else if (time != null) {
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
            if (!line.note.isEmpty()) {
                builder.addLine("  " + line.note);
            }
        }
        builder.addLine(divider);
        if (!TextUtils.isEmpty(remark)) {
            builder.addText(context.getString(R.string.print_receipt_remark) + remark,
                    PrintContent.STYLE_DOUBLE_HEIGHT, PrintContent.ALIGN_LEFT);
        }
        builder.feed(3);
        builder.cut();
        ArrayList<PrintContent> contents = new ArrayList<>();
        contents.add(builder.build());
        return contents;
    }

    private static String join(String first, String second) {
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
            this.name = name == null ? "" : name;
            this.quantity = quantity;
            this.note = note;
        }
    }
}
