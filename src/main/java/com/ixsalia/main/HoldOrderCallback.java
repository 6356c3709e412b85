/*
 * Reports from the held-order list: an order picked for settling or editing, a cancel, or
 * dismissal.
 */
package com.ixsalia.main;

import com.ixsalia.pending.PendingOrder;

/**
 * 挂单列表的回调：选中挂单载入收银台，或取消
 */
public interface HoldOrderCallback {
    void onDismissed();

    /**
     * @param forSettlement true 为取出挂单直接结算，false 为继续编辑（加菜）
     */
    void onOrderSelected(PendingOrder pendingOrder, boolean forSettlement);

    void onCancelled();
}
