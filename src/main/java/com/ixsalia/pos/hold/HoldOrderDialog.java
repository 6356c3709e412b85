/*
 * A dialog that lists held orders from HoldOrderStore, where the user picks one row to take back,
 * settle or delete. Every onStart reloads the list, and the summaries and adapter rows are built
 * together so a checked position maps to the same order. Take and settle load the full
 * PendingOrder by order number, dismiss the dialog and then report through HoldOrderCallback. The
 * order set by setEditingOrderId is marked in its row and refused by all three actions.
 */
package com.ixsalia.pos.hold;

import android.content.Context;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.main.HoldOrderCallback;
import com.ixsalia.pending.PendingOrder;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.pos.model.PendingOrderDao;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.common.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 挂单列表: 选一张挂单取回收银台继续编辑 (取单) 或直接结账, 也可以删除。
 * 正在编辑的那张挂单不能再取。
 */
public class HoldOrderDialog extends BaseDialog {

    private final ListView lvOrders;
    private final TextView tvMessage;
    private final List<HoldOrderStore.Summary> orders = new ArrayList<>();
    private HoldOrderCallback holdOrderCallback;
    /**
     * A boxed Long so that null can mean no order is being edited. It is compared by equals
     * against each summary's orderId, which may also be null.
     */
    private Long editingOrderId;

    public HoldOrderDialog(Context context) {
        super(context, R.layout.dialog_hold_orders);
        lvOrders = contentView.findViewById(R.id.lv_hold_orders);
        tvMessage = contentView.findViewById(R.id.tv_hold_message);
        // Single choice mode lets getCheckedItemPosition report the row the user picked.
        lvOrders.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        lvOrders.setEmptyView(contentView.findViewById(R.id.tv_hold_empty));
        contentView.findViewById(R.id.btn_hold_take).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            select(false);
        });
        contentView.findViewById(R.id.btn_hold_settle).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            select(true);
        });
        contentView.findViewById(R.id.btn_hold_delete).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            deleteSelected();
        });
        contentView.findViewById(R.id.btn_hold_cancel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dismiss();
            if (holdOrderCallback != null) {
                holdOrderCallback.onCancelled();
            }
        });
        // Fires for every dismissal, including the ones done by cancel and by a successful
        // selection, so onDismissed comes alongside onCancelled or onOrderSelected.
        setOnDismissListener(dialog -> {
            if (holdOrderCallback != null) {
                holdOrderCallback.onDismissed();
            }
        });
    }

    public void setHoldOrderCallback(HoldOrderCallback holdOrderCallback) {
        this.holdOrderCallback = holdOrderCallback;
    }

    /**
     * 正在收银台编辑的挂单, 没有时为 null
     */
    public void setEditingOrderId(Long editingOrderId) {
        this.editingOrderId = editingOrderId;
    }

    @Override
    protected void onStart() {
        super.onStart();
        load();
    }

    private void load() {
        tvMessage.setText("");
        orders.clear();
        orders.addAll(HoldOrderStore.query());
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        List<String> rows = new ArrayList<>();
        for (HoldOrderStore.Summary order : orders) {
            // The label falls back from order name to table numbers to order number. For example,
            // an order with no name but tables "A3" shows "A3".
            String name = !TextUtils.isEmpty(order.name) ? order.name
                    : !TextUtils.isEmpty(order.tableNumbers) ? order.tableNumbers : order.orderNo;
            String row = getContext().getString(R.string.hold_order_item, name, format.format(new Date(order.time)),
                    AmountFormatter.format(order.quantity), AmountFormatter.format(order.amount));
            // The editing order stays in the list but is wrapped in the editing label, so its
            // position still matches orders.
            if (isEditing(order)) {
                row = getContext().getString(R.string.hold_order_editing, row);
            }
            rows.add(row);
        }
        lvOrders.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, rows));
        // Clears any old check so a stale position cannot point into the reloaded list.
        lvOrders.clearChoices();
    }

    private boolean isEditing(HoldOrderStore.Summary order) {
        // Uses equals because both values are boxed Longs. A summary with a null orderId never
        // matches.
        return editingOrderId != null && editingOrderId.equals(order.orderId);
    }

    private HoldOrderStore.Summary selected() {
        int position = lvOrders.getCheckedItemPosition();
        // When nothing is checked, the position is -1. The upper bound guards against a check left
        // over from an adapter of a different size.
        if (position < 0 || position >= orders.size()) {
            tvMessage.setText(R.string.hold_order_select_first);
            return null;
        }
        return orders.get(position);
    }

    /**
     * @param forSettlement true 直接结账, false 取回继续编辑
     */
    private void select(boolean forSettlement) {
        HoldOrderStore.Summary order = selected();
        if (order == null) {
            return;
        }
        if (isEditing(order)) {
            tvMessage.setText(R.string.hold_order_is_editing);
            return;
        }
        // The DAO is closed in finally, even if the lookup throws.
        PendingOrderDao dao = new PendingOrderDao(getContext());
        PendingOrder pendingOrder;
        try {
            pendingOrder = dao.getPendingOrder(order.orderNo);
        } finally {
            dao.close();
        }
        // A null result means the order number no longer resolves to a pending order, so the list
        // is reloaded from the table and the dialog stays open.
        if (pendingOrder == null) {
            ToastUtil.INSTANCE.showToast(R.string.hold_order_not_found);
            load();
            return;
        }
        // Dismissed before the callback, so the caller gets the order with the dialog already
        // closing.
        dismiss();
        if (holdOrderCallback != null) {
            holdOrderCallback.onOrderSelected(pendingOrder, forSettlement);
        }
    }

    private void deleteSelected() {
        HoldOrderStore.Summary order = selected();
        if (order == null) {
            return;
        }
        if (isEditing(order)) {
            tvMessage.setText(R.string.hold_order_is_editing);
            return;
        }
        HoldOrderStore.delete(order.orderNo);
        // Reload comes before the message because load clears tvMessage.
        load();
        tvMessage.setText(R.string.hold_order_deleted);
    }
}
