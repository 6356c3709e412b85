/*
 * Static factory with no state. Each call builds a fresh promotion and then applies open
 * conditions, so callers can change the returned object freely.
 */
package com.ixsalia.db.helper;

import android.content.Context;

import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.db.util.StringUtil;

import java.util.Collections;

/**
 * 在程序中生成的促销活动（不在促销表中），如会员等级折扣
 */
public class PromotionHelper {
    private PromotionHelper() {
    }

    /**
     * 全场、不限时间、不限顾客的活动（顾客和折扣由调用方再设置）
     *
     * @param promotionType 活动类型，如 1 整单打折
     */
    public static PromotionEntity createPromotion(String name, Context context, int promotionType) {
        PromotionEntity promotion = new PromotionEntity(0, name, promotionType, 100, 0, Collections.emptyList(),
                new PromotionEntity.StorewideTypeEntity(0, name));
        // Conditions are set after construction because the constructor takes none. The end time
        // comes from StringUtil.getFutureTime(100).
        promotion.setConditions(0, 0, 0, 0, null, new PromotionEntity.PeopleTypeEntity(0, ""),
                new PromotionEntity.PromotionTime(0, StringUtil.getFutureTime(100), -1, -1, null));
        return promotion;
    }
}
