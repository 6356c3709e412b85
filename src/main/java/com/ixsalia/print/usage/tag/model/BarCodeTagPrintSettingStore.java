/*
 * A per-application singleton that lists label-usage printers and keeps the four barcode tag
 * content flags in its own preferences file. It also turns order items into label print data.
 * buildSettleContents and buildOrderContents convert their products to string maps keyed by
 * template field names, plus an internal quantity key. They then pass the maps to build, which
 * looks up the printer and the configured template, fills and renders the template for each
 * product, and packs the command bytes into one PrintContent.
 */
package com.ixsalia.print.usage.tag.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.order.entity.OrderProduct;
import com.ixsalia.pos.hold.PrintOrderContext;
import com.ixsalia.pos.model.orders.SettleOrderDetail;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.selflabel.adapter.LabelCommandBuilder;
import com.ixsalia.print.selflabel.editor.LabelView;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.selflabel.entity.TagTemplateItem;
import com.ixsalia.print.selflabel.repository.proxy.TagTemplateReaderProxy;
import com.ixsalia.print.usage.PrintTextFormat;
import com.ixsalia.print.usage.PrintersProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 商品标签：用当前选用的标签模板（LQKConfiguration 的模板 id）给每件商品生成 TSPL 标签，
 * 发给用作标签的打印机。
 */
public class BarCodeTagPrintSettingStore {
    private static BarCodeTagPrintSettingStore instance;

    private final Context context;

    private BarCodeTagPrintSettingStore(Context context) {
        // Keeps the application context rather than the caller's, so holding it in a static field
        // does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized so that two concurrent first calls cannot create two instances.
     */
    public static synchronized BarCodeTagPrintSettingStore getInstance(Context context) {
        // 每个 Application 一个实例（测试里每次都会新建 Application）
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BarCodeTagPrintSettingStore(context);
        }
        return instance;
    }

    /**
     * 用作标签的打印机。
     */
    public List<PrinterInfo> getPrinters() {
        return PrintersProvider.getInstance(context).getPrinters(PrinterInfo.USAGE_TAG);
    }

    /**
     * 条码标签打印的内容设置，没存过时为默认（全部打印）。
     */
    public BarCodeTagPrintSetting load() {
        // Each missing key falls back to the entity's default, so an empty file yields all four
        // flags true.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        BarCodeTagPrintSetting setting = new BarCodeTagPrintSetting();
        setting.setPrintProductName(prefs.getBoolean("printProductName", setting.isPrintProductName()));
        setting.setPrintPrice(prefs.getBoolean("printPrice", setting.isPrintPrice()));
        setting.setPrintVipPrice(prefs.getBoolean("printVipPrice", setting.isPrintVipPrice()));
        setting.setPrintBarcode(prefs.getBoolean("printBarcode", setting.isPrintBarcode()));
        return setting;
    }

