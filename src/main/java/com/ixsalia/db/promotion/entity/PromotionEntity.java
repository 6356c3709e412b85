/*
 * Describes one promotion as PromotionStore loads it. The constructor takes the type, pricing
 * values, applicable product categories and discount scope. setConditions takes the entry
 * thresholds, gift configuration, eligible customers and time settings, so an entity is complete
 * only after both have run. The nested classes carry the scope, customer group and time settings,
 * and the Moshi @Json names define the serialized keys.
 */
package com.ixsalia.db.promotion.entity;

import com.ixsalia.db.entity.GiftProductConfig;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 促销活动：整单打折（类型 1）、整单满减（类型 2）、满额赠（类型 4）、单品促销（类型 5）。
 * 活动时间、适用顾客和参加条件（最低购买金额、数量）决定订单能否参加。
 */
public class PromotionEntity implements Serializable {
    @Json(name = "id")
    private long id;
    @Json(name = "name")
    private String name;
    /** 1 整单打折，2 整单满减，4 满额赠，5 单品促销 */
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
    /** 满额赠：加价购买赠品的总金额 */
    @Json(name = "addAmount")
    private double addAmount;
    /** 参加条件：最低购买金额 */
    @Json(name = "minBuyAmount")
    private double minBuyAmount;
    /** 参加条件：最低购买数量 */
    @Json(name = "minBuyNum")
    private double minBuyNum;
    /** 满额赠：赠品的剩余总数量 */
    @Json(name = "giftProductTotalNum")
    private double giftProductTotalNum;
    /** 满额赠：赠品 */
    @Json(name = "giftProduct")
    private GiftProductConfig giftProduct;
    /** 适用的顾客 */
    @Json(name = "peopleType")
    private PeopleTypeEntity peopleTypeEntity;
    /** 活动时间 */
    @Json(name = "time")
    private PromotionTime time;

    /**
     * The category list is copied, and a null list keeps the empty default. Until setConditions
     * runs, the thresholds are 0 and the gift, customer and time values are null.
     */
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

    /**
     * 活动条件和赠品
     */
    public void setConditions(double addAmount, double minBuyAmount, double minBuyNum, double giftProductTotalNum,
                              GiftProductConfig giftProduct, PeopleTypeEntity peopleTypeEntity, PromotionTime time) {
        // Sets all seven values at once; passing null for gift, customer or time stores null.
        this.addAmount = addAmount;
        this.minBuyAmount = minBuyAmount;
        this.minBuyNum = minBuyNum;
        this.giftProductTotalNum = giftProductTotalNum;
        this.giftProduct = giftProduct;
        this.peopleTypeEntity = peopleTypeEntity;
        this.time = time;
    }

    /**
     * Returns the promotion's row id.
     */
    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** 选择对话框（ItemSelectDialog）中显示活动名称 */
    @Override
    public String toString() {
        // A null name shows as an empty string rather than "null".
        return name == null ? "" : name;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public double getMinBuyAmount() {
        return minBuyAmount;
    }

    public double getMinBuyNum() {
        return minBuyNum;
    }

    public double getGiftProductTotalNum() {
        return giftProductTotalNum;
    }

    public GiftProductConfig getGiftProduct() {
        return giftProduct;
    }

    /**
     * Replaces the customer group that setConditions stored.
     */
    public void setPeopleTypeEntity(PeopleTypeEntity peopleTypeEntity) {
        this.peopleTypeEntity = peopleTypeEntity;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public PeopleTypeEntity getPeopleTypeEntity() {
        return peopleTypeEntity;
    }

    public PromotionTime getTime() {
        return time;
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

    /**
     * A null list is replaced by an empty one kept in the field, so callers always get the live
     * list.
     */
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

        /**
         * Returns the scope value; PromotionStore names 1 as the per-category discount and any
         * other value as storewide.
         */
        public long getIdOfItem() {
            return id;
        }
    }

    /**
     * 适用的顾客，id 的末三位：003 所有顾客，001 会员，002 非会员，其它为会员等级
     */
    public static class PeopleTypeEntity implements Serializable {
        @Json(name = "id")
        private long id;
        @Json(name = "name")
        private String name;

        public PeopleTypeEntity(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getIdOfItem() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 活动时间：起止时间（毫秒，0 为不限），每天的时段（分钟，-1 为全天），星期几（1 周一 … 7 周日，空为每天）
     */
    public static class PromotionTime implements Serializable {
        @Json(name = "startTime")
        private final long startTime;
        @Json(name = "endTime")
        private final long endTime;
        @Json(name = "dailyStart")
        private final int dailyStartMinute;
        @Json(name = "dailyEnd")
        private final int dailyEndMinute;
        @Json(name = "weekdays")
        private final List<Integer> weekdays;

        /**
         * The weekday list is copied, with null becoming empty; the times are kept as given,
         * including the 0 and -1 values PromotionStore uses for unset columns.
         */
        public PromotionTime(long startTime, long endTime, int dailyStartMinute, int dailyEndMinute,
                             List<Integer> weekdays) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.dailyStartMinute = dailyStartMinute;
            this.dailyEndMinute = dailyEndMinute;
            this.weekdays = weekdays == null ? new ArrayList<>() : new ArrayList<>(weekdays);
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public int getDailyStartMinute() {
            return dailyStartMinute;
        }

        public int getDailyEndMinute() {
            return dailyEndMinute;
        }

        /**
         * Returns the internal list, so edits made through it change this time setting.
         */
        public List<Integer> getWeekdays() {
            return weekdays;
        }
    }
}
