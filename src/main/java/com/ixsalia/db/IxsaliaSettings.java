package com.ixsalia.db;

/**
 * 条码秤条码的解析设置，与 {@link LQKConfiguration} 是同一份设置
 */
public final class IxsaliaSettings {
    private static final IxsaliaSettings instance = new IxsaliaSettings();

    private IxsaliaSettings() {
    }

    public static IxsaliaSettings getInstance() {
        return instance;
    }

    /**
     * 条码格式：d 标志位，s 商品编码，z 重量，e 金额，c 校验位
     */
    public String getScaleBarcodeFormat() {
        return LQKConfiguration.getInstance().getScaleCodeFormat();
    }

    public int getScaleAmountDecimals() {
        return LQKConfiguration.getInstance().getScaleAmountDecimals();
    }

    public int getScaleWeightDecimals() {
        return LQKConfiguration.getInstance().getScaleWeightDecimals();
    }
}
