/*
 * Declares reading, creating, changing, deleting, stopping and closing promotions, plus a bulk
 * discount on products. Each write reports success as a boolean. Callers close the model when
 * finished, as PromotionPresenter2 and PromotionCreateActivity do.
 */
package com.ixsalia.promotion.contract;

import com.ixsalia.db.promotion.entity.PromotionDetailQuery;
import com.ixsalia.db.promotion.entity.PromotionEntity;

import java.util.ArrayList;

/**
 * 促销活动的读写：本地的促销表，写入后实时同步到云端
 */
public interface PromotionModel {
    /** 本店进行中（启用且未结束）的促销，从第 offset 条起 */
    ArrayList<PromotionEntity> queryPromotions(int offset, PromotionDetailQuery proDetailQuery);

    boolean savePromotion(PromotionEntity promotionEntity, PromotionDetailQuery proDetailQuery);

    /**
     * Takes both the stored promotion and its replacement, so an implementation can compare old
     * and new values.
     */
    boolean updatePromotion(PromotionEntity oldPromotion, PromotionEntity promotionEntity, PromotionDetailQuery proDetailQuery);

    boolean deletePromotion(long promotionId);

    boolean stopPromotion(long promotionId);

    boolean closePromotion(long promotionId);

    /** 把商品的折扣价设为售价的 discount%（不同步） */
    boolean applyDiscount(long[] productIdArray, double discount);

    /**
     * Releases what the model holds; PromotionCreateActivity calls it in onDestroy.
     */
    void close();
}
