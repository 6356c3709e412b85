/*
 * Wraps a set meal as a PosActivityProductEntity line with a quantity, and keeps the set meal
 * itself reachable through getMealSetEntity.
 */
package com.ixsalia.entity;

import com.ixsalia.db.entity.MealSetEntity;

/**
 * 外卖、线上订单中的套餐商品行，带着套餐本身以便结算时拆出套餐单品
 */
public class TakeOutProductEntity extends PosActivityProductEntity {
    private final MealSetEntity mealSetEntity;

    public TakeOutProductEntity(MealSetEntity mealSetEntity, double quantity) {
        super(mealSetEntity, quantity);
        this.mealSetEntity = mealSetEntity;
    }

    public MealSetEntity getMealSetEntity() {
        return mealSetEntity;
    }
}
