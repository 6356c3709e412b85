/*
 * Reprints an order's receipt. It reads an aggregated order summary from T_PRODUCTDOC in the
 * per-account database and feeds it into SettleOrderUseCase to rebuild a SettleOrderDetail.
 * ReceiptPrintModel turns that detail into print contents and jobs, and each job is handed to
 * PrintManager. A listener on every job reports each status to PrintMonitor2 and shows a toast on
 * status 5. The method returns null on every path.
 */
package com.ixsalia.report.interactor.changepayment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.BaseUseCase;
import com.ixsalia.db.base.DatabaseOpener;
import com.ixsalia.pos.model.orders.SettleOrderDetail;
import com.ixsalia.pos.settle.SettleOrderUseCase;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.monitor.PrintMonitor2;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.usecase.result.EmptyResult;
import com.ixsalia.usecase.result.Result2;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.vip.R;

import java.util.ArrayList;

/**
 * 订单打印
 */
public class PrintOrderReceiptUseCase extends BaseUseCase<PrintOrderReceiptUseCase.PrintOrderParam, EmptyResult> {

    SettleOrderUseCase orderSettler = new SettleOrderUseCase();

    @Override
    public EmptyResult execute(PrintOrderParam param) throws Exception {
        StringBuilder sql = new StringBuilder();
        long status = StringUtil.parseLong(param.account);
        // Without GROUP BY, this aggregate returns one row even when no order row matches; in that
        // case total reads as 0 and the remaining columns read as null or 0.
        sql.append("SELECT ")
                .append("  SUM(fReceived) amount,")
                .append("  nSpareField2 as orderSource,")
                .append("  CASE nSpareField2 WHEN 7 THEN nSpareField5    ")
                .append("    ELSE nPhysicalInventoryID END as tableNumber,")
                .append("  nUserID userId,")
                .append("  sSpareField3 as opentableName,")
                .append("  sSpareField2 as actualPerson")
                .append(" FROM T_PRODUCTDOC")
                .append(" WHERE sOrderNo = ? AND ")
                .append("    (nDeletionFlag ISNULL OR nDeletionFlag != 1) AND ")
                .append("    nProductTransacType = 100001 AND ")
                .append("    nShopID = ? ");
        String shopID = RootApplication.getDbHelper().getShopId();
        // The shop id is bound as the second placeholder, after the order number.
        String[] arguments = {param.orderNo, shopID};
        try (Cursor cursor = openDatabase(status).rawQuery(sql.toString(), arguments)) {
            if (cursor.moveToNext()) {
                double total = cursor.getDouble(0);
                int orderSource = cursor.getInt(1);
                String tableNumber = cursor.getString(2);
                int userID = cursor.getInt(3);
                SettleOrderUseCase.SettleOrderRequest.OpenTableInfo openTableSource = null;
                // Open-table names are read only for source 7; for every other source the settle
                // request gets null.
                if (7 == orderSource) {
                    String opentableName = cursor.getString(4);
                    String actualPerson = cursor.getString(5);
                    openTableSource = new SettleOrderUseCase.SettleOrderRequest.OpenTableInfo(opentableName, actualPerson);
                }

                Result2<SettleOrderDetail> result=orderSettler.execute(new SettleOrderUseCase.SettleOrderRequest(param.orderNo,param.account,total,userID,
                        orderSource,tableNumber,openTableSource));
                SettleOrderDetail success = result.value;
                ReceiptPrintModel printModel = ReceiptPrintModel.getInstance(RootApplication.getInstance());
                PrintMonitor2 printMonitor2=PrintMonitor2.getInstance();
                PrintManager printManager = PrintManager.INSTANCE;
                ArrayList<PrintContent> printContents = printModel.getPrintContents(success);
                // When no print contents are produced, nothing is printed and the method still
                // returns null.
                if(printContents!=null) {
                    for (PrintJob printJob : printModel.getPrintJobs(printContents)) {
                        // The listener may be called off the main thread, so the failure toast is
                        // posted through runOnUiThread. Every status update, failed or not, is
                        // forwarded to the monitor.
                        printJob.setListener((status1, index) -> {
                            if (status1.getStatus() == 5) {
                                PrintTableUtil.runOnUiThread(()->{
                                    ToastUtil.show(R.string.printer_notify_receipt_print_failed);
                                });
                            }
                            printMonitor2.update(status1);
                        });
                        printManager.print(printJob);
                    }
                }
                // Callers receive null in place of an EmptyResult instance, whether or not
                // anything was printed.
                return null;
            }
            return null;
        }
    }
    private SQLiteDatabase openDatabase(long status) throws Exception {
        return new DatabaseOpener(status, status).open();
    }

    /**
     * Fields are package-private and are read directly by execute.
     */
    public static class PrintOrderParam implements Request {
        String orderNo;
        String account;
        public PrintOrderParam(String orderNo,String account) {
            this.orderNo = orderNo;
            this.account=account;
        }
    }
}
