/*
 * Tests the 商品设置 page of the settings hub, opened from the POS screen by openProductPage, and the
 * screens its rows lead to. setUp seeds three products: 衬衫 in two sizes and 外套 in one. Most tests
 * click a row and follow the activity it starts with Screens.follow, then act on that screen and
 * check toasts, views, LQKConfiguration values or rows read with Products.rows. Some tests change
 * shared state: the static DbConstants.userType, which tearDown resets to an empty string, and
 * LQKConfiguration settings such as stock_mode, the barcode scale and the automatic scale code.
 */
package com.ixsalia.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import com.ixsalia.db.entity.ProductHelper;
import com.ixsalia.db.entity.ProductPicture;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.models.RetailProductBusinessModel;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import cloud.storage.oss.OssClient;

import android.view.View;
import android.widget.TextView;

import com.ixsalia.db.constants.DbConstants;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.product.retail.product.clothes.ClothesSizeEditActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.setting.SettingPages;
import com.ixsalia.setting.ClothesAutoSalePriceSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The product page of the settings hub, reached from the POS screen's 设置 button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ProductSettingsTest {
    /**
     * Opened by setUp and closed by tearDown.
     */
    private Session session;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        List<ColorInfo> colors = Products.setUpShop();
        Products.addStyle("衬衫", "6901", "99", colors.get(0), 7001, 7002);
        // colors.get(4) requires setUpShop to return at least five colours. The two styles
        // together make the three products counted on the page.
        Products.addStyle("外套", "6902", "299", colors.get(4), 7002);
    }

    @After
    public void tearDown() {
        // userType is a static field that one test sets to "1", so it has to be reset for the
        // tests that follow.
        DbConstants.userType = "";
        session.close();
    }

    /** The settings hub opened from the POS screen, showing the product page. */
    static MainSetting openProductPage(Session session) throws Exception {
        // This is static and package-visible and takes the session, so it does not depend on this
        // test's fields.
        return SettingPages.open(session.openPos(), "商品设置");
    }

    @Test
    public void eachRowOpensItsScreenAndCountsTheProducts() throws Exception {
        MainSetting setting = openProductPage(session);
        // 3个 counts the three products from setUp.
        assertEquals("3个", ((TextView) setting.findViewById(R.id.tv_product_sum)).getText().toString());
        Screens.shot(setting, "product-0-page");

        // A LinkedHashMap keeps the rows in insertion order, so the screens open and are shot in
        // the order listed.
        Map<Integer, Class<? extends Activity>> rows = new LinkedHashMap<>();
        rows.put(R.id.product, RetailProductList.class);
        rows.put(R.id.clothes_size, ClothesSizeEditActivity.class);
        rows.put(R.id.clothes_auto_sale_price, ClothesAutoSalePriceSettingActivity.class);
        rows.put(R.id.attribute, ProductAttributeRule.class);
        rows.put(R.id.mealset, MealSetActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> row : rows.entrySet()) {
            setting.findViewById(row.getKey()).performClick();
            // Each row is followed from the settings page itself, which only works while every
            // click starts its activity from that page.
            Activity screen = Screens.follow(setting);
            assertEquals(row.getValue(), screen.getClass());
            Screens.shot(screen, "product-" + screen.getClass().getSimpleName());
        }
        // tax and service charge are off in this release
        assertEquals(View.GONE, setting.findViewById(R.id.tax_l).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.pos_product_service_charge_l).getVisibility());
    }

    @Test
    public void aSizeGroupIsAddedRenamedAndDeletedAtOnce() throws Exception {
        MainSetting setting = openProductPage(session);
        setting.findViewById(R.id.clothes_size).performClick();
        ClothesSizeEditActivity sizes = Screens.follow(setting);
        // A name made only of spaces is refused: the dialog stays open and a toast explains why.
        assertTrue(sizeGroupDialog(sizes, -1, "  ").isShowing());
        assertEquals("尺码组名称不能为空", ShadowToast.getTextOfLatestToast());
        sizeGroupDialog(sizes, -1, "童装");
        // Saving updates the list later, so the test polls until the group names read as expected.
        // Index 1 below is the group just added, after 上衣.
        RetailProductListTest.waitFor(() -> sizeGroups(sizes).equals("[上衣, 童装]"));
        sizeGroupDialog(sizes, 1, "儿童装");
        RetailProductListTest.waitFor(() -> sizeGroups(sizes).equals("[上衣, 儿童装]"));
        sizeGroupDialog(sizes, 1, null).findViewById(R.id.btn_delete).performClick();
        RetailProductListTest.waitFor(() -> sizeGroups(sizes).equals("[上衣]"));
        // Excluding _id 7000 leaves only the group created here. After deletion it is still
        // stored, with sIsActive set to N.
        assertEquals("[儿童装 N]", Products.rows("SELECT sFieldName, sIsActive FROM T_STRING WHERE nFieldType = 3 AND _id <> 7000").toString());
    }

    /** Opens the size group dialog (new group for -1, else the row's 修改), types the name if given and saves. */
    private static android.app.Dialog sizeGroupDialog(ClothesSizeEditActivity sizes, int row, String name) {
        androidx.recyclerview.widget.RecyclerView groups = sizes.findViewById(R.id.rv_size_type);
        (row < 0 ? sizes.findViewById(R.id.ll_size_type_add) : groups.getChildAt(row).findViewById(com.ixsalia.db.R.id.type_update)).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // With a null name the dialog is returned untouched, so the caller can press another
        // button such as delete.
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.et_clothes_size_create)).setText(name);
            dialog.findViewById(com.ixsalia.meituan.R.id.btn_save).performClick();
        }
        return dialog;
    }

    private static String sizeGroups(ClothesSizeEditActivity sizes) {
        // Gives the tv_type_name texts of the size-group list, as in "[上衣, 童装]".
        return ClothesEditorTest.texts(sizes.findViewById(R.id.rv_size_type), R.id.tv_type_name);
    }

    @Test
    public void attributesAndMealSetsNeedTheProductPermission() throws Exception {
        DbConstants.userType = "1"; // a cashier without product rights
        MainSetting setting = openProductPage(session);
        // Runs the page's queued main-thread work before the rows are clicked.
        ShadowLooper.idleMainLooper();
        setting.findViewById(R.id.attribute).performClick();
        assertEquals("没有操作权限", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.mealset).performClick();
        // No activity was started for the meal-set row either.
        assertNull(Shadows.shadowOf(setting).getNextStartedActivity());
    }

    @Test
    public void prohibitingNegativeStockIsSavedWhereTheSettlementReadsIt() throws Exception {
        // stock mode 1 comes with the shop's settings; written where the configuration reads it
        Field preferences = LQKConfiguration.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        ((SharedPreferences) preferences.get(LQKConfiguration.getInstance())).edit().putInt("stock_mode", 1).commit();
        MainSetting setting = openProductPage(session);
        View row = setting.findViewById(R.id.ll_prohibit_selling_to_negative_inventory);
        // With stock mode 1 the prohibit-negative-stock row is shown, and negative stock starts
        // out allowed.
        assertEquals(View.VISIBLE, row.getVisibility());
        assertTrue(LQKConfiguration.getInstance().isAllowNegativeStock());
        // Each click on the checkbox flips isAllowNegativeStock; the second click restores it.
        setting.findViewById(R.id.cb_prohibit_selling_to_negative_inventory).performClick();
        assertFalse(LQKConfiguration.getInstance().isAllowNegativeStock());
        assertEquals("已禁止负库存销售：库存不足的商品不能结算", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.cb_prohibit_selling_to_negative_inventory).performClick();
        assertTrue(LQKConfiguration.getInstance().isAllowNegativeStock());
    }

    @Test
    public void theAutomaticSalePriceRatioPricesANewProductFromItsCost() throws Exception {
        MainSetting setting = openProductPage(session);
        setting.findViewById(R.id.clothes_auto_sale_price).performClick();
        ClothesAutoSalePriceSettingActivity autoPrice = Screens.follow(setting);
        // This enables the automatic price, sets the ratio to 50 and saves through the title's
        // right text, which finishes the screen.
        autoPrice.findViewById(R.id.cb_auto_sale_price).performClick();
        ((EditText) autoPrice.findViewById(R.id.et_auto_sale_price_ratio)).setText("50");
        autoPrice.findViewById(R.id.title_right_text).performClick();
        assertTrue(autoPrice.isFinishing());

        setting.findViewById(R.id.product).performClick();
        RetailProductList list = Screens.follow(setting);
        list.findViewById(R.id.btn_create_product).performClick();
        Activity editor = Screens.follow(list);
        ((EditText) editor.findViewById(R.id.et_cost_price)).setText("80");
        ShadowLooper.idleMainLooper();
        // A cost of 80 with ratio 50 gives 80 + 80 × 50 / 100 = 120 as the sale price.
        assertEquals("120", ((EditText) editor.findViewById(R.id.et_clothes_price)).getText().toString());
    }

    @Test
    public void aScaleProductTakingTheAutomaticScaleCodeAdvancesIt() throws Exception {
        // Turns the barcode scale on; the value stays in LQKConfiguration after the test.
        LQKConfiguration.getInstance().setBarcodeScaleEnabled(true);
        ProductDialogEntity entity = new ProductDialogEntity.Builder().productId("").productName("苹果")
                .barcode("6903").price("").showWhere(2).vipPrice("").type("500000").qty("").costPrice("")
                .weight("false").ingredientDescription("").build();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductEditActivity.class);
        intent.putExtra("sProductAttributes", entity);
        intent.putExtra("isCreate", true);
        // The editor is built directly with the entity and isCreate=true; setup() takes it through
        // create, start and resume.
        Activity edit = Robolectric.buildActivity(ProductEditActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.et_price)).setText("8");
        ((EditText) edit.findViewById(R.id.et_stock_price)).setText("5");
        ((EditText) edit.findViewById(R.id.et_qty)).setText("10");
        edit.findViewById(R.id.cb_scale_send).performClick(); // fills in scale code 1
        assertEquals("1", ((EditText) edit.findViewById(R.id.et_product_scale_code)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_hot_key)).setText("9");
        // Saving finishes the editor after the click returns, so the test waits for isFinishing.
        edit.findViewById(R.id.tv_right_one).performClick();
        RetailProductListTest.waitFor(edit::isFinishing);
        // Once the product is saved with scale code 1, the stored automatic scale code reads 1.
        assertEquals(1, LQKConfiguration.getInstance().getAutoScaleCode());
    }

    @Test
    public void aMealSetIsMadeOfProductsPickedFromTheList() throws Exception {
        MainSetting setting = openProductPage(session);
        setting.findViewById(R.id.mealset).performClick();
        MealSetActivity mealSets = Screens.follow(setting);
        ((EditText) mealSets.findViewById(R.id.et_meal_set_name)).setText("上新套装");
        ((EditText) mealSets.findViewById(R.id.et_meal_set_price)).setText("350");
        mealSets.findViewById(R.id.tv_meal_set_items).performClick();
        // The items field starts a product picker, and the test opens that started intent as a
        // RetailProductList.
        Intent pick = Shadows.shadowOf(mealSets).getNextStartedActivity();
        RetailProductList list = RetailProductListTest.open(pick);
        ListView rows = list.findViewById(R.id.lv_product);
        // Adapter rows 0 and 2, 衬衫 and 外套, are clicked with positions 1 and 3, one above their
        // adapter index.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 1, 0);
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 3, 0);
        list.findViewById(R.id.confirm_right).performClick();
        // The picker's result intent is handed back to the meal-set screen by hand through
        // receiveResult.
        Shadows.shadowOf(mealSets).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf((Activity) list).getResultIntent());
        assertEquals("衬衫、外套", ((TextView) mealSets.findViewById(R.id.tv_meal_set_items)).getText().toString());
        mealSets.findViewById(R.id.btn_meal_set_save).performClick();

        ListView shown = mealSets.findViewById(R.id.lv_meal_set);
        // The first list entry shows the name, the price with two decimals and each item with ×1.
        assertEquals("上新套装  350.00  衬衫×1 外套×1", shown.getAdapter().getItem(0));
        // The meal set is stored as a T_PRODUCT row, found here through nFoodCategory 2, with sale
        // price 350.
        assertEquals("[上新套装 350 2]", Products.rows("SELECT sProductName, fSalePrice, nFoodCategory FROM T_PRODUCT WHERE nFoodCategory = 2").toString());
        Screens.shot(mealSets, "product-meal-set");
    }

    @Test
    public void productPicturesAreDownloadedFromStorage() throws Exception {
        File picture = File.createTempFile("shirt", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3, 4});
        // The four-byte picture is uploaded to OssClient.BUCKET under the key
        // product/6901/160.jpg, and the returned URL is used for every URL of the picture below.
        String url = new OssClient(RuntimeEnvironment.getApplication()).upload(OssClient.BUCKET, "product/6901/160.jpg", picture.getPath());
        long shirt = Long.parseLong(Products.rows("SELECT min(_id) FROM T_PRODUCT WHERE sBarcode = '6901'").get(0));
        ProductDialogEntity entity = new ProductDialogEntity.Builder().productId(String.valueOf(shirt))
                .imgUrls(new ArrayList<>(Arrays.asList(new ProductPicture(shirt, 0, url, url, url)))).build();
        RetailProductBusinessModel model = new RetailProductBusinessModel(RuntimeEnvironment.getApplication());
        // The model records the picture for the shirt's smallest _id and is closed right after.
        model.uploadProductImages(Arrays.asList(entity));
        model.close();

        MainSetting setting = openProductPage(session);
        setting.findViewById(R.id.clothes_product_pic_download).performClick();
        // The download starts only after the dialog's positive button is confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // Picture paths are keyed by size. The test waits for the 800 file, then compares the 160
        // file with the uploaded bytes.
        Map<Integer, String> files = ProductHelper.INSTANCE.getPictureFilePaths(String.valueOf(shirt), 0);
        RetailProductListTest.waitFor(() -> new File(files.get(800)).exists());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(files.get(160)).toPath()));
    }

    @Test
    public void anAttributeRuleIsAddedInItsGrid() throws Exception {
        MainSetting setting = openProductPage(session);
        setting.findViewById(R.id.attribute).performClick();
        ProductAttributeRule rules = Screens.follow(setting);
        android.widget.GridView grid = rules.findViewById(R.id.body);
        // The grid is measured and laid out by hand at 1000×600 so that getChildAt(0), the add
        // cell, exists.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 600);
        grid.getChildAt(0).performClick(); // the "add" cell
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("加绒");
        ((TextView) dialog.findViewById(R.id.value)).setText("20");
        dialog.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        // The rule is stored with name 加绒 and value 20.
        assertEquals("[加绒 20]", Products.rows("SELECT sName, sRuleValue FROM T_ATTRIBUTE_RULE").toString());
        // The grid then has two items, and item 0 is the new rule.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("加绒", ((com.ixsalia.db.entity.ProductAttributeRuleEntity) grid.getAdapter().getItem(0)).name);
    }
}
