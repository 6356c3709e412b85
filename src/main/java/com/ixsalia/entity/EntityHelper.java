/*
 * Holds the promotions loaded for the checkout screen and filters the per-product rules on demand.
 * The constructor copies all three inputs, so later changes to the caller's collections do not
 * show here. getProductRules looks up a product's rules and joins each one to its promotion by
 * promotion ID. It keeps a rule only when that promotion is in time and fits the customer through
 * fitsCustomer. A gift rule must also still have gifts left.
 */
package com.ixsalia.entity;

import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.promotion.entity.GiftAndDiscountProductInfoEntity;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.promotion.util.PromotionCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 收银界面加载的促销活动：整单促销，以及各商品可用的单品促销规则
 */
public class EntityHelper {
    private final ArrayList<PromotionEntity> promotions;
    private final Map<Long, List<GiftAndDiscountProductInfoEntity>> productRules;
    private final Map<Long, PromotionEntity> productPromotions;
    /** 顾客分类 id 的前缀，见 IxsaliaPreferenceManager#getPeopleTypePrefix() */
    private final String peopleTypePrefix;

    public EntityHelper(List<PromotionEntity> promotions, Map<Long, List<GiftAndDiscountProductInfoEntity>> productRules,
                        Map<Long, PromotionEntity> productPromotions, String peopleTypePrefix) {
        this.promotions = new ArrayList<>(promotions);
        this.productRules = new LinkedHashMap<>(productRules);
        this.productPromotions = new LinkedHashMap<>(productPromotions);
        // A null prefix becomes empty, so fitsCustomer builds the customer-type codes from "111"
        // alone.
        this.peopleTypePrefix = peopleTypePrefix == null ? "" : peopleTypePrefix;
    }

    /**
     * 有可用的促销活动
     */
    public boolean isPromotionEnabled() {
        // Only the two collections are checked. A product rule whose promotion is missing or
        // expired still makes this true.
        return !promotions.isEmpty() || !productRules.isEmpty();
    }

    /**
     * 整单促销（是否满足条件由购物车判断）
     */
    public ArrayList<PromotionEntity> getPromotions() {
        // Returns a copy, so callers can change the list without changing what is loaded.
        return new ArrayList<>(promotions);
    }

    /**
     * 商品现在可用的单品促销规则：活动在时间内，且适用于这位顾客（vip 为 null 时为散客）
     */
    public List<GiftAndDiscountProductInfoEntity> getProductRules(long productId, VipEntity vip) {
        List<GiftAndDiscountProductInfoEntity> rules = productRules.get(productId);
        if (rules == null) {
            // A product with no rules gets an immutable empty list, so callers must not add to the
            // result in that case.
            return Collections.emptyList();
        }
        List<GiftAndDiscountProductInfoEntity> usable = new ArrayList<>();
        for (GiftAndDiscountProductInfoEntity rule : rules) {
            PromotionEntity promotion = productPromotions.get(rule.getPromotionID());
            if (promotion == null || !PromotionCalculator.isInTime(promotion.getTime())) {
                continue;
            }
            if (!fitsCustomer(promotion.getPeopleTypeEntity(), vip)) {
                continue;
            }
            if (rule.isBuyGiftProduct() && rule.getGiftTotalNum() <= 0) {
                // 赠品已送完
                continue;
            }
            usable.add(rule);
        }
        return usable;
    }

    /**
     * 顾客分类 id 的末三位：003 所有顾客，001 会员，002 非会员，其它与会员等级的末三位相同时适用
     */
    private boolean fitsCustomer(PromotionEntity.PeopleTypeEntity peopleType, VipEntity vip) {
        // A promotion with no people type, or with item id 0, has no customer limit.
        if (peopleType == null || peopleType.getIdOfItem() == 0) {
            return true;
        }
        String type = String.valueOf(peopleType.getIdOfItem());
        // With prefix "9", type 9111003 applies to everyone, 9111001 to members only and 9111002
        // to non-members only.
        String general = peopleTypePrefix + "111";
        if ((general + "003").equals(type)) {
            return true;
        }
        // A customer without a vip fits only the non-member code. Level-specific types never match
        // here.
        if (vip == null) {
            return (general + "002").equals(type);
        }
        if ((general + "001").equals(type)) {
            return true;
        }
        if ((general + "002").equals(type)) {
            return false;
        }
        String level = String.valueOf(vip.levelNumber);
        // Otherwise the last three digits of the type and of the vip level must be equal. For
        // example, type 9111005 and level 2005 both end in 005. A number shorter than three digits
        // never matches.
        return type.length() >= 3 && level.length() >= 3
                && type.substring(type.length() - 3).equals(level.substring(level.length() - 3));
    }
}
