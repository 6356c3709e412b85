package com.ixsalia.main;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper for the other areas' tests: what a cashier does on the POS screen (PosScreen). */
public final class Sales {
    private Sales() {
    }

    /** A product of the "all" type, saved as the product editor does. */
    public static void addProduct(long id, String name, String price, String stock) {
        PosScreen.addProduct(id, name, price, stock);
    }

    /** Sells one of the product for cash on the POS screen; returns when the order is saved and synced. */
    public static void sell(PosActivity pos, String name, String cash) throws InterruptedException {
        // the cashier's next touch clears the last sale from the screen
        long now = SystemClock.uptimeMillis();
        pos.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 400, 0));
        PosScreen.tapProduct(pos, name);
        SettlementDialog dialog = PosScreen.openSettlement(pos);
        PosScreen.pay(dialog, "现金", cash);
        PosScreen.confirm(dialog);
    }

    public static List<String> rows(String sql, String... args) {
        return PosScreen.rows(sql, args);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        PosScreen.waitFor(condition);
    }
}
