package com.ixsalia.db.promotion.entity;

import com.ixsalia.db.entity.ProductTypeEntity;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 整单促销：打折（类型 1）或满减（类型 2）等
 */
public class PromotionEntity implements Serializable {
    @Json(name = "id")
    private long id;
    @Json(name = "name")
    private String name;
    /** 1 整单打折，2 整单满减，4 单品促销 */
    @Json(name = "promotionType")
    private int promotionType;
    /** 折扣（百分比） */
    @Json(name = "discount")
    private double discount = 100;
    /** 满减的减免金额 */
    @Json(name = "deductAmount")
    private double deductAmount;
    /** 适用的商品分类，空表示全部商品 */
    @Json(name = "fitProductType")
    private List<ProductTypeEntity> fitProductType = new ArrayList<>();
    /** 折扣范围 */
    @Json(name = "storewideType")
    private StorewideTypeEntity storewideTypeEntity;

    public PromotionEntity(long id, String name, int promotionType, double discount, double deductAmount,
                           List<ProductTypeEntity> fitProductType, StorewideTypeEntity storewideTypeEntity) {
        this.id = id;
        this.name = name;
        this.promotionType = promotionType;
        this.discount = discount;
        this.deductAmount = deductAmount;
        if (fitProductType != null) {
            this.fitProductType = new ArrayList<>(fitProductType);
        }
        this.storewideTypeEntity = storewideTypeEntity;
    }

    public int getPromotionType() {
        return promotionType;
    }

    public double getDiscount() {
        return discount;
    }

    public double getDeductAmount() {
        return deductAmount;
    }

    public List<ProductTypeEntity> getFitProductType() {
        if (fitProductType == null) {
            fitProductType = new ArrayList<>();
        }
        return fitProductType;
    }

    public StorewideTypeEntity getStorewideTypeEntity() {
        return storewideTypeEntity;
    }

    /**
     * 折扣范围：0 全场统一折扣，1 按商品分类的折扣
     */
    public static class StorewideTypeEntity implements Serializable {
        @Json(name = "id")
        private long id;
        @Json(name = "name")
        private String name;

        public StorewideTypeEntity(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getIdOfItem() {
            return id;
        }
    }
}
