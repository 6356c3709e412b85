/*
 * Prints a paid takeaway order as a sale receipt and marks its online-pay record as settled.
 * handle fills the order's sale fields in place from its platform data, starts SettlementPrinter,
 * and then sets records from the last 24 hours for that order number to STATUS_HANDLED. The
 * callback then gets onResult, onOrderPrinted with the first receipt printer's address, and
 * onFinished, in that order.
 */
package com.ixsalia.takeaway;

import android.content.Context;

import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.entity.TakeOrderEntity;
import com.ixsalia.main.SettlementPrinter;
import com.ixsalia.models.OnlinePayModel;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.rhodolite.R;

import java.util.List;

/**
 * 处理一张已在线支付的外卖单：在小票打印机上打印，再把它一天内的在线支付记录记为外卖结单成功，
 * 之后的外卖单轮询 (PendingOrderPrinter) 不再取到它
 */
public class TakeOrderHandler {
    /** 外卖结单成功 */
    public static final int STATUS_HANDLED = 7;
    /**
     * Limits the status update to records from the last 86,400,000 ms.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private final Context context;

    public TakeOrderHandler(Context context) {
        this.context = context;
    }

    public void handle(TakeOrderEntity order, TakeOrderCallback callback) {
        // 外卖单来自平台的数据，按结账时的样子补齐再打印：销售单，各行按下单数量，合计、应收为商品金额，实收为已付金额，
        // 支付方式，结算时间、导购等
        order.isSaleOrder = true;
        for (PosActivityProductEntity line : order.productList) {
            line.setSalesVolumes(line.getQuantity());
            line.calculationValueAmount();
        }
        order.oldSumAmountContainTaxOfAddPriceAndProductPromotion = order.productAmount;
        order.sumAmont = order.productAmount;
        order.receivedAmount = order.getReceived();
        // Built by the same method that the settlement in TakeawayOrderSender uses, so both split
        // the payment the same way.
        order.payTypeList = TakeawayOrderSender.payTypes(context, order);
        order.initDefaultValue();
        new SettlementPrinter(context, order).start();
        OnlinePayModel model = new OnlinePayModel(context);
        long now = System.currentTimeMillis();
        // handled is whatever updateStatus returns, and only onFinished carries it.
        boolean handled = model.updateStatus(order.getOrderNo(), String.valueOf(STATUS_HANDLED),
                context.getString(R.string.pos_takeaway_settle_success), now - DAY_MILLIS, now);
        model.close();
        List<PrinterInfo> printers = ReceiptPrintModel.getInstance(context).getPrinters();
        // onResult always reports STATUS_HANDLED, whether or not the update succeeded.
        callback.onResult(STATUS_HANDLED);
        // An empty string is passed as the address when the printer list is empty.
        callback.onOrderPrinted(order, printers.isEmpty() ? "" : printers.get(0).getAddress(), order.getOrderNo());
        callback.onFinished(handled);
    }
}
