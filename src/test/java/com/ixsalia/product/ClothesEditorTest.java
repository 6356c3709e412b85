package com.ixsalia.product;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ixsalia.main.PosScreen;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.product.retail.product.clothes.ClothesProductEditActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Issue 9, job 4: the clothes editor's save buttons (ProductCreateClickListener and the other button listeners): a cost above the sale price asks first. */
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
        editor.findViewById(R.id.tv_right_two).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.check_stock_price_and_price), PosScreen.text(tip, R.id.dialog_message));
        tip.findViewById(R.id.dialog_positive).performClick();
        RetailProductListTest.waitFor(() -> !Products.rows("SELECT 1 FROM T_PRODUCT WHERE sBarcode = '6903'").isEmpty());
        // the shop's simple mode names the product by its barcode
        assertEquals("[6903 199 250]", Products.rows("SELECT sProductName, fSalePrice, fStockPrice FROM T_PRODUCT WHERE sBarcode = '6903'").toString());
    }

    @Test
    public void editingAStyleSavesAllItsVariantsAndRefusesAnotherProductsName() throws Exception {
        List<ColorInfo> colors = Products.setUpShop();
        Products.addStyle("外套", "6902", "299", colors.get(4), 7001, 7002);
        RetailProductList list = RetailProductListTest.open(new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class));
        Products.addStyle("6901", "6901", "99", colors.get(0), 7001); // named by its barcode, as the simple mode names it
        ListView view = list.findViewById(R.id.lv_product);
        view.getAdapter().getView(0, null, view).findViewById(R.id.bg).performClick();
        ClothesProductEditActivity editor = Screens.follow(list);

        ((EditText) editor.findViewById(R.id.et_clothes_bar_code)).setText("6901");
        Thread.sleep(1100); // a save tapped within a second of the last guarded tap is ignored
        editor.findViewById(R.id.tv_right_two).performClick();
        RetailProductListTest.waitFor(() -> "已有同名商品：6901".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) editor.findViewById(R.id.et_clothes_bar_code)).setText("6902");
        ((EditText) editor.findViewById(R.id.et_clothes_price)).setText("259");
        Thread.sleep(1100);
        editor.findViewById(R.id.tv_right_two).performClick();
        RetailProductListTest.waitFor(editor::isFinishing);
        assertEquals("[259, 259]", Products.rows("SELECT fSalePrice FROM T_PRODUCT WHERE sBarcode = '6902'").toString());
    }
}
