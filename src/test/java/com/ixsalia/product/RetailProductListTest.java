package com.ixsalia.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.entity.MapWrapperEntity;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Issue 9, job 1: the product list, and the picker modes other screens open it in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RetailProductListTest {
    private Session session;
    private long shirt;
    private long coat;

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        session = Session.logIn();
        List<ColorInfo> colors = Products.setUpShop();
        shirt = Products.addStyle("衬衫", "6901", "99", colors.get(0), 7001, 7002);
        coat = Products.addStyle("外套", "6902", "299", colors.get(4), 7002);
    }

    @After
    public void tearDown() {
        session.close();
    }

    static RetailProductList open(Intent intent) {
        RetailProductList list = Robolectric.buildActivity(RetailProductList.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss(); // the question about uploading barcodes
        }
        return list;
    }

    /** The list's rows as "barcode name colour size price" (its adapter holds no header; a click at position n is row n - 1). */
    static List<String> rows(RetailProductList list) {
        ListView view = list.findViewById(R.id.lv_product);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) view.getAdapter().getItem(i);
            rows.add(row.get("sBarcode") + " " + row.get("sProductName") + " " + row.get("colorName") + " " + row.get("size")
                    + " " + row.get("fSalePrice"));
        }
        return rows;
    }

    @Test
    public void multiSelectReturnsTheCheckedProductsAsLabelPrintingReadsThem() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class);
        intent.putExtra("productIDs", new long[]{});
        intent.putExtra("selectProduct", true);
        intent.putExtra("singleProduct", false);
        intent.putExtra("isGetProductList", false);
        intent.putExtra("isGetProductListSort", true);
        RetailProductList list = open(intent);
        assertEquals("[6901 衬衫 黑色 S 99.00, 6901 衬衫 黑色 M 99.00, 6902 外套 红色 M 299.00]", rows(list).toString());
        Screens.shot(list, "product-list-select");

        // search by barcode, then check the coat's row and, after clearing the search, the shirt's first
        EditText search = list.findViewById(R.id.et_query);
        search.setText("6902");
        assertEquals(1, rows(list).size());
        ListView view = list.findViewById(R.id.lv_product);
        view.performItemClick(view.getAdapter().getView(0, null, view), 1, 0);
        search.setText("");
        view.performItemClick(view.getAdapter().getView(0, null, view), 1, 0);
        list.findViewById(R.id.confirm_right).performClick();

        ShadowActivity shadow = Shadows.shadowOf((Activity) list);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertArrayEquals(new long[]{coat, shirt}, result.getLongArrayExtra("IDs"));
        Map<?, ?> checked = ((MapWrapperEntity<?, ?>) result.getSerializableExtra("checkedProductList")).getMap();
        assertEquals("外套", ((Map<?, ?>) checked.get(coat)).get("sProductName"));
        assertEquals("99.00", ((Map<?, ?>) checked.get(shirt)).get("fSalePrice"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void singleSelectReturnsTheTappedProductAsStockConversionReadsIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class);
        intent.putExtra("selectProduct", true);
        intent.putExtra("singleProduct", true);
        RetailProductList list = open(intent);
        ListView view = list.findViewById(R.id.lv_product);
        view.getAdapter().getView(2, null, view).findViewById(R.id.bg).performClick();

        Intent result = Shadows.shadowOf((Activity) list).getResultIntent();
        assertEquals(coat, result.getLongExtra("_id", 0));
        assertEquals("外套", result.getStringExtra("name"));
        assertEquals("299.00", result.getStringExtra("price"));
        assertTrue(list.isFinishing());
    }
}
