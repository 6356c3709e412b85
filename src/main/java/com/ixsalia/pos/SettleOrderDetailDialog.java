/*
 * Fills a detail dialog for one settled order entirely in its constructor: a title with the order
 * number, the time if there is one, one text line per item, the amount and actual-receipt totals,
 * the payment lines and a close button. Nothing is refreshed afterwards, so changed order data
 * needs a new dialog.
 */
package com.ixsalia.pos;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.pos.model.orders.SettleOrderDetail;
import com.ixsalia.print.usage.PrintTextFormat;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 订单详情 (重打小票): 单号和时间、商品行 (名称 x数量 金额)、应收和实收、各支付方式的金额
 */
public class SettleOrderDetailDialog extends BaseDialog {

    public SettleOrderDetailDialog(Context context, SettleOrderDetail detail) {
        super(context, R.layout.dialog_settle_order_detail);
        ((TextView) contentView.findViewById(R.id.tv_order_detail_title)).setText(
                context.getString(R.string.order_detail_title, detail.orderNo));
        // Without a time, the time view keeps whatever text the layout gives it.
        if (detail.time != null) {
            ((TextView) contentView.findViewById(R.id.tv_order_detail_time)).setText(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(detail.time));
        }
        List<String> lines = new ArrayList<>();
        // Each item map is read by the keys sProductName, nProductQty and fAmount, converted
        // through PrintTextFormat and kept in list order. No items leaves the list empty.
        for (HashMap<String, Object> item : detail.items) {
            lines.add(context.getString(R.string.order_detail_item, PrintTextFormat.toText(item.get("sProductName")),
                    PrintTextFormat.quantity(PrintTextFormat.toDouble(item.get("nProductQty"))),
                    AmountFormatter.format(PrintTextFormat.toDouble(item.get("fAmount")))));
        }
        ((ListView) contentView.findViewById(R.id.lv_order_detail_items)).setAdapter(
                new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, lines));
        ((TextView) contentView.findViewById(R.id.tv_order_detail_total)).setText(context.getString(R.string.order_detail_total,
                AmountFormatter.format(detail.amount), AmountFormatter.format(detail.actualReceive)));
        // The payment lines are joined with newlines into a single text view, and no payments
        // gives empty text.
        List<String> payments = new ArrayList<>();
        for (PosActivityPayTypeItem payType : detail.payTypeList) {
            payments.add(context.getString(R.string.order_detail_payment, payType.name, AmountFormatter.format(payType.amount)));
        }
        ((TextView) contentView.findViewById(R.id.tv_order_detail_payments)).setText(String.join("\n", payments));
        // The click is tracked before the dialog closes.
        contentView.findViewById(R.id.btn_order_detail_close).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dismiss();
        });
    }
}
