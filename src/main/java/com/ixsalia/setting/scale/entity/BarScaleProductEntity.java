package com.ixsalia.setting.scale.entity;

import java.io.Serializable;

/**
 * 下发到条码秤的一个商品：PLU 号、快捷键、秤码（条码里的商品编码）、名称、单价和条码。
 * state 为下发状态。
 */
public class BarScaleProductEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int STATE_NOT_SENT = 0;
    public static final int STATE_SENT = 1;
    public static final int STATE_FAILED = 2;

    private String productId;
    private String barcode;
    private String name;
    private String price;
    private double quantity;
    private int hotKey;
    private int plu;
    private int scaleCode;
    private int state = STATE_NOT_SENT;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * 库存数量。
     */
    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public int getHotKey() {
        return hotKey;
    }

    public void setHotKey(int hotKey) {
        this.hotKey = hotKey;
    }

    public int getPlu() {
        return plu;
    }

    public void setPlu(int plu) {
        this.plu = plu;
    }

    public int getScaleCode() {
        return scaleCode;
    }

    public void setScaleCode(int scaleCode) {
        this.scaleCode = scaleCode;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public static class Builder {
        private final BarScaleProductEntity entity = new BarScaleProductEntity();

        public Builder setBarcode(String barcode) {
            entity.barcode = barcode;
            return this;
        }

        public Builder setName(String name) {
            entity.name = name;
            return this;
        }

        public Builder setPrice(String price) {
            entity.price = price;
            return this;
        }

        public Builder setHotKey(double hotKey) {
            entity.hotKey = (int) hotKey;
            return this;
        }

        public Builder setPlu(double plu) {
            entity.plu = (int) plu;
            return this;
        }

        public Builder setScaleCode(double scaleCode) {
            entity.scaleCode = (int) scaleCode;
            return this;
        }

        public BarScaleProductEntity build() {
            return entity;
        }
    }
}
