/*
 * Forwards cash summary loading for a shift screen. loadSummary hands this listener to
 * CashSummaryLoader, and the loaded shift ids, result values and summary detail are passed on to
 * the ShiftDetails given at construction.
 */
package com.ixsalia.report.ui;

import com.ixsalia.report.models.cashsummaryreport.CashSummaryDetail;
import com.ixsalia.report.models.cashsummaryreport.CashSummaryListener;
import com.ixsalia.report.models.cashsummaryreport.CashSummaryLoader;

import java.util.ArrayList;

public final class ShiftSummaryCallback implements CashSummaryListener {
    private final ShiftDetails details;

    public ShiftSummaryCallback(ShiftDetails details) {
        this.details = details;
    }

    @Override
    public void loadSummary() {
        CashSummaryLoader.loadSummary(this);
    }

    /**
     * 汇总加载完成
     */
    @Override
    public final void onLoadCashSummaryDetail(
            final ArrayList shiftId,
            final double[] result,
            final CashSummaryDetail sumArrays) {
        // Arguments are handed over exactly as received, without checks.
        details.onCashSummaryLoaded(shiftId, result, sumArrays);
    }
}
