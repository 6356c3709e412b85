package com.ixsalia.setting.scale.entity;

/**
 * 称重设置的一份快照：各个秤的开关和条码秤类型。用来显示设置，也用来判断设置有没有改过。
 */
public class ScaleSettings {
    public boolean hasBarcodeScale;
    public boolean communicationScale;
    public boolean posScale;
    public boolean posHandScale;
    public String barcodeScaleType = "";

    public ScaleSettings copy() {
        ScaleSettings copy = new ScaleSettings();
        copy.hasBarcodeScale = hasBarcodeScale;
        copy.communicationScale = communicationScale;
        copy.posScale = posScale;
        copy.posHandScale = posHandScale;
        copy.barcodeScaleType = barcodeScaleType;
        return copy;
    }

    public boolean sameAs(ScaleSettings other) {
        return hasBarcodeScale == other.hasBarcodeScale
                && communicationScale == other.communicationScale
                && posScale == other.posScale
                && posHandScale == other.posHandScale
                && barcodeScaleType.equals(other.barcodeScaleType);
    }
}
