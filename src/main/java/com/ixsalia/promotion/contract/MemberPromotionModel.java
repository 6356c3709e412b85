/*
 * Declares the checkout side of promotions: the whole-order promotion list with an existence
 * check, and a per-product lookup that also takes the member into account.
 */
package com.ixsalia.promotion.contract;

import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.promotion.entity.PosActivityProductPromotionEntity;
import com.ixsalia.db.promotion.entity.PromotionEntity;

import java.util.ArrayList;

/**
 * 收银用的促销：整单的活动（含会员等级折扣）和商品的单品促销
 */
public interface MemberPromotionModel {
    PosActivityProductPromotionEntity getProductPromotion(long pluId, VipEntity vipEntity);

    boolean hasPromotion();

    ArrayList<PromotionEntity> getPromotions();
}
