/*
 * Names each printer usage and ties it to its PrinterInfo bit flag. Declaration order is the order
 * in which PrinterSelection lists usages.
 */
package com.ixsalia.print;

import com.ixsalia.print.model.PrinterInfo;

/**
 * 打印机的用途：小票、标签、厨打。
 */
public enum PrinterUsage2 {
    RECEIPT(PrinterInfo.USAGE_RECEIPT),
    TAG(PrinterInfo.USAGE_TAG),
    KITCHEN(PrinterInfo.USAGE_KITCHEN);

    private final int flag;

    PrinterUsage2(int flag) {
        this.flag = flag;
    }

    /**
     * 对应 PrinterInfo 的用途位。
     */
    public int getFlag() {
        return flag;
    }
}
