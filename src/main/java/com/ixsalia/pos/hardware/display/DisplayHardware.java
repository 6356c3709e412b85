/*
 * Gives callers ready-made display modes that pair a lamp code with an amount, and all of them
 * forward to the shared CustomerDisplay. showAmount formats with two decimals in the US locale, so
 * 12.5 becomes "12.50" with a point. A comma decimal would be removed by the display's digit
 * filter.
 */
package com.ixsalia.pos.hardware.display;

/**
 * 顾客显示屏上的几种显示：总计、找零，以及清屏和显示应收金额。
 */
public final class DisplayHardware {
    private static final Lamp TOTAL = new Lamp(CustomerDisplay.LAMP_TOTAL);
    private static final Lamp CHANGE = new Lamp(CustomerDisplay.LAMP_CHANGE);

    private DisplayHardware() {
    }

    public static Lamp getTotalDisplay() {
        return TOTAL;
    }

    public static Lamp getChangeDisplay() {
        return CHANGE;
    }

    public static void clearDisplay() {
        CustomerDisplay.getInstance().clear();
    }

    /**
     * 结算时应收的金额，点亮总计灯显示。
     */
    public static void showAmount(double amount) {
        TOTAL.show(String.format(java.util.Locale.US, "%.2f", amount));
    }

    /**
     * 带指示灯的一种显示。
     */
    public static final class Lamp {
        private final char lamp;

        private Lamp(char lamp) {
            this.lamp = lamp;
        }

        public void show(String amount) {
            CustomerDisplay.getInstance().show(lamp, amount);
        }
    }
}
