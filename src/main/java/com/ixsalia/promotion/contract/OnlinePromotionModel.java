/*
 * Declares one read that returns promotions as a list of PromotionEntity.
 */
package com.ixsalia.promotion.contract;

import com.ixsalia.db.promotion.entity.PromotionEntity;

import java.util.ArrayList;

/**
 * OnlinePromotionRepository 读出的促销：本店进行中的单品促销（与整单促销相对）
 */
public interface OnlinePromotionModel {
    ArrayList<PromotionEntity> getOnlinePromotions();
}
