/*
 * Runs paged keyword searches for products through StockWarningModel and reports whether a receipt
 * or tag printer is connected, using PrintersProvider. Each search opens its own model and closes
 * it before returning. Both printer checks share one loop that looks for any connected printer of
 * the given usage.
 */
package com.ixsalia.product.ui;

import android.content.Context;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.product.models.StockWarningModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 出入库界面的商品查找和打印机检查
 */
public class ProductSearchPresenter {
    /** 每页商品数 */
    public static final int PAGE_SIZE = 20;

    private final Context context;

    public ProductSearchPresenter(Context context) {
        this.context = context;
    }

    /**
     * 按名称、助记码或条码查找上架和下架的商品
     *
     * @param page 从 0 开始
     */
    public ArrayList<ProductEntity> searchProducts(String keyword, int page) {
        // A new model is opened for each call and closed in the finally block, even when the
        // search throws.
        StockWarningModel model = new StockWarningModel(context);
        try {
            // The keyword is wrapped in % wildcards to match anywhere in the text; for example
            // "tea" is passed as "%tea%", with at most PAGE_SIZE rows for the given page.
            return model.searchProducts("%" + keyword + "%", PAGE_SIZE, page);
        } finally {
            model.close();
        }
    }

    /** 有已连接的小票打印机 */
    public boolean isReceiptPrinterReady() {
        return hasConnectedPrinter(PrinterInfo.USAGE_RECEIPT);
    }

    /** 有已连接的标签打印机 */
    public boolean isTagPrinterReady() {
        return hasConnectedPrinter(PrinterInfo.USAGE_TAG);
    }

    /**
     * Returns true at the first connected printer of this usage; an empty list or none connected
     * gives false.
     */
    private boolean hasConnectedPrinter(int usage) {
        List<PrinterInfo> printers = PrintersProvider.getInstance(context).getPrinters(usage);
        for (PrinterInfo printer : printers) {
            if (printer.isConnected()) {
                return true;
            }
        }
        return false;
    }
}
