/*
 * String values for the fixed codes stored in the money direction and stock direction columns of
 * order rows.
 */
package com.ixsalia.db.chaininventory;

/**
 * 单据表中取值固定的列的取值
 */
public final class TableConstants {
    private TableConstants() {
    }

    /** 收款流水 nMoneyDirection：收入 */
    public static final String MONEY_DIRECTION_IN = "1";
    /** 收款流水 nMoneyDirection：支出 */
    public static final String MONEY_DIRECTION_OUT = "-1";

    /** 商品流水 nStcokDirection：入库（退货） */
    public static final String STOCK_DIRECTION_IN = "300001";
    /** 商品流水 nStcokDirection：出库（销售） */
    public static final String STOCK_DIRECTION_OUT = "300002";
}
