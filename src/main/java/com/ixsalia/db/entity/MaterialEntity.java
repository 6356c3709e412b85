/*
 * One ingredient line of a recipe with all fields final and public. quantity is per portion, so 3
 * portions of a dish using 0.2 each use 0.6.
 */
package com.ixsalia.db.entity;

/**
 * 商品配方中的一种原料：每卖出一份商品扣减的原料数量
 */
public class MaterialEntity {
    /** 原料商品的 id（原料也是 t_product 中的商品，nFoodCategory 为 1） */
    public final long materialId;
    public final String name;
    /** 每份商品消耗的数量 */
    public final double quantity;

    public MaterialEntity(long materialId, String name, double quantity) {
        this.materialId = materialId;
        this.name = name;
        this.quantity = quantity;
    }
}
