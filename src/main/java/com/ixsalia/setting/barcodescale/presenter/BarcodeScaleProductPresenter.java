/*
 * Pages, sends and prints the barcode-scale product list for a ProductListView. Each operation
 * re-runs the full query on an io thread through queryAll, which opens and closes its own
 * BarcodeScaleProductQuery. loadProducts then slices the result into 50-item pages and keeps
 * loadedCount between calls as the next offset. sendAll passes the whole list to ScaleManager and
 * stores send states. printAll turns the whole list into one receipt-printer job.
 */
package com.ixsalia.setting.barcodescale.presenter;

import android.content.Context;

import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.barcodescale.contract.ProductListView;
import com.ixsalia.setting.barcodescale.model.BarcodeScaleProductQuery;
import com.ixsalia.setting.scale.entity.BarScaleProductEntity;
import com.ixsalia.setting.scalesync.ScaleSendCallback;
import com.ixsalia.setting.scalesync.ScaleManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 条码秤商品列表：分页读出商品，全部下发到条码秤，全部打印成 PLU 清单。
 * 读取的方式：0 从第一页重新加载，1 下一页，2 搜索（从第一页），3 打印全部，4 下发全部。
 */
public class BarcodeScaleProductPresenter {
    private static final int PAGE_SIZE = 50;

    private final Context context;
    private final ProductListView view;
    private int loadedCount;
    /**
     * The first-loading view is shown only before the first successful load. After that, reloads
     * show nothing until data arrives.
     */
    private boolean firstLoad = true;

    public BarcodeScaleProductPresenter(Context context, ProductListView view) {
        this.context = context;
        this.view = view;
    }

    public void loadProducts(int sort, int mode, String filter) {
        final boolean nextPage = mode == 1;
        // Only mode 1 continues from loadedCount. Every other mode, search included, starts again
        // at offset 0 and refreshes the whole list.
        final int offset = nextPage ? loadedCount : 0;
        if (firstLoad) {
            view.showFirstLoadingView();
        }
        Single.fromCallable(() -> queryAll(sort, filter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(all -> {
                    if (firstLoad) {
                        firstLoad = false;
                        view.hideFirstLoadingView();
                    }
                    // Worked example with 120 products: offset 50 gives end 100, page 50..100. The
                    // next call gives end 120 and reports complete. If the list has shrunk below
                    // the offset, the start is clamped to end and the page is empty.
                    int end = Math.min(all.size(), offset + PAGE_SIZE);
                    ArrayList<BarScaleProductEntity> page = new ArrayList<>(all.subList(Math.min(offset, end), end));
                    loadedCount = end;
                    if (nextPage) {
                        view.load(page);
                    } else {
                        view.refresh(page);
                    }
                    // Passes true once the loaded items reach the size of the full result.
                    view.loadComplete(end >= all.size());
                }, error -> {
                    // Hides the first-loading view even if it was never shown, and leaves
                    // firstLoad true, so the next attempt shows it again.
                    view.hideFirstLoadingView();
                    view.showMsg(error.getMessage());
                });
    }

    /**
     * 把符合条件的全部商品下发到条码秤。
     */
    public void sendAll(int sort, int mode, String filter) {
        view.showSendWaitView();
        Single.fromCallable(() -> queryAll(sort, filter))
                .subscribeOn(Schedulers.io())
                .subscribe(all -> ScaleManager.getInstance(context).sendProducts(all, new ScaleSendCallback() {
                    @Override
                    protected void onSuccess(int msgId) {
                        // Stores the state each entity holds through a separate query object, and
                        // on failure too, so the states persist even when the send does not
                        // succeed.
                        saveStates(all);
                        view.refreshALLState(BarScaleProductEntity.STATE_SENT);
                        view.showMsg(context.getString(msgId));
                    }

                    @Override
                    protected void onFail(int msgId) {
                        saveStates(all);
                        // Every queried product is reported as failed, not just a subset.
                        List<String> failed = new ArrayList<>();
                        for (BarScaleProductEntity product : all) {
                            failed.add(product.getProductId());
                        }
                        view.onFail(failed);
                        view.showMsg(context.getString(msgId));
                    }

                    @Override
                    protected void onFinish(int msgId) {
                        view.hideSendWaitView();
                    }
                }), error -> {
                    view.hideSendWaitView();
                    view.showMsg(error.getMessage());
                });
    }

    /**
     * 把符合条件的全部商品打印成 PLU 清单（PLU、快捷键、名称、单价），发给小票打印机。
     */
    public void printAll(int sort, int mode, String filter) {
        view.showPrintWaitView();
        Single.fromCallable(() -> buildPluList(queryAll(sort, filter)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contents -> {
                    view.hidePrintWaitView();
                    // An empty list is only produced when no receipt printer is configured, so
                    // that is the message shown.
                    if (contents.isEmpty()) {
                        view.showMsg(context.getString(R.string.scale_print_no_printer));
                        return;
                    }
                    ReceiptPrintModel.getInstance(context).print(contents, null);
                    view.showMsg(context.getString(R.string.scale_print_sent));
                }, error -> {
                    view.hidePrintWaitView();
                    view.showMsg(error.getMessage());
                });
    }

    private ArrayList<BarScaleProductEntity> queryAll(int sort, String filter) {
        BarcodeScaleProductQuery query = new BarcodeScaleProductQuery(context);
        try {
            return query.query(sort, filter);
        } finally {
            query.close();
        }
    }

    private void saveStates(List<BarScaleProductEntity> products) {
        BarcodeScaleProductQuery query = new BarcodeScaleProductQuery(context);
        try {
            query.saveStates(products);
        } finally {
            query.close();
        }
    }

    // 没有小票打印机时为空
    private ArrayList<PrintContent> buildPluList(List<BarScaleProductEntity> products) {
        ArrayList<PrintContent> contents = new ArrayList<>();
        // Returns before building anything when there is no printer, and printAll reads the empty
        // list as that case.
        if (ReceiptPrintModel.getInstance(context).getPrinters().isEmpty()) {
            return contents;
        }
        PrintContent.PrintContentBuilder builder = new PrintContent.PrintContentBuilder();
        builder.addText(context.getString(R.string.scale_print_title), PrintContent.STYLE_DOUBLE_HEIGHT, PrintContent.ALIGN_CENTER);
        // Widths add up to 6 + 6 + 12 + 8 = 32, which matches the 32-dash separator line below.
        int[] columns = {6, 6, 12, 8};
        int[] aligns = {PrintContent.ALIGN_LEFT, PrintContent.ALIGN_LEFT, PrintContent.ALIGN_LEFT, PrintContent.ALIGN_RIGHT};
        PrintTableUtil.addRow(builder, columns, aligns, new String[]{"PLU", context.getString(R.string.scale_print_hot_key),
                context.getString(R.string.print_receipt_column_product), context.getString(R.string.print_receipt_column_price)},
                PrintContent.STYLE_NORMAL);
        builder.addLine(PrintTableUtil.repeat('-', 32));
        for (BarScaleProductEntity product : products) {
            PrintTableUtil.addRow(builder, columns, aligns, new String[]{String.valueOf(product.getPlu()),
                    String.valueOf(product.getHotKey()), product.getName(), product.getPrice()}, PrintContent.STYLE_NORMAL);
        }
        builder.feed(4);
        builder.cut();
        contents.add(builder.build());
        return contents;
    }
}
