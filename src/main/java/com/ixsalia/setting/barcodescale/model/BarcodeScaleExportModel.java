/*
 * Writes the barcode-scale product list to a UTF-8 CSV file for export. exportTo reads every
 * product through a BarcodeScaleProductQuery in the order last given to setSort, where the default
 * of 1 is name ascending. It then writes one header row and one row per product, with CRLF line
 * ends. The query is closed in the finally block even when writing throws.
 */
package com.ixsalia.setting.barcodescale.model;

import android.content.Context;

import com.ixsalia.setting.scale.entity.BarScaleProductEntity;
import com.ixsalia.ui.export.Exportable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * 把条码秤商品按当前排序导出为 CSV 表格（名称、条码、零售价、库存、PLU、快捷键、秤码）。
 */
public class BarcodeScaleExportModel implements Exportable {
    private final Context context;
    private int sort = 1;

    public BarcodeScaleExportModel(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    @Override
    public String getExportFileName() {
        return "条码秤商品.csv";
    }

    @Override
    public void exportTo(File file) throws Exception {
        BarcodeScaleProductQuery query = new BarcodeScaleProductQuery(context);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // Excel 按 BOM 认出 UTF-8
            writer.write('\uFEFF');
            writer.write("名称,条码,零售价,库存,PLU,快捷键,秤码\r\n");
            // The pattern "%%" matches every name, so nothing is filtered out here. Only name,
            // barcode and price pass through csv; the numeric columns are written as they are.
            for (BarScaleProductEntity product : query.query(sort, "%%")) {
                writer.write(csv(product.getName()) + "," + csv(product.getBarcode()) + "," + csv(product.getPrice()) + ","
                        + product.getQuantity() + "," + product.getPlu() + "," + product.getHotKey() + ","
                        + product.getScaleCode() + "\r\n");
            }
        } finally {
            query.close();
        }
    }

    /**
     * Quotes a field only when it contains a comma, a double quote or a line feed, and doubles the
     * inner quotes, so a"b becomes "a""b". A null value becomes an empty field.
     */
    private static String csv(String value) {
        String text = value == null ? "" : value;
        if (text.contains(",") || text.contains("\"") || text.contains("\n")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }
}
