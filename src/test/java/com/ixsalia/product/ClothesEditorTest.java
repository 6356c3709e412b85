/*
 * Robolectric tests of the clothes product editor, the size settings page, product import and the
 * size picker dialog, each run from a fresh logged-in session. Editor tests fill in fields, wait
 * out a one-second tap guard, press save, and then read T_PRODUCT rows to check what was stored,
 * including one row for each colour and size pair. Size picker tests drive the dialog through a
 * callback that collects each confirmed choice. The helpers at the bottom find list rows by their
 * shown text: texts lays a RecyclerView out at a fixed size so its rows exist and reads their
 * labels, while tap and pick click rows by name.
 */
package com.ixsalia.product;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.main.ClothingShop;
import com.ixsalia.main.PosScreen;
import com.ixsalia.main.ReplenishmentTest;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.product.retail.product.clothes.ClothesProductEditActivity;
import com.ixsalia.product.retail.product.clothes.ClothesSizeEditActivity;
import com.ixsalia.product.retail.product.clothes.ClothesSizeSelectorDialogX;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.setting.ClothesAutoSalePriceSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * The clothes editor's save buttons (ProductCreateClickListener and the other button listeners): a cost above the sale price asks first.
 * A fresh shop's built-in size groups keep apart from its product types and colours, in the editor and the import.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ClothesEditorTest {
    private Session session;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void saveAsksFirstWhenCostIsAbovePriceThenSaves() throws Exception {
        Products.setUpShop();
        RetailProductList list = RetailProductListTest.open(new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class));
        list.findViewById(R.id.btn_create_product).performClick();
        ClothesProductEditActivity editor = Screens.follow(list);

        ((EditText) editor.findViewById(R.id.et_clothes_bar_code)).setText("6903");
        ((EditText) editor.findViewById(R.id.et_clothes_name)).setText("风衣");
        ((EditText) editor.findViewById(R.id.et_clothes_price)).setText("199");
        ((EditText) editor.findViewById(R.id.et_cost_price)).setText("250");
        Thread.sleep(1100); // a save tapped within a second of the last guarded tap is ignored
        // tv_right_two is the save action; with a cost of 250 above the price of 199, it stops at
        // a dialog instead of saving.
        editor.findViewById(R.id.tv_right_two).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.check_stock_price_and_price), PosScreen.text(tip, R.id.dialog_message));
        // The positive button goes ahead and saves despite the higher cost.
        tip.findViewById(R.id.dialog_positive).performClick();
        // The insert lands later, so the test polls for the row before reading its fields.
        RetailProductListTest.waitFor(() -> !Products.rows("SELECT 1 FROM T_PRODUCT WHERE sBarcode = '6903'").isEmpty());
        // the shop's simple mode names the product by its barcode
        assertEquals("[6903 199 250]", Products.rows("SELECT sProductName, fSalePrice, fStockPrice FROM T_PRODUCT WHERE sBarcode = '6903'").toString());
    }

    @Test
    public void editingAStyleSavesAllItsVariantsAndRefusesAnotherProductsName() throws Exception {
        List<ColorInfo> colors = Products.setUpShop();
        // Added before the list opens; the final query expects two rows for barcode 6902.
        Products.addStyle("外套", "6902", "299", colors.get(4), 7001, 7002);
        RetailProductList list = RetailProductListTest.open(new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class));
        // Added after the list opened; the name check on save finds this stored product.
        Products.addStyle("6901", "6901", "99", colors.get(0), 7001); // named by its barcode, as the simple mode names it
        ListView view = list.findViewById(R.id.lv_product);
        // Opens the list's first row in the editor by clicking its bg view.
        view.getAdapter().getView(0, null, view).findViewById(R.id.bg).performClick();
        ClothesProductEditActivity editor = Screens.follow(list);

        ((EditText) editor.findViewById(R.id.et_clothes_bar_code)).setText("6901");
        Thread.sleep(1100); // a save tapped within a second of the last guarded tap is ignored
        editor.findViewById(R.id.tv_right_two).performClick();
        // Barcode 6901 would name the product 6901 in simple mode, clashing with the product just
        // added, so the save is refused with a toast and the editor stays open.
        RetailProductListTest.waitFor(() -> "已有同名商品：6901".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) editor.findViewById(R.id.et_clothes_bar_code)).setText("6902");
        ((EditText) editor.findViewById(R.id.et_clothes_price)).setText("259");
        // The refused save was itself a guarded tap, so another second must pass before the next
        // save counts.
        Thread.sleep(1100);
        editor.findViewById(R.id.tv_right_two).performClick();
        RetailProductListTest.waitFor(editor::isFinishing);
        // Both stored rows for 6902 now hold 259, so the edit reached every variant of the style.
        assertEquals("[259, 259]", Products.rows("SELECT fSalePrice FROM T_PRODUCT WHERE sBarcode = '6902'").toString());
    }

    @Test
    public void openingAStyleWithAutomaticSalePriceOnKeepsItsSavedPrice() throws Exception {
        List<ColorInfo> colors = Products.setUpShop();
        Products.addStyle("外套", "6902", "299", colors.get(4), 7001);
        // 设置 → 商品设置 → 自动计算售价: on, 50 %
        MainSetting setting = ProductSettingsTest.openProductPage(session);
        setting.findViewById(R.id.clothes_auto_sale_price).performClick();
        ClothesAutoSalePriceSettingActivity autoPrice = Screens.follow(setting);
        autoPrice.findViewById(R.id.cb_auto_sale_price).performClick();
        ((EditText) autoPrice.findViewById(R.id.et_auto_sale_price_ratio)).setText("50");
        // Saves the automatic price setting through the title bar's right text before the product
        // list is opened.
        autoPrice.findViewById(R.id.title_right_text).performClick();

        // the style opened for editing shows its saved price, not one made from its cost of 10
        RetailProductList list = RetailProductListTest.open(new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class));
        ListView view = list.findViewById(R.id.lv_product);
        view.getAdapter().getView(0, null, view).findViewById(R.id.bg).performClick();
        ClothesProductEditActivity editor = Screens.follow(list);
        assertEquals("299", ((EditText) editor.findViewById(R.id.et_clothes_price)).getText().toString());
    }

    @Test
    public void aFreshShopsBuiltInSizeGroupsHoldOnlyTheirSizesAndAStyleGetsEveryColourAndSize() throws Exception {
        // A product type is created first so the test can show that it does not appear among the
        // size groups.
        ClothingShop.productType(RuntimeEnvironment.getApplication(), "家居好物");
        ClothesSizeEditActivity sizes = openSizePage();
        RecyclerView groups = sizes.findViewById(R.id.rv_size_type);
        // This is an exact match, so only the two built-in groups may be listed; the product type
        // added above would make it fail.
        RetailProductListTest.waitFor(() -> texts(groups, R.id.tv_type_name).equals("[国际尺码, 裤装尺码]"));
        // The first group is already selected when the page opens, so its sizes show without a
        // tap.
        assertEquals("[均码, S, M, L, XL, XXL, XXXL]", texts(sizes.findViewById(R.id.rv_size_details), R.id.tv_size_detail_name));
        // Clicking the second group switches the detail list to that group's sizes.
        groups.getChildAt(1).performClick();
        assertEquals("[均码, 26, 27, 28, 29, 30, 31, 32, 33, 34]", texts(sizes.findViewById(R.id.rv_size_details), R.id.tv_size_detail_name));

        RetailProductList list = RetailProductListTest.open(new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class));
        list.findViewById(R.id.btn_create_product).performClick();
        ClothesProductEditActivity editor = Screens.follow(list);
        ViewGroup rows = editor.findViewById(R.id.ll_multi_size_container);
        // two colours on the first row make a row each; two sizes on each row make another row each
        pick(rows.getChildAt(0), R.id.tv_selector_color, R.id.rv_clothes_color_selector, R.id.item_clothes_color_selector_tv_color_name, "黑色", "白色");
        // After the colour pick there are two rows, one per colour, and each row gets the same two
        // sizes.
        for (int row = 0; row < 2; row++) {
            pick(rows.getChildAt(row), R.id.tv_selector_size, R.id.rv_clothes_size_detail_selector, com.ixsalia.takeaway.R.id.tv_name, "S", "M");
        }
        // Two colours times two sizes gives four rows.
        assertEquals(4, rows.getChildCount());
        ((EditText) editor.findViewById(R.id.et_clothes_bar_code)).setText("6905");
        ((EditText) editor.findViewById(R.id.et_clothes_price)).setText("129");
        ((EditText) editor.findViewById(R.id.et_cost_price)).setText("60");
        Thread.sleep(1100); // a save tapped within a second of the last guarded tap is ignored
        editor.findViewById(R.id.tv_right_two).performClick();
        RetailProductListTest.waitFor(editor::isFinishing);
        // ORDER BY 1, 2 sorts by colour name, then size name, so the string compares the same on
        // every run; each product is joined to its colour and size names through T_PRODUCT_EXT1.
        assertEquals("[白色 M, 白色 S, 黑色 M, 黑色 S]", Products.rows("SELECT c.sFieldName, s.sFieldName FROM T_PRODUCT p"
                + " JOIN T_PRODUCT_EXT1 e ON e._id = p._id JOIN T_STRING c ON c._id = e.nSpareField8 JOIN T_STRING s ON s._id = e.nSpareField9"
                + " WHERE p.sBarcode = '6905' ORDER BY 1, 2").toString());
    }

    @Test
    public void theImportScreenOpensAndImportsInAShopWithTheBuiltInSizes() throws Exception {
        openSizePage();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "卫衣.xls");
        // One header row and one data row: barcode 6906, colour 红色, size L of the 国际尺码 group,
        // stock 3.
        Products.sheet(file, new String[][]{{"条码", "商品名称", "品牌", "进价", "售价", "颜色", "尺码组", "尺码", "库存"},
                {"6906", "卫衣", "卫衣", "40", "89", "红色", "国际尺码", "L", "3"}});
        RetailProductList list = RetailProductListTest.open(new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class));
        list.findViewById(R.id.btn_import_export).performClick();
        // The import button sits in a popup opened by the import/export tap, so it is taken from
        // the latest popup window.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_import).performClick();
        ImportProductActivity importing = Screens.follow(list);
        ((EditText) importing.findViewById(R.id.import_product_path)).setText(file.getPath());
        importing.findViewById(R.id.import_product_start).performClick();
        TextView status = importing.findViewById(R.id.import_product_status);
        // The test polls the status text until it starts with 导入成功 before checking the database.
        RetailProductListTest.waitFor(() -> status.getText().toString().startsWith("导入成功"));
        // The size's nFieldType points at its group's T_STRING row, which is how the group name
        // 国际尺码 is read back.
        assertEquals("[卫衣 89 3 红色 L 国际尺码]", Products.rows("SELECT p.sProductName, p.fSalePrice, p.nStockQty, c.sFieldName, s.sFieldName, g.sFieldName"
                + " FROM T_PRODUCT p JOIN T_PRODUCT_EXT1 e ON e._id = p._id JOIN T_STRING c ON c._id = e.nSpareField8"
                + " JOIN T_STRING s ON s._id = e.nSpareField9 JOIN T_STRING g ON g._id = s.nFieldType WHERE p.sBarcode = '6906'").toString());
    }

    @Test
    public void aConfirmedSizeChoiceStaysAsGivenWhenTheSizeDialogOpensAgain() throws Exception {
        ClothingShop.sizes(RuntimeEnvironment.getApplication(), "上衣", "S", "M");
        ClothesSizeSelectorDialogX dialog = new ClothesSizeSelectorDialogX(session.openPos());
        List<ClothesSizeSelectorDialogX.DataSizeInfo> confirmed = new ArrayList<>();
        // Each confirmed choice is appended, so confirmed.get(0) stays the first choice handed
        // out.
        dialog.setCallback(info -> {
            confirmed.add(info);
            return Unit.INSTANCE;
        });
        dialog.setOnShowListener(shown -> dialog.reset()); // as the replenishment dialog opens it
        RecyclerView grid = dialog.findViewById(R.id.rv_clothes_size_detail_selector);
        dialog.show();
        RetailProductListTest.waitFor(() -> texts(grid, com.ixsalia.takeaway.R.id.tv_name).contains("M"));
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("M".equals(((TextView) grid.getChildAt(i).findViewById(com.ixsalia.takeaway.R.id.tv_name)).getText().toString())) {
                grid.getChildAt(i).performClick();
            }
        }
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals("M", confirmed.get(0).getSizeInfos().get(0).getName());

        // opened again, the dialog clears its own choice, not the one it handed out
        dialog.show();
        // Lets the reset run by the show listener finish before the check.
        ReplenishmentTest.idle();
        assertEquals(1, confirmed.get(0).getSizeInfos().size());
    }

    @Test
    public void aSizeChosenInAnotherGroupIsNotConfirmedWithTheGroupShownLast() throws Exception {
        ClothingShop.sizes(RuntimeEnvironment.getApplication(), "上衣", "S", "M");
        Thread.sleep(5); // ids are taken from the clock
        // Keeps the trouser sizes so their group id can be compared with the confirmed one.
        List<SizeInfo> trousers = ClothingShop.sizes(RuntimeEnvironment.getApplication(), "裤子", "28", "30");
        ClothesSizeSelectorDialogX dialog = new ClothesSizeSelectorDialogX(session.openPos());
        List<ClothesSizeSelectorDialogX.DataSizeInfo> confirmed = new ArrayList<>();
        dialog.setCallback(info -> {
            confirmed.add(info);
            return Unit.INSTANCE;
        });
        dialog.setOnShowListener(shown -> dialog.reset());
        RecyclerView groups = dialog.findViewById(R.id.rv_clothes_size_type_selector);
        RecyclerView grid = dialog.findViewById(R.id.rv_clothes_size_detail_selector);
        dialog.show();
        RetailProductListTest.waitFor(() -> texts(groups, com.ixsalia.takeaway.R.id.tv_name).contains("裤子"));
        // M is picked in the 上衣 group, then 30 in the 裤子 group; only the last group's choice is
        // expected in the confirmation.
        tap(groups, "上衣");
        tap(grid, "M");
        tap(groups, "裤子");
        tap(grid, "30");
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals(trousers.get(0).getGroupID(), confirmed.get(0).getGroupID());
        // A single size: M from the other group is not carried into the confirmed trouser choice.
        assertEquals(1, confirmed.get(0).getSizeInfos().size());
        assertEquals("30", confirmed.get(0).getSizeInfos().get(0).getName());
    }

    /** Taps the list's row that shows the name, once it shows it. */
    private static void tap(RecyclerView list, String name) throws Exception {
        RetailProductListTest.waitFor(() -> texts(list, com.ixsalia.takeaway.R.id.tv_name).contains(name));
        // Clicks only the first row that matches; if no row matches after the wait, the method
        // fails with an AssertionError that names the row.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(com.ixsalia.takeaway.R.id.tv_name)).getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** 设置 → 商品设置 → 尺码, from the POS screen. */
    private ClothesSizeEditActivity openSizePage() throws Exception {
        MainSetting setting = ProductSettingsTest.openProductPage(session);
        setting.findViewById(R.id.clothes_size).performClick();
        return Screens.follow(setting);
    }

    /** Taps a row's selector, taps the named items in the dialog's grid once it shows them, and confirms. */
    private static void pick(View row, int selector, int grid, int name, String... items) throws Exception {
        // Clicking the selector opens a dialog, taken as the latest dialog shown.
        row.findViewById(selector).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView view = dialog.findViewById(grid);
        for (String item : items) {
            // Runs pending work up to 100 times until the item shows; if it still doesn't show,
            // nothing is clicked for it and the loop moves on to the next item.
            for (int i = 0; i < 100 && !texts(view, name).contains(item); i++) {
                ReplenishmentTest.idle();
            }
            // Every row with a matching label is clicked, not only the first.
            for (int i = 0; i < view.getChildCount(); i++) {
                if (item.equals(((TextView) view.getChildAt(i).findViewById(name)).getText().toString())) {
                    view.getChildAt(i).performClick();
                }
            }
        }
        dialog.findViewById(R.id.tv_confirm).performClick();
        // Idles once more so the rows that the confirm adds or changes are in place before the
        // caller reads them.
        ReplenishmentTest.idle();
    }

    /** The texts a list shows in the given view of its rows (rows without it left out). */
    static String texts(RecyclerView list, int text) {
        // A RecyclerView creates its child rows only during layout, so it is measured and laid out
        // at exactly 1000 by 2000 before reading; rows outside that area are not created and so
        // are not read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(text);
            // Rows without the view, or with an empty label, are skipped.
            if (view != null && !((TextView) view).getText().toString().isEmpty()) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        // List.toString gives the bracketed, comma-separated form that the assertions compare
        // with, such as [国际尺码, 裤装尺码].
        return texts.toString();
    }
}
