/*
 * Holds four flags that choose which parts of a barcode tag print: name, price, member price and
 * barcode. All are on by default. It is serializable, and equality and hash cover all four flags.
 */
package com.ixsalia.print.usage.tag.model;

import java.io.Serializable;

/**
 * 条码标签打印内容：商品名、价格、会员价、条码各自是否打印。
 */
public class BarCodeTagPrintSetting implements Serializable {
    /**
     * These true defaults are also what load() falls back to for keys that were never saved.
     */
    private boolean printProductName = true;
    private boolean printPrice = true;
    private boolean printVipPrice = true;
    private boolean printBarcode = true;

    public boolean isPrintProductName() {
        return printProductName;
    }

    public void setPrintProductName(boolean printProductName) {
        this.printProductName = printProductName;
    }

    public boolean isPrintPrice() {
        return printPrice;
    }

    public void setPrintPrice(boolean printPrice) {
        this.printPrice = printPrice;
    }

    public boolean isPrintVipPrice() {
        return printVipPrice;
    }

    public void setPrintVipPrice(boolean printVipPrice) {
        this.printVipPrice = printVipPrice;
    }

    public boolean isPrintBarcode() {
        return printBarcode;
    }

    public void setPrintBarcode(boolean printBarcode) {
        this.printBarcode = printBarcode;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also returns false for null, so equals(null) is false.
        if (!(o instanceof BarCodeTagPrintSetting)) {
            return false;
        }
        BarCodeTagPrintSetting other = (BarCodeTagPrintSetting) o;
        return printProductName == other.printProductName && printPrice == other.printPrice
                && printVipPrice == other.printVipPrice && printBarcode == other.printBarcode;
    }

    @Override
    public int hashCode() {
        // Packs the flags into bits 8, 4, 2 and 1, so each of the 16 combinations gets a distinct
        // hash from 0 to 15. For example, name and barcode only gives 8 | 1 = 9.
        return (printProductName ? 8 : 0) | (printPrice ? 4 : 0) | (printVipPrice ? 2 : 0) | (printBarcode ? 1 : 0);
    }
}
