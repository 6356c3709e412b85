/*
 * Lays out documents for receipt printers: settle receipts shaped by ReceiptPrintSettings, hold
 * tickets for placed or pending orders, stock tickets, product lists, and a sample receipt for the
 * settings preview. Every builder returns a one-element list holding a single PrintContent and
 * draws its table rows through PrintTableUtil at 32 or 48 cells per line. A settle receipt takes
 * its width from the settings, while the other documents take it from the narrowest receipt
 * printer and return null when no receipt printer exists. createJobs makes one job per receipt
 * printer, and print sends those jobs through PrintManager, attaching a status callback when one
 * is given. The shared instance follows the application context in the same way as the kitchen
 * model.
 */
package com.ixsalia.print.usage.receipt.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.ixsalia.db.chaininventory.ShopDataStore;

import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.order.entity.OrderProduct;
import com.ixsalia.pending.PendingOrder;
import com.ixsalia.pos.hold.PrintOrderContext;
import com.ixsalia.pos.model.orders.SettleOrderDetail;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintTextFormat;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.usage.ReceiptSettingsStore;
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
 * 结算小票：按小票设置（ReceiptPrintSettings，在 设置 - 打印与设备 - 小票打印设置 里修改）排版，
 * 发给所有用作小票的打印机。
 */
public class ReceiptPrintModel {

    /**
     * Shared instance, replaced by getInstance when the application context changes.
     */
    private static ReceiptPrintModel instance;

    private final Context context;

