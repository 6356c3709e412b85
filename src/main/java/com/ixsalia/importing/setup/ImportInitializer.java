/*
 * Does all its work in the constructor: opens the settings, reads the colour list and closes the
 * settings again.
 */
package com.ixsalia.importing.setup;

import android.content.Context;

import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;

/**
 * 导入商品前的准备：店铺还没有颜色时存入固定色板，导入的颜色才能按名称找到
 */
public class ImportInitializer {

    public ImportInitializer(Context context) {
        ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(context);
        settings.getColorList();
        settings.close();
    }
}
