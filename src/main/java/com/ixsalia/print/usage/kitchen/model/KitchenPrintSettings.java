/*
 * Holds the category ids that kitchen tickets skip. The getter returns the very list passed in, so
 * edits to it change this object until it is saved.
 */
package com.ixsalia.print.usage.kitchen.model;

import com.ixsalia.print.usage.PrintUsageSettings;

import java.util.ArrayList;

/**
 * 厨打设置：不打厨打单的商品分类（分类 _id）。
 */
public class KitchenPrintSettings implements PrintUsageSettings {
    private final ArrayList<String> notPrintTypeIds;

    public KitchenPrintSettings(ArrayList<String> notPrintTypeIds) {
        this.notPrintTypeIds = notPrintTypeIds;
    }

    /** 可直接修改，保存时写入 */
    public ArrayList<String> getNotPrintTypeIds() {
        return notPrintTypeIds;
    }
}
