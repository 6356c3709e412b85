package com.ixsalia.print;

import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.print.barcode.BarcodeTagActivity;
import com.ixsalia.print.barcode.BarcodeTagSettingActivity;
import com.ixsalia.print.barcode.TagPrintActivity;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.selflabel.TagTemplateListActivity;
import com.ixsalia.print.selflabel.adapter.TagTemplateListAdapter;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** 条码标签打印: products found by barcode or picked in the product list are printed on a template at the label printer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeTagTest {
    Session session;

    @Before
    public void logIn() throws Exception {
        session = Session.logIn();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void aSearchedProductIsPrintedOnTheDefaultTemplate() throws Exception {
        PosScreen.addProduct(1001, "可乐", "3.5", "20");
        try (PosScreen.Printer labels = new PosScreen.Printer("标签机", PrinterInfo.USAGE_TAG)) {
            TagPrintActivity screen = PrinterPage.row(PrinterPage.open(session), R.id.usage_barcode);
            ImageView preview = screen.findViewById(R.id.tagLabelImageView);
            waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);

            ViewGroup productRow = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.ll_tag_template_setting_group_one)).getChildAt(0);
            ((EditText) productRow.findViewById(R.id.et_row)).setText("691001");
            productRow.findViewById(R.id.btn_row_confirm).performClick();
            assertEquals("可乐", ((EditText) productRow.findViewById(R.id.et_row)).getText().toString());
            ViewGroup copiesRow = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.ll_tag_template_setting_mark)).getChildAt(1);
            ((EditText) copiesRow.findViewById(R.id.et_row)).setText("2");
            Screens.shot(screen, "barcode-tag");

            screen.findViewById(R.id.btn_print).performClick();
            waitFor(() -> labels.text().contains("PRINT"));
            assertTrue(labels.text(), labels.text().contains("PRINT 1,2"));
            assertEquals("691001", PrinterPage.barcode(labels.bytes()));
        }
    }

    @Test
    public void productsPickedInTheProductListArePrintedOnTheChosenTemplate() throws Exception {
        PrinterPage.addShirt();
        PosScreen.addProduct(1001, "可乐", "3.5", "20");
        PosScreen.addProduct(1002, "雪碧", "4", "15");
        try (PosScreen.Printer labels = new PosScreen.Printer("标签机", PrinterInfo.USAGE_TAG)) {
            TagPrintActivity screen = PrinterPage.row(PrinterPage.open(session), R.id.usage_barcode);
            ImageView preview = screen.findViewById(R.id.tagLabelImageView);
            waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);

            // the 50 x 30 member price template
            ((ViewGroup) screen.findViewById(R.id.ll_select_template)).getChildAt(0).performClick();
            TagTemplateListActivity templates = Screens.follow(screen);
            RecyclerView grid = templates.findViewById(R.id.rv_temp_list);
            TagTemplateListAdapter adapter = (TagTemplateListAdapter) grid.getAdapter();
            waitFor(() -> adapter.getItemCount() == 4);
            int memberPrice = -1;
            for (int i = 0; i < 3; i++) {
                if (adapter.getData().get(i).entity.sizeWidth == 50) {
                    memberPrice = i;
                }
            }
            PrinterPage.tap(grid, memberPrice);
            PrinterPage.titleRight(templates);
            PrinterPage.returnResult(templates, screen);

            ViewGroup productRow = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.ll_tag_template_setting_group_one)).getChildAt(0);
            productRow.findViewById(R.id.btn_row_multi).performClick();
            RetailProductList products = Screens.follow(screen);
            if (ShadowDialog.getLatestDialog() != null) {
                ShadowDialog.getLatestDialog().dismiss(); // the question about uploading barcodes
            }
            // the plain products' rows: no size, and their stock
            ListView rows = products.findViewById(R.id.lv_product);
            for (int i = 1; i < 3; i++) {
                ViewGroup row = (ViewGroup) rows.getAdapter().getView(i, null, rows);
                assertEquals(i == 1 ? "691001 无  20" : "691002 无  15", PosScreen.text(row.findViewById(R.id.tv_barcode)) + " "
                        + PosScreen.text(row.findViewById(R.id.tv_product_color)) + " " + PosScreen.text(row.findViewById(R.id.tv_product_size))
                        + " " + PosScreen.text(row.findViewById(R.id.tv_product_qty)));
                rows.performItemClick(row, i + 1, 0);
            }
            products.findViewById(R.id.confirm_right).performClick();
            PrinterPage.returnResult(products, screen);
            assertEquals("已选 2 个商品", ((EditText) productRow.findViewById(R.id.et_row)).getText().toString());

            screen.findViewById(R.id.btn_print).performClick();
            waitFor(() -> labels.text().split("PRINT").length == 3);
            assertTrue(labels.text(), labels.text().contains("SIZE 50 mm,30 mm"));
            assertEquals("691001", PrinterPage.barcode(labels.bytes()));
        }
    }

    @Test
    public void productsPickedOnTheBarcodeTagScreenArePrintedWithTheChosenFields() throws Exception {
        PosScreen.addProduct(1001, "可乐", "3.5", "20");
        try (PosScreen.Printer labels = new PosScreen.Printer("标签机", PrinterInfo.USAGE_TAG)) {
            BarcodeTagActivity screen = PrinterPage.row(PrinterPage.open(session), R.id.usage_barcode_tag);
            // 打印内容: member price off, saved
            screen.findViewById(R.id.rl_print_option).performClick();
            BarcodeTagSettingActivity setting = Screens.follow(screen);
            setting.findViewById(R.id.layout_print_productVipPrice_switch).performClick();
            setting.findViewById(R.id.ui_titlebar_help_btn).performClick();
            PrinterPage.returnResult(setting, screen);
            assertEquals("商品名、售价、条码", ((TextView) screen.findViewById(R.id.tv_result)).getText().toString());

            screen.findViewById(R.id.tv_multi_select).performClick();
            RetailProductList products = Screens.follow(screen);
            if (ShadowDialog.getLatestDialog() != null) {
                ShadowDialog.getLatestDialog().dismiss(); // the question about uploading barcodes
            }
            ListView rows = products.findViewById(R.id.lv_product);
            rows.performItemClick(rows.getAdapter().getView(0, null, rows), 1, 0);
            products.findViewById(R.id.confirm_right).performClick();
            PrinterPage.returnResult(products, screen);
            assertEquals("已选 1 个商品", ((EditText) screen.findViewById(R.id.et_search)).getText().toString());
            assertEquals("可乐", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());

            ((EditText) ((ViewGroup) screen.findViewById(R.id.layout_copies)).getChildAt(1)).setText("2");
            ((EditText) screen.findViewById(R.id.et_barcode_remark)).setText("2026-12-16");
            Screens.shot(screen, "barcode-tag-products");
            screen.findViewById(R.id.btn_print).performClick();
            waitFor(() -> labels.text().contains("2026-12-16"));
            String text = labels.text();
            assertTrue(text, text.contains("可乐") && text.contains("售价  ¥3.50") && text.contains("\u001dkI\u0008{B691001"));
            assertFalse(text, text.contains("会员价"));
        }
    }

    @Test
    public void aLongBarcodeIsPreviewedWhole() throws Exception {
        String barcode = "A1B2C3D4E5F6G7H8J9K0L1M2N3P4Q5R6S7T8"; // its Code 128 is wider than the 400 px asked for
        RetailProductBusinessModel model = new RetailProductBusinessModel(RuntimeEnvironment.getApplication());
        assertTrue(model.getErrorMessage(), model.addProduct(new ProductDialogEntity.Builder().productId("1001")
                .productName("长码商品").barcode(barcode).price("3.5").qty("20").costPrice("1").stockPrice("1")
                .type("500000").isStockManage(true).build()));
        BarcodeTagActivity screen = PrinterPage.row(PrinterPage.open(session), R.id.usage_barcode_tag);
        ((EditText) screen.findViewById(R.id.et_search)).setText(barcode);
        screen.findViewById(R.id.tv_confirm).performClick();
        assertEquals("长码商品", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        Screens.shot(screen, "barcode-tag-long-barcode");

        Bitmap bars = ((BitmapDrawable) screen.findViewById(R.id.iv_barcode).getBackground()).getBitmap();
        int[] pixels = new int[bars.getWidth() * bars.getHeight()];
        bars.getPixels(pixels, 0, bars.getWidth(), 0, 0, bars.getWidth(), bars.getHeight());
        assertEquals(barcode, new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bars.getWidth(), bars.getHeight(), pixels)))).getText());
    }

    @Test
    public void theLastPrintedFieldCannotBeSwitchedOff() throws Exception {
        BarcodeTagActivity screen = PrinterPage.row(PrinterPage.open(session), R.id.usage_barcode_tag);
        screen.findViewById(R.id.rl_print_option).performClick();
        BarcodeTagSettingActivity setting = Screens.follow(screen);
        int[] rows = {R.id.layout_print_productName_switch, R.id.layout_print_productPrince_switch,
                R.id.layout_print_productVipPrice_switch, R.id.layout_print_productBarcode_switch};
        for (int row : rows) {
            setting.findViewById(row).performClick();
        }
        assertTrue(((android.widget.CompoundButton) ((ViewGroup) setting.findViewById(rows[3])).getChildAt(1)).isChecked());
        setting.findViewById(R.id.ui_titlebar_help_btn).performClick();
        PrinterPage.returnResult(setting, screen);
        assertEquals("条码", ((TextView) screen.findViewById(R.id.tv_result)).getText().toString());
    }
}
