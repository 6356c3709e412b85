/*
 * Describes a product category as an item that can be picked in a dialog or shown in a text view.
 * It is mapped by Moshi through its @Json names and carries the category's promotion discount as a
 * percentage. The item id is the category ID, and both display texts are its name. hasQty and
 * isMealSetType have no @Json names and start as true and false.
 */
package com.ixsalia.db.entity;

import com.ixsalia.db.inface.ISelectItemEntity;
import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * 商品分类（t_string 中的分类），促销中带有该分类的折扣
 */
public class ProductTypeEntity implements Serializable, ISelectItemEntity {
    @Json(name = "id")
    public long ID;
    @Json(name = "name")
    public String name;
    /** 商品列表中显示这个分类的商品库存 */
    public boolean hasQty = true;
    /** 套餐分类（列表中不加“添加商品”） */
    public boolean isMealSetType;
    /** 该分类在促销中的折扣（百分比） */
    @Json(name = "typeDiscount")
    private double typeDiscount = 100;

    public ProductTypeEntity(long ID, String name, double typeDiscount) {
        this.ID = ID;
        this.name = name;
        // A typeDiscount of 100 means the promotion leaves the category's prices unchanged, e.g.
        // 90 takes ten percent off.
        this.typeDiscount = typeDiscount;
    }

    public double getTypeDiscount() {
        return typeDiscount;
    }

    @Override
    public long getIdOfItem() {
        return ID;
    }

    @Override
    public CharSequence getTextOfDialogItem() {
        return name;
    }

    @Override
    public CharSequence getTextOfTextView() {
        return name;
    }
}
