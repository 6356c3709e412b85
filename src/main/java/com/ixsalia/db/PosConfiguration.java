package com.ixsalia.db;

/**
 * 收银、称重和标签打印读取的店铺设置，与 {@link LQKConfiguration} 是同一份设置
 */
public final class PosConfiguration {
    private static final PosConfiguration instance = new PosConfiguration();

    private PosConfiguration() {
    }

    public static PosConfiguration getInstance() {
        return instance;
    }

    private static LQKConfiguration configuration() {
        return LQKConfiguration.getInstance();
    }

    /**
     * 网络模式：0 本地，1 联网
     */
    public int getMode() {
        return configuration().getNetwork();
    }

    /**
     * 同 {@link #getMode()}
     */
    public int getConnectionMode() {
        return configuration().getNetwork();
    }

    public boolean hideWeightRoundingButton() {
        return configuration().isWeightRoundingButtonHidden();
    }

    public boolean isScaleEnabled() {
        return configuration().isScaleEnabled();
    }

    public boolean isWeighingEnabled() {
        return configuration().isWeighingEnabled();
    }

    public boolean isMemberPointsEnabled() {
        return configuration().isPointEnabled();
    }

    /**
     * 条码秤条码的标志位
     */
    public String getBarcodeMark() {
        return configuration().getScaleCodePrefix();
    }

    /**
     * 条码秤条码的格式
     */
    public String getBarcodeTemplate() {
        return configuration().getScaleCodeFormat();
    }

    public int getPriceDecimals() {
        return configuration().getScaleAmountDecimals();
    }

    public int getWeightDecimals() {
        return configuration().getScaleWeightDecimals();
    }

    /**
     * 默认标签模板 ID
     */
    public long getDefaultTagTemplateId() {
        return configuration().getTemplateId();
    }

    /**
     * 使用会员价
     */
    public boolean isMemberPriceEnabled() {
        return !configuration().isMemberPriceDisabled();
    }

    /**
     * 条码秤条码的默认格式已写入
     */
    public boolean isScaleDefaultsSet() {
        return configuration().isBarcodeScaleDefaultApplied();
    }

    public void setScaleDefaultsSet(boolean set) {
        configuration().setBarcodeScaleDefaultApplied(set);
    }

    public void setScaleBarcodePrefix(String prefix) {
        configuration().setScaleCodePrefix(prefix);
    }

    public void setScaleBarcodeFormat(String format) {
        configuration().setScaleCodeFormat(format);
    }

    public void setScaleWeightDecimals(int decimals) {
        configuration().setScaleWeightDecimals(decimals);
    }

    public void setScalePriceDecimals(int decimals) {
        configuration().setScaleAmountDecimals(decimals);
    }

    public boolean isUsbScaleEnabled() {
        return configuration().isUsbScaleEnabled();
    }

    /** 同 LQKConfiguration.setUsbScaleEnabled */
    public void setUsbScaleActive(boolean active) {
        configuration().setUsbScaleEnabled(active);
    }

    /**
     * 通讯秤（无线或串口连接、自己发送重量的秤）
     */
    public boolean isBluetoothScaleEnabled() {
        return configuration().isCommunicationScaleEnabled();
    }

    /**
     * 上一个自动生成的电子秤商品编码，新的编码从它往后找
     */
    public int getScaleCodeSeed() {
        return configuration().getAutoScaleCode();
    }

    public void setScaleCodeSeed(int seed) {
        configuration().setAutoScaleCode(seed);
    }
}
