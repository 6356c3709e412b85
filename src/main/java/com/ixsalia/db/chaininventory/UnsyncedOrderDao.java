package com.ixsalia.db.chaininventory;

import android.content.Context;

import com.ixsalia.db.model.SqlModel;

/**
 * 发送失败、等待再次查询的订单（T_UNSYNCED_ORDER）
 */
public class UnsyncedOrderDao extends SqlModel {
    /** 查询次数超过这个数的订单不再保留 */
    private static final int MAX_QUERY_TIMES = 2;

    public UnsyncedOrderDao(Context context) {
        super(context, "T_UNSYNCED_ORDER");
    }

    /**
     * 删除已查询超过两次的订单
     *
     * @return 删除的条数
     */
    public int deleteOverQueriedTimes() {
        return getDatabase().delete("T_UNSYNCED_ORDER", "nQueryTimes>?", new String[]{String.valueOf(MAX_QUERY_TIMES)});
    }
}
