package com.ixsalia.product;

import android.app.Activity;
import android.database.Cursor;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.db.entity.SizeGroup;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.product.save.ProductSaver;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: a clothing shop's colours, sizes and products, saved as the clothes editor saves them. */
final class Products {
    static final long SIZE_GROUP = 7000;
    private static long nextId = 8000;

    private Products() {
    }

    /** Colours of the shop's palette, and size group "上衣" with sizes S (7001) and M (7002). */
    static List<ColorInfo> setUpShop() {
        ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(Robolectric.buildActivity(Activity.class).get());
        settings.createSizeInfo(new SizeGroup(SIZE_GROUP, "上衣", new ArrayList<>()), false);
        settings.createSizeInfo(new SizeGroup(SIZE_GROUP, "上衣", Arrays.asList(
                new SizeInfo("S", 7001, false, true, SIZE_GROUP), new SizeInfo("M", 7002, false, true, SIZE_GROUP))), false);
        List<ColorInfo> colors = settings.getColorList();
        settings.close();
        return colors;
    }

    /** A style in type 500000 with one product per size of the colour; returns the first product's id. */
    static long addStyle(String name, String barcode, String price, ColorInfo color, long... sizes) {
        List<ProductDialogEntity> products = new ArrayList<>();
        String parent = String.valueOf(nextId);
        for (long size : sizes) {
            ClothesSizeInfo info = new ClothesSizeInfo(color, new SizeInfo(size == 7001 ? "S" : "M", size, false, true, SIZE_GROUP), 5);
            products.add(new ProductDialogEntity.Builder().productId(String.valueOf(nextId++)).barcode(barcode).productName(name)
                    .stockPrice("10").costPrice("10").vipPrice(price).price(price).qty("5").type("500000").productStatus(600001)
                    .clothesSizeInfos(Arrays.asList(info)).parentProductId(parent).build());
        }
        if (!new ProductSaver(Robolectric.buildActivity(Activity.class).get(), null).uploadProducts(products, false).isSuccess()) {
            throw new AssertionError("not saved " + name);
        }
        return Long.parseLong(parent);
    }

    /** An Excel file of one sheet holding the rows, as made by hand for the import. */
    static void sheet(java.io.File file, String[][] rows) throws Exception {
        jxl.write.WritableWorkbook workbook = jxl.Workbook.createWorkbook(file);
        jxl.write.WritableSheet sheet = workbook.createSheet("商品", 0);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                sheet.addCell(new jxl.write.Label(c, r, rows[r][c]));
            }
        }
        workbook.write();
        workbook.close();
    }

    /** Rows of a query, each as its columns joined by " ". */
    static List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : " ").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
