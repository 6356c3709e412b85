package com.ixsalia.db.entity;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * 商品分类（t_string 中的分类），促销中带有该分类的折扣
 */
public class ProductTypeEntity implements Serializable {
    @Json(name = "id")
    public long ID;
    @Json(name = "name")
    public String name;
    /** 该分类在促销中的折扣（百分比） */
    @Json(name = "typeDiscount")
    private double typeDiscount = 100;

    public ProductTypeEntity(long ID, String name, double typeDiscount) {
        this.ID = ID;
        this.name = name;
        this.typeDiscount = typeDiscount;
    }

    public double getTypeDiscount() {
        return typeDiscount;
    }
}
