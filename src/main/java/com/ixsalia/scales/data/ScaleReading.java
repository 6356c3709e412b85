/*
 * Adds a parsed weight and a stability flag to a raw frame; error() puts the reason in the text.
 */
package com.ixsalia.scales.data;

/**
 * 一次称重读数，单位千克。读秤出错时的读数值为 Double.MIN_VALUE。
 */
public class ScaleReading extends ScaleFrame {
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number, so test for errors
     * by comparing with this constant.
     */
    public static final double ERROR_VALUE = Double.MIN_VALUE;

    private final Double value;
    private final boolean stable;

    public ScaleReading(String text, Double value, boolean stable) {
        super(text);
        this.value = value;
        this.stable = stable;
    }

    /**
     * 读秤出错（秤断开、读不到）时的读数。
     */
    public static ScaleReading error(String reason) {
        return new ScaleReading(reason, ERROR_VALUE, false);
    }

    /**
     * 重量（千克）。
     */
    public Double getValue() {
        return value;
    }
}
