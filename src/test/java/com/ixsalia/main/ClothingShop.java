package com.ixsalia.main;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.db.entity.SizeGroup;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.product.repository.impl.ProductEditRepository;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: a clothing shop's data made through the program's own stores, as its screens save
 * it (the type dialog, the size edit screen, the colour picker and the clothes product edit screen).
 */
public final class ClothingShop {
    private ClothingShop() {
    }

    /** A product type shown on the POS screen; returns its id. */
    public static long productType(Context context, String name) {
        long id = System.currentTimeMillis();
        ProductTypeDao dao = new ProductTypeDao(context);
        assertTrue(dao.createType(name, null, "0", String.valueOf(id), "", 0));
        dao.close();
        return id;
    }

    /** A size group with its sizes; returns the sizes as stored. */
    public static List<SizeInfo> sizes(Context context, String group, String... names) throws InterruptedException {
        ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(context);
        assertTrue(settings.createSizeInfo(new SizeGroup(0, group, null), true));
        Thread.sleep(2);
        long groupId = find(settings, group).getGroupId();
        List<SizeInfo> sizes = new ArrayList<>();
        for (String name : names) {
            sizes.add(new SizeInfo(name, -1L, false, true, groupId));
        }
        assertTrue(settings.createSizeInfo(new SizeGroup(groupId, group, sizes), true));
        List<SizeInfo> stored = find(settings, group).getChildren();
        settings.close();
        return stored;
    }

    private static SizeGroup find(ClothesAutoSaleSettings settings, String group) {
        for (SizeGroup sizeGroup : settings.getAllSizeGroups()) {
            if (sizeGroup.getGroupName().equals(group)) {
                return sizeGroup;
            }
        }
        throw new AssertionError("no size group " + group);
    }

    /** A colour of the shop's colour list, by name. */
    public static ColorInfo color(Context context, String name) {
        for (ColorInfo color : new ClothesAutoSaleSettings(context).getColorList()) {
            if (color.getName().equals(name)) {
                return color;
            }
        }
        throw new AssertionError("no colour " + name);
    }

    /**
     * A clothing product with one variant per colour and size, saved as the clothes product edit
     * screen saves a new product: the first variant's id is the parent id of all.
     */
    public static List<ProductDialogEntity> product(Activity activity, long typeId, String name, String barcode,
                                                    String price, String stockPrice, List<ClothesSizeInfo> variants) {
        List<ProductDialogEntity> products = new ArrayList<>();
        long id = System.currentTimeMillis();
        String parentId = String.valueOf(id);
        for (ClothesSizeInfo variant : variants) {
            products.add(new ProductDialogEntity.Builder().productId(String.valueOf(id++)).barcode(barcode)
                    .productName(name).stockPrice(stockPrice).costPrice(stockPrice).vipPrice(price).price(price)
                    .ingredientDescription("").qty(String.valueOf(variant.getQty())).type(String.valueOf(typeId))
                    .imgUrls(new ArrayList<>()).productStatus(600001).clothesSizeInfos(Collections.singletonList(variant))
                    .parentProductId(parentId).build());
        }
        NetworkResponse3 saved = new ProductEditRepository(activity, null).uploadProducts(products, false);
        assertTrue(saved.getMessage(), saved.isSuccess());
        return products;
    }

    /** A variant: colour, size and the quantity in stock. */
    public static ClothesSizeInfo variant(ColorInfo color, SizeInfo size, int qty) {
        return new ClothesSizeInfo(color, size, qty);
    }
}