    /**
     * commit() writes synchronously, and its success flag is returned to the caller.
     */
    public boolean save(BarCodeTagPrintSetting setting) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("printProductName", setting.isPrintProductName())
                .putBoolean("printPrice", setting.isPrintPrice())
                .putBoolean("printVipPrice", setting.isPrintVipPrice())
                .putBoolean("printBarcode", setting.isPrintBarcode())
                .commit();
    }

    /**
     * A preferences file separate from PrintSettingsLoader's.
     */
    private static final String PREFS_NAME = "barcode_tag_print_setting";

    /**
     * 同 getPrinters。
     */
    public List<PrinterInfo> getPrinterList() {
        return getPrinters();
    }

    /**
     * 结算单每件商品一张标签；这台打印机不是标签打印机、没有商品或找不到模板时为 null。
     */
    public ArrayList<PrintContent> buildSettleContents(String printerIdentifier, SettleOrderDetail detail) {
        List<HashMap<String, String>> products = new ArrayList<>();
        for (HashMap<String, Object> item : detail.items) {
            HashMap<String, String> fields = new HashMap<>();
            fields.put("productName", PrintTextFormat.toText(item.get("sProductName")));
            // productPrice comes from fOriginalPrice, while productAmount comes from fAmount.
            fields.put("productPrice", PrintTextFormat.amount(PrintTextFormat.toDouble(item.get("fOriginalPrice"))));
            // Without an fMemberPrice key the member price is an empty string instead of a
            // formatted number.
            fields.put("productVipPrice", item.containsKey("fMemberPrice")
                    ? PrintTextFormat.amount(PrintTextFormat.toDouble(item.get("fMemberPrice"))) : "");
            fields.put("productBarcode", PrintTextFormat.toText(item.get("productBarcode")));
            fields.put("productAmount", PrintTextFormat.amount(PrintTextFormat.toDouble(item.get("fAmount"))));
            fields.put("productWeigh", PrintTextFormat.quantity(PrintTextFormat.toDouble(item.get("nProductQty"))));
            putSpec(fields, PrintTextFormat.toText(item.get("colorName")), PrintTextFormat.toText(item.get("sizeName")));
            // Copies the formatted quantity under the internal key, and build parses it back to
            // decide how many labels to print.
            fields.put(QUANTITY, fields.get("productWeigh"));
            products.add(fields);
        }
        return build(printerIdentifier, products);
    }

    /**
     * 一次下单的商品标签；规则同 buildSettleContents。
     */
    public ArrayList<PrintContent> buildOrderContents(PrintOrderContext printContext, String printerIdentifier) {
        List<HashMap<String, String>> products = new ArrayList<>();
        for (OrderProduct product : printContext.getOrderGroup().products) {
            HashMap<String, String> fields = new HashMap<>();
            fields.put("productName", PrintTextFormat.toText(product.name));
            fields.put("productPrice", PrintTextFormat.amount(product.price));
            // Order products have no member price or barcode, so those fields are blank. The
            // amount is price × quantity, for example 12.5 × 2 = 25.
            fields.put("productVipPrice", "");
            fields.put("productBarcode", "");
            fields.put("productAmount", PrintTextFormat.amount(product.price * product.quantity));
            fields.put("productWeigh", PrintTextFormat.quantity(product.quantity));
            putSpec(fields, PrintTextFormat.toText(product.colorText), PrintTextFormat.toText(product.specText));
            fields.put(QUANTITY, fields.get("productWeigh"));
            products.add(fields);
        }
        return build(printerIdentifier, products);
    }

    // 内部用的份数键，不是模板字段
    private static final String QUANTITY = "#quantity";

    private static void putSpec(HashMap<String, String> fields, String color, String size) {
        fields.put("productColor", color);
        fields.put("productSize", size);
        // Joins colour and size: "Red" and "L" gives "Red/L", "Red" and "" gives "Red", and two
        // empty strings give "". Both arguments must be non-null because isEmpty is called on
        // them.
        fields.put("productSpecification", color.isEmpty() ? size : size.isEmpty() ? color : color + "/" + size);
    }

    private ArrayList<PrintContent> build(String printerIdentifier, List<HashMap<String, String>> products) {
        // The printer must be found by its identifier with tag usage, or nothing is built.
        PrinterInfo printer = PrintersProvider.getInstance(context).findPrinter(printerIdentifier, PrinterInfo.USAGE_TAG);
        if (printer == null || products.isEmpty()) {
            return null;
        }
        TagTemplateItem templateItem = new TagTemplateReaderProxy(context)
                .getTemplateById(LQKConfiguration.getInstance().getTemplateId());
        if (templateItem == null || templateItem.entity == null) {
            return null;
        }
        TagTemplateEntity template = templateItem.entity;
        // One timestamp, to the minute, is shared by every label in the batch.
        String createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());

        LabelCommandBuilder commandBuilder = new LabelCommandBuilder(item -> true);
        commandBuilder.rotate = 0;
        LabelView labelView = new LabelView(context, 2);
        labelView.setScale(8);
        // A single PrintContent collects every label of the batch.
        PrintContent content = new PrintContent();
        // 指令里能带份数的打印机（printType 0）每件商品渲染一次，份数为数量；其他打印机每份单独一张
        boolean copiesInCommand = printer.getPrintType() == 0;
        for (HashMap<String, String> fields : products) {
            // Removing the key mutates the caller's map and keeps the key out of the template
            // fill.
            double weighedQuantity = PrintTextFormat.toDouble(fields.remove(QUANTITY));
            // Fractions below 1 count as one label (0.35 gives 1), others are truncated (2.7 gives
            // 2), and zero or negative quantities give 0 and are skipped.
            int quantity = weighedQuantity > 0 && weighedQuantity < 1 ? 1 : (int) weighedQuantity;
            if (quantity < 1) {
                continue;
            }
            fields.put("productCreateDate", createDate);
            TagTemplateEntity filled = TagTemplateEntity.replaceContentToBuilder(template, fields);
            // With quantity 3, a printType 0 printer gets one render with copies 3; any other
            // printer gets three renders with copies 1 each.
            int renders = copiesInCommand ? 1 : quantity;
            // The builder is shared across products, so copies must be reset for each product
            // before buildBytes.
            commandBuilder.copies = copiesInCommand ? quantity : 1;
            for (int i = 0; i < renders; i++) {
                labelView.setTemplate(filled);
                Bitmap bitmap = labelView.renderBitmap(2);
                content.add(commandBuilder.buildBytes(filled, bitmap, printer), 0, 0);
            }
        }
        // If every quantity was below 1, no labels were added and the result is null.
        if (content.getItems().isEmpty()) {
            return null;
        }
        ArrayList<PrintContent> contents = new ArrayList<>();
        contents.add(content);
        return contents;
    }
}