    private ReceiptPrintModel(Context context) {
        // Keeping the application context means the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ReceiptPrintModel getInstance(Context context) {
        // 每个 Application 一个实例（测试里每次都会新建 Application）
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ReceiptPrintModel(context);
        }
        return instance;
    }

    public List<PrinterInfo> getPrinters() {
        return PrintersProvider.getInstance(context).getPrinters(PrinterInfo.USAGE_RECEIPT);
    }

    /**
     * 结算小票内容；没有小票打印机时为 null。
     */
    public ArrayList<PrintContent> buildContents(SettleOrderDetail detail) {
        // This checks only that a receipt printer exists. The layout then follows the saved
        // settings, not any printer's paper width.
        if (getPrinters().isEmpty()) {
            return null;
        }
        return buildContents(detail, load());
    }

    /**
     * 按小票设置排版：58 mm 纸每行 32 格，80 mm 纸 48 格；顶部图片、标题、税号、店铺地址，商品行（字号、
     * 单价或原价、条码、会员价），合计和支付，底部文字、底部图片，末尾走纸行数和份数。
     */
    public ArrayList<PrintContent> buildContents(SettleOrderDetail detail, ReceiptPrintSettings settings) {
        // For example, a settings width of 58 gives 32 cells, and 80 or more gives 48.
        int width = settings.getWidth() >= 80 ? 48 : 32;

        PrintContent.PrintContentBuilder builder = new PrintContent.PrintContentBuilder();
        String divider = PrintTableUtil.repeat('-', width);
        // 32 cells split 16/16 and 48 cells split 24/24. An odd width would give the extra cell to
        // the right column.
        int[] twoColumns = {width / 2, width - width / 2};
        int[] twoAligns = {PrintContent.ALIGN_LEFT, PrintContent.ALIGN_RIGHT};

        // The top image is printed first, and only when the type is custom and the file decodes.
        addImage(builder, settings.getLogoType(), settings.getLogo());
        if (!TextUtils.isEmpty(settings.getTitle())) {
            // A big title is printed at double height and double width; any other title size is
            // printed bold.
            builder.addText(settings.getTitle(), settings.getTitleFontSize() == ReceiptPrintSettings.FONT_SIZE_BIG
                    ? PrintContent.STYLE_DOUBLE_HEIGHT | PrintContent.STYLE_DOUBLE_WIDTH : PrintContent.STYLE_BOLD, PrintContent.ALIGN_CENTER);
        }
        // Replenishment is checked first, so a detail flagged as both replenishment and return
        // gets the stock-in title.
        builder.addText(context.getString(detail.isReplenishment ? R.string.print_stock_title_in
                        : detail.isReturn ? R.string.print_receipt_title_return : R.string.print_receipt_title_sale),
                PrintContent.STYLE_NORMAL, PrintContent.ALIGN_CENTER);
        addField(builder, R.string.print_receipt_rfc, settings.getRfc());
        if (settings.isShowAddress()) {
            // The store is closed in finally even when reading the shop info throws.
            ShopDataStore shop = new ShopDataStore(context);
            try {
                addField(builder, R.string.print_receipt_address, shop.getShopInfo().getAddress());
            } finally {
                shop.close();
            }
        }

        addField(builder, R.string.print_receipt_bill_number,
                PrintTextFormat.toText(TextUtils.isEmpty(detail.billNumber) ? detail.orderNo : detail.billNumber));
        if (detail.time != null) {
            addField(builder, R.string.print_receipt_time,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(detail.time));
        }
        addField(builder, R.string.print_receipt_operator, PrintTextFormat.toText(detail.operator));
        addField(builder, R.string.print_receipt_table, PrintTextFormat.toText(detail.tableNumber));
        builder.addLine(divider);

        // 商品行：名称单独一行，下面一行是数量、单价（不显示单价时空着）、金额
        int productStyle = settings.getProductFontSize() == ReceiptPrintSettings.FONT_SIZE_BIG
                ? PrintContent.STYLE_DOUBLE_HEIGHT : PrintContent.STYLE_NORMAL;
        // DEFAULT_PRICE hides both the price header and the price values. UNIT_PRICE is labelled
        // as price, and any other type is labelled as original price.
        boolean showPrice = settings.getPriceType() != ReceiptPrintSettings.DEFAULT_PRICE;
        // 32 cells give 10/6/8/8 and 48 give 26/6/8/8. The first column stays empty on the figure
        // rows because the name has its own row above.
        int[] columns = {width - 22, 6, 8, 8};
        int[] aligns = {PrintContent.ALIGN_LEFT, PrintContent.ALIGN_RIGHT, PrintContent.ALIGN_RIGHT, PrintContent.ALIGN_RIGHT};
        PrintTableUtil.addRow(builder, columns, aligns, new String[]{
                context.getString(R.string.print_receipt_column_product),
                context.getString(R.string.print_receipt_column_qty),
                showPrice ? context.getString(settings.getPriceType() == ReceiptPrintSettings.UNIT_PRICE
                        ? R.string.print_receipt_column_price : R.string.print_receipt_column_original_price) : "",
                context.getString(R.string.print_receipt_column_amount)}, PrintContent.STYLE_NORMAL);
        double totalQuantity = 0;
        for (HashMap<String, Object> item : detail.items) {
            double quantity = PrintTextFormat.toDouble(item.get("nProductQty"));
            totalQuantity += quantity;
            // The name row spans the full width in the product style, so a large font setting
            // enlarges the name as well as the figures.
            PrintTableUtil.addRow(builder, new int[]{width}, new int[]{PrintContent.ALIGN_LEFT},
                    new String[]{PrintTextFormat.toText(item.get("sProductName"))}, productStyle);
            String spec = joinSpec(PrintTextFormat.toText(item.get("colorName")), PrintTextFormat.toText(item.get("sizeName")));
            if (!spec.isEmpty()) {
                builder.addLine("  " + spec);
            }
            String barcode = PrintTextFormat.toText(item.get("productBarcode"));
            // The barcode line needs both the setting and a non-empty barcode on the item.
            if (settings.isShowBarcode() && !barcode.isEmpty()) {
                builder.addLine("  " + barcode);
            }
            // The member price line needs both the setting and an fMemberPrice key on the item.
            if (settings.isShowMemberPrice() && item.containsKey("fMemberPrice")) {
                builder.addLine("  " + context.getString(R.string.print_receipt_member_price,
                        PrintTextFormat.amount(PrintTextFormat.toDouble(item.get("fMemberPrice")))));
            }
            // The discount is printed whenever productDiscount has text, whatever the settings
            // say, and it is formatted as a quantity, not as an amount.
            if (!PrintTextFormat.toText(item.get("productDiscount")).isEmpty()) {
                builder.addLine("  " + context.getString(R.string.print_receipt_discount,
                        PrintTextFormat.quantity(PrintTextFormat.toDouble(item.get("productDiscount")))));
            }
            // ORIGINAL_PRICE uses fOriginalPrice only when the key exists and falls back to fPrice
            // otherwise. Other types always use fPrice.
            Object price = settings.getPriceType() == ReceiptPrintSettings.ORIGINAL_PRICE && item.containsKey("fOriginalPrice")
                    ? item.get("fOriginalPrice") : item.get("fPrice");
            PrintTableUtil.addRow(builder, columns, aligns, new String[]{
                    "",
                    PrintTextFormat.quantity(quantity),
                    showPrice ? PrintTextFormat.amount(PrintTextFormat.toDouble(price)) : "",
                    PrintTextFormat.amount(PrintTextFormat.toDouble(item.get("fAmount")))}, productStyle);
        }
        builder.addLine(divider);

        double amount = PrintTextFormat.toDouble(detail.amount);
        double shouldReceive = PrintTextFormat.toDouble(detail.shouldReceive);
        double actualReceive = PrintTextFormat.toDouble(detail.actualReceive);
        // 现金找零记在支付方式上（其金额为收下的钱减找零），实收含找零
        for (PosActivityPayTypeItem payType : detail.payTypeList) {
            // For example, an actualReceive of 80 with 20 change on the cash entry becomes 100.
            actualReceive += payType.change;
        }
        PrintTableUtil.addRow(builder, twoColumns, twoAligns, new String[]{
                context.getString(R.string.print_receipt_total_qty, PrintTextFormat.quantity(totalQuantity)),
                context.getString(R.string.print_receipt_total, PrintTextFormat.amount(amount))}, PrintContent.STYLE_NORMAL);
        // The preferential row prints only when amount exceeds should-receive by at least 0.005,
        // so rounding noise below half a cent is hidden. For example, 100 against 90 prints 10.
        if (amount - shouldReceive >= 0.005) {
            addAmountRow(builder, twoColumns, twoAligns, context.getString(R.string.print_receipt_preferential), amount - shouldReceive);
        }
        addAmountRow(builder, twoColumns, twoAligns, context.getString(R.string.print_receipt_should_receive), shouldReceive);
        addAmountRow(builder, twoColumns, twoAligns, context.getString(R.string.print_receipt_actual_receive), actualReceive);
        for (PosActivityPayTypeItem payType : detail.payTypeList) {
            // Each payment line shows its amount plus its change, which is the money actually
            // handed over.
            addAmountRow(builder, twoColumns, twoAligns, "  " + PrintTextFormat.toText(payType.name),
                    PrintTextFormat.toDouble(payType.amount) + payType.change);
        }
        // Change is actual minus should-receive. For example, 100 against 80 prints 20.
        if (actualReceive - shouldReceive >= 0.005) {
            addAmountRow(builder, twoColumns, twoAligns, context.getString(R.string.print_receipt_change), actualReceive - shouldReceive);
        }
        addField(builder, R.string.print_receipt_member, PrintTextFormat.toText(detail.ownerName));
        addField(builder, R.string.print_receipt_remark, PrintTextFormat.toText(detail.orderRemark));
        builder.addLine(divider);

        if (!TextUtils.isEmpty(settings.getBottom())) {
            builder.addText(settings.getBottom(), PrintContent.STYLE_NORMAL, PrintContent.ALIGN_CENTER);
        }
        // The bottom image follows the bottom text and uses the same custom-type and decode checks
        // as the top image.
        addImage(builder, settings.getQrCodeType(), settings.getQrcode());
        // Feed, cut and copies all come from the settings. Copies are recorded on the content, not
        // repeated in it.
        builder.feed(settings.getBottomLines());
        builder.cut();
        builder.setCopies(settings.getCopies());

        ArrayList<PrintContent> contents = new ArrayList<>();
        contents.add(builder.build());
        return contents;
    }

    /**
     * 小票设置（没有标题时为店铺名称）。
     */
    public ReceiptPrintSettings load() {
        return ReceiptPrintSettingsManager.getInstance(context).getSettings();
    }

    public void save(ReceiptPrintSettings settings) {
        ReceiptSettingsStore.getInstance(context).save(settings);
    }

    /**
     * 按设置排出的示例小票，用于预览和打印测试。
     */
    public ArrayList<PrintContent> buildPrintContents(ReceiptPrintSettings settings) {
        // Item i gets quantity i + 1, price 10 and amount 10 × (i + 1). With three names the total
        // is 10 + 20 + 30 = 60. Should-receive and actual equal the amount, so no preferential or
        // change row appears.
        SettleOrderDetail sample = new SettleOrderDetail();
        sample.billNumber = "0001";
        sample.time = new Date();
        sample.operator = context.getString(R.string.print_receipt_sample_operator);
        String[] names = context.getResources().getStringArray(R.array.print_receipt_sample_products);
        for (int i = 0; i < names.length; i++) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("sProductName", names[i]);
            item.put("nProductQty", i + 1);
            item.put("fPrice", 10.0);
            item.put("fOriginalPrice", 12.0);
            item.put("fMemberPrice", 9.0);
            item.put("fAmount", 10.0 * (i + 1));
            // Each sample barcode ends in the item's one-based number, so every item's barcode is
            // different.
            item.put("productBarcode", "690000000000" + (i + 1));
            sample.items.add(item);
            sample.amount += 10.0 * (i + 1);
        }
        sample.shouldReceive = sample.amount;
        sample.actualReceive = sample.amount;
        return buildContents(sample, settings);
    }

    /**
     * 每台小票打印机一个任务，多份之间按设置的间隔。
     */
    public ArrayList<PrintJob> buildPrintJobs(ArrayList<PrintContent> contents, ReceiptPrintSettings settings) {
        // Unlike createJobs, the settings are passed along so the jobs follow the configured
        // interval between copies.
        return ReceiptPrintSettingsManager.getInstance(context).buildPrintJobsWithSettings(contents, settings);
    }

    // 自定义图片：设置里存的图片文件，读不出时不打印
    private static void addImage(PrintContent.PrintContentBuilder builder, int type, String path) {
        // Only a custom type with a path prints anything. A file that fails to decode is skipped
        // without an error.
        if (type == ReceiptPrintSettings.IMAGE_CUSTOM && path != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                builder.addImage(bitmap, PrintContent.ALIGN_CENTER);
            }
        }
    }

    /**
     * 每台小票打印机一个任务，内容相同。
     */
    public List<PrintJob> createJobs(ArrayList<PrintContent> contents) {
        List<PrintJob> jobs = new ArrayList<>();
        // All jobs share the same contents list. With no receipt printer the list is empty and
        // nothing is sent.
        for (PrinterInfo printer : getPrinters()) {
            jobs.add(PrintManager.INSTANCE.getPrinter(printer).createJob(contents));
        }
        return jobs;
    }

    public ArrayList<PrintContent> getPrintContents(SettleOrderDetail detail) {
        // Same as buildContents(detail), including null when there is no receipt printer.
        return buildContents(detail);
    }

    public List<PrintJob> getPrintJobs(ArrayList<PrintContent> contents) {
        // Same result as createJobs.
        return createJobs(contents);
    }

    public List<PrintJob> createPrintJobs(ArrayList<PrintContent> contents) {
        return createJobs(contents);
    }

    public List<PrintJob> buildPrintJobs(ArrayList<PrintContent> contents) {
        return createJobs(contents);
    }

    /**
     * 挂单小票（一次下单的商品）；没有小票打印机时为 null。
     */
    public ArrayList<PrintContent> getPrintContents(PrintOrderContext printContext) {
        // Prints the products of the current order group with the context's extras.
        return buildOrderContents(printContext.getOrder(), printContext.getOrderGroup().products, printContext.getExtras());
    }

    /**
     * 挂单小票（整张挂单）；没有小票打印机时为 null。
     */
    public ArrayList<PrintContent> buildPrintContents(PendingOrder pendingOrder) {
        // Prints every product of the pending order with its print extras.
        return buildOrderContents(pendingOrder.editingOrder, pendingOrder.orderProducts, pendingOrder.getPrintExtras());
    }

    /**
     * 出入库单：rows 为出入库商品（sProductName、sBarcode、nProductQty、fStockPrice、mMode），
     * 没有进价权限时不打印进价和金额；没有小票打印机时为 null。
     */
    public ArrayList<PrintContent> createStockManageContent(Date time, String operator, List<HashMap<String, String>> rows,
                                                           String remark, boolean showStockPrice) {
        int width = getLineWidth();
        // A width of 0 means there is no receipt printer.
        if (width == 0) {
            return null;
        }
        String divider = PrintTableUtil.repeat('-', width);
        PrintContent.PrintContentBuilder builder = new PrintContent.PrintContentBuilder();
        // The first row's mode picks the title: "6" is out, "2" is loss, and anything else,
        // including no rows, is in.
        String mode = rows.isEmpty() ? "" : PrintTextFormat.toText(rows.get(0).get("mMode"));
        int titleRes = "6".equals(mode) ? R.string.print_stock_title_out
                : "2".equals(mode) ? R.string.print_stock_title_loss : R.string.print_stock_title_in;
        builder.addText(context.getString(titleRes), PrintContent.STYLE_DOUBLE_HEIGHT | PrintContent.STYLE_DOUBLE_WIDTH, PrintContent.ALIGN_CENTER);
        if (!rows.isEmpty()) {
            addField(builder, R.string.print_receipt_bill_number, PrintTextFormat.toText(rows.get(0).get("sOrderNo")));
        }
        addField(builder, R.string.print_receipt_time, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(time));
        addField(builder, R.string.print_stock_operator, PrintTextFormat.toText(operator));
        builder.addLine(divider);

        // With prices, 32 cells give 8/8/8/8. Without prices they give 24/8.
        int[] columns = showStockPrice ? new int[]{width - 24, 8, 8, 8} : new int[]{width - 8, 8};
        int[] aligns = showStockPrice
                ? new int[]{PrintContent.ALIGN_LEFT, PrintContent.ALIGN_RIGHT, PrintContent.ALIGN_RIGHT, PrintContent.ALIGN_RIGHT}
                : new int[]{PrintContent.ALIGN_LEFT, PrintContent.ALIGN_RIGHT};
        PrintTableUtil.addRow(builder, columns, aligns, showStockPrice
                ? new String[]{context.getString(R.string.print_receipt_column_product), context.getString(R.string.print_receipt_column_qty),
                context.getString(R.string.print_stock_column_price), context.getString(R.string.print_receipt_column_amount)}
                : new String[]{context.getString(R.string.print_receipt_column_product), context.getString(R.string.print_receipt_column_qty)},
                PrintContent.STYLE_NORMAL);
        double totalQuantity = 0;
        double totalAmount = 0;
        for (HashMap<String, String> row : rows) {
            double quantity = PrintTextFormat.toDouble(row.get("nProductQty"));
            double price = PrintTextFormat.toDouble(row.get("fStockPrice"));
            totalQuantity += quantity;
            // The total is summed from quantity × price on each row, not from any stored amount.
            // For example, 3 × 2.5 adds 7.5.
            totalAmount += quantity * price;
            PrintTableUtil.addRow(builder, new int[]{width}, new int[]{PrintContent.ALIGN_LEFT},
                    new String[]{PrintTextFormat.toText(row.get("sProductName"))}, PrintContent.STYLE_NORMAL);
            String barcode = PrintTextFormat.toText(row.get("sBarcode"));
            // The barcode, indented, fills the first column of the figure row. With no barcode
            // that cell is blank.
            String cell = barcode.isEmpty() ? "" : "  " + barcode;
            PrintTableUtil.addRow(builder, columns, aligns, showStockPrice
                    ? new String[]{cell, PrintTextFormat.quantity(quantity), PrintTextFormat.amount(price), PrintTextFormat.amount(quantity * price)}
                    : new String[]{cell, PrintTextFormat.quantity(quantity)}, PrintContent.STYLE_NORMAL);
        }
        builder.addLine(divider);
        builder.addLine(context.getString(R.string.print_receipt_total_qty, PrintTextFormat.quantity(totalQuantity)));
        if (showStockPrice) {
            // The total amount is printed only when stock prices may be shown.
            builder.addLine(context.getString(R.string.print_receipt_total, PrintTextFormat.amount(totalAmount)));
        }
        addField(builder, R.string.print_receipt_remark, PrintTextFormat.toText(remark));
        builder.feed(4);
        builder.cut();
        ArrayList<PrintContent> contents = new ArrayList<>();
        contents.add(builder.build());
        return contents;
    }

    /**
     * 选中商品的清单（名称、条码、售价、库存），商品管理里勾选后打印；没有资料的商品不打印。
     */
    public ArrayList<PrintContent> buildProductJobs(Map<Long, Map<String, String>> products) {
        int width = getLineWidth();
        if (width == 0) {
            return null;
        }
        String divider = PrintTableUtil.repeat('-', width);
        PrintContent.PrintContentBuilder builder = new PrintContent.PrintContentBuilder();
        builder.addText(context.getString(R.string.print_product_list_title), PrintContent.STYLE_DOUBLE_HEIGHT | PrintContent.STYLE_DOUBLE_WIDTH, PrintContent.ALIGN_CENTER);
        addField(builder, R.string.print_receipt_time, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        builder.addLine(divider);
        int[] columns = {width - 16, 8, 8};
        int[] aligns = {PrintContent.ALIGN_LEFT, PrintContent.ALIGN_RIGHT, PrintContent.ALIGN_RIGHT};
        PrintTableUtil.addRow(builder, columns, aligns, new String[]{context.getString(R.string.print_receipt_column_product),
                context.getString(R.string.print_receipt_column_price), context.getString(R.string.print_receipt_column_qty)}, PrintContent.STYLE_NORMAL);
        // Products come out in the map's iteration order. Null entries are skipped.
        for (Map<String, String> product : products.values()) {
            if (product == null) {
                continue;
            }
            PrintTableUtil.addRow(builder, new int[]{width}, new int[]{PrintContent.ALIGN_LEFT},
                    new String[]{PrintTextFormat.toText(product.get("sProductName"))}, PrintContent.STYLE_NORMAL);
            // Sale price and stock are printed as stored text, without amount or quantity
            // formatting.
            PrintTableUtil.addRow(builder, columns, aligns, new String[]{"  " + PrintTextFormat.toText(product.get("sBarcode")),
                    PrintTextFormat.toText(product.get("fSalePrice")), PrintTextFormat.toText(product.get("nStockQty"))}, PrintContent.STYLE_NORMAL);
        }
        builder.addLine(divider);
        builder.feed(4);
        builder.cut();
        ArrayList<PrintContent> contents = new ArrayList<>();
        contents.add(builder.build());
        return contents;
    }

    /**
     * 发给所有小票打印机（如开钱箱指令）。
     */
    public void print(PrintContent content) {
        ArrayList<PrintContent> contents = new ArrayList<>();
        contents.add(content);
        // Sends with no status callback.
        print(contents, null);
    }

    /**
     * 发给所有小票打印机；contents 为 null 时不打印。callback 可为 null。
     */
    public void print(ArrayList<PrintContent> contents, PrintJob.StatusCallback callback) {
        // Null contents, which the builders return when there is nothing to print, send nothing.
        if (contents == null) {
            return;
        }
        for (PrintJob job : createJobs(contents)) {
            // The callback is set only when given, so otherwise each job keeps whatever callback
            // it has by default.
            if (callback != null) {
                job.setStatusCallback(callback);
            }
            PrintManager.INSTANCE.print(job);
        }
    }

    // 挂单小票：单号、附加信息（桌号、挂单名称、下单时间、备注），商品的数量、单价、金额和合计
    private ArrayList<PrintContent> buildOrderContents(EditingOrder order, List<OrderProduct> products, Map<String, String> extras) {
        int width = getLineWidth();
        if (width == 0) {
            return null;
        }
        String divider = PrintTableUtil.repeat('-', width);
        PrintContent.PrintContentBuilder builder = new PrintContent.PrintContentBuilder();
        builder.addText(context.getString(R.string.print_hold_title), PrintContent.STYLE_DOUBLE_HEIGHT | PrintContent.STYLE_DOUBLE_WIDTH, PrintContent.ALIGN_CENTER);
        addField(builder, R.string.print_receipt_bill_number, PrintTextFormat.toText(order.orderNo));
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                // Every extra is printed, including the table number, unlike the kitchen ticket,
                // which leaves out values equal to the table.
                builder.addLine(extra.getKey() + "：" + extra.getValue());
            }
        }
        builder.addLine(divider);
        int[] columns = {width - 22, 6, 8, 8};
        int[] aligns = {PrintContent.ALIGN_LEFT, PrintContent.ALIGN_RIGHT, PrintContent.ALIGN_RIGHT, PrintContent.ALIGN_RIGHT};
        PrintTableUtil.addRow(builder, columns, aligns, new String[]{
                context.getString(R.string.print_receipt_column_product),
                context.getString(R.string.print_receipt_column_qty),
                context.getString(R.string.print_receipt_column_price),
                context.getString(R.string.print_receipt_column_amount)}, PrintContent.STYLE_NORMAL);
        double totalQuantity = 0;
        double totalAmount = 0;
        for (OrderProduct product : products) {
            totalQuantity += product.quantity;
            // The line amount is price × quantity. For example, 2 × 3.5 adds 7 to the total.
            totalAmount += product.price * product.quantity;
            PrintTableUtil.addRow(builder, new int[]{width}, new int[]{PrintContent.ALIGN_LEFT},
                    new String[]{PrintTextFormat.toText(product.name)}, PrintContent.STYLE_NORMAL);
            String spec = joinSpec(PrintTextFormat.toText(product.colorText), PrintTextFormat.toText(product.specText));
            if (!spec.isEmpty()) {
                builder.addLine("  " + spec);
            }
            PrintTableUtil.addRow(builder, columns, aligns, new String[]{
                    "",
                    PrintTextFormat.quantity(product.quantity),
                    PrintTextFormat.amount(product.price),
                    PrintTextFormat.amount(product.price * product.quantity)}, PrintContent.STYLE_NORMAL);
        }
        builder.addLine(divider);
        int[] twoColumns = {width / 2, width - width / 2};
        int[] twoAligns = {PrintContent.ALIGN_LEFT, PrintContent.ALIGN_RIGHT};
        PrintTableUtil.addRow(builder, twoColumns, twoAligns, new String[]{
                context.getString(R.string.print_receipt_total_qty, PrintTextFormat.quantity(totalQuantity)),
                context.getString(R.string.print_receipt_total, PrintTextFormat.amount(totalAmount))}, PrintContent.STYLE_NORMAL);
        builder.feed(4);
        builder.cut();
        ArrayList<PrintContent> contents = new ArrayList<>();
        contents.add(builder.build());
        return contents;
    }

    /**
     * 按最窄的小票纸排版的每行格数：58 mm 为 32，80 mm 为 48；没有小票打印机时为 0。
     */
    private int getLineWidth() {
        List<PrinterInfo> printers = getPrinters();
        if (printers.isEmpty()) {
            return 0;
        }
        // Starting at 80 caps the result, so one 58 mm printer among 80 mm ones makes every ticket
        // 32 cells wide.
        int paperWidth = 80;
        for (PrinterInfo printer : printers) {
            paperWidth = Math.min(paperWidth, printer.getPaperWidth());
        }
        return paperWidth >= 80 ? 48 : 32;
    }

    /**
     * 小票打印机中最窄的纸宽（毫米），没有小票打印机时为 80
     */
    public int getPaperWidth() {
        // This is the same minimum as in getLineWidth, but with no printers it returns 80 instead
        // of signalling none.
        int paperWidth = 80;
        for (PrinterInfo printer : getPrinters()) {
            paperWidth = Math.min(paperWidth, printer.getPaperWidth());
        }
        return paperWidth;
    }

    /**
     * "名称：值" 一行，值为空时不打印。
     */
    private void addField(PrintContent.PrintContentBuilder builder, int labelRes, String value) {
        if (!TextUtils.isEmpty(value)) {
            // The label text and the value are joined with nothing between them.
            builder.addLine(context.getString(labelRes) + value);
        }
    }

    private void addAmountRow(PrintContent.PrintContentBuilder builder, int[] columns, int[] aligns, String label, double value) {
        PrintTableUtil.addRow(builder, columns, aligns, new String[]{label, PrintTextFormat.amount(value)}, PrintContent.STYLE_NORMAL);
    }

    private static String joinSpec(String color, String size) {
        // Empty parts are dropped, and "/" appears only between two non-empty parts. A null
        // argument throws at isEmpty.
        if (color.isEmpty()) {
            return size;
        }
        return size.isEmpty() ? color : color + "/" + size;
    }
}
