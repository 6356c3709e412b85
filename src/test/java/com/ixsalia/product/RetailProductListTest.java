/*
 * Robolectric tests drive RetailProductList on a landscape screen for a logged-in session whose
 * shop holds two saved styles: a shirt with S and M products and a coat with one M product. Each
 * test opens the list through open(), reads what it shows through rows(), and then checks one of
 * four outcomes: the result intent a picker mode returns, the database rows that type and delete
 * actions write, the editor a row tap starts, or the second page that a hundred rows leave. The
 * static helpers open, rows, editType, typeNames and waitFor are public to the package, and
 * TaxServiceChargeTest reuses open() to drive the product picker.
 */
package com.ixsalia.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixsalia.entity.MapWrapperEntity;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.retail.product.clothes.ClothesProductEditActivity;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.models.RetailProductBusinessModel;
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

/** The product list, and the picker modes other screens open it in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RetailProductListTest {
    /**
     * Opened in setUp and closed in tearDown, so each test runs in a session of its own.
     */
    private Session session;
    /**
     * Id of the shirt style's first product (its S size), which is also the parent id that
     * addStyle returns.
     */
    private long shirt;
    private long coat;

    @Before
    public void setUp() throws Exception {
        // Set before any list is built; searchByNameThenDeleteAProduct relies on the spinner
        // selection it switches on.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        session = Session.logIn();
        // The palette's colours at index 0 and 4 are the ones the row assertions show as 黑色 and
        // 红色.
        List<ColorInfo> colors = Products.setUpShop();
        // The shirt gets two products, S and M, under one parent id; the coat below gets only M,
        // so the list starts with three rows.
        shirt = Products.addStyle("衬衫", "6901", "99", colors.get(0), 7001, 7002);
        coat = Products.addStyle("外套", "6902", "299", colors.get(4), 7002);
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * Builds the screen through setup(), idles the main looper so posted loads finish, then closes
     * whatever dialog was raised last so it cannot catch later clicks.
     */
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
        // Reads the adapter's data maps rather than the row views, so rows that have never been
        // drawn are still counted.
        ListView view = list.findViewById(R.id.lv_product);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) view.getAdapter().getItem(i);
            // A missing value shows as its string form; the socks in aHundredProductsMakeAPage
            // have no colour or size and come out as "7197 袜子97   5.00", with two empty fields.
            rows.add(row.get("sBarcode") + " " + row.get("sProductName") + " " + row.get("colorName") + " " + row.get("size")
                    + " " + row.get("fSalePrice"));
        }
        return rows;
    }

    @Test
    public void multiSelectReturnsTheCheckedProductsAsLabelPrintingReadsThem() throws Exception {
        // Picker extras as label printing sends them: several products, with an empty list of ones
        // already chosen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class);
        intent.putExtra("productIDs", new long[]{});
        intent.putExtra("selectProduct", true);
        intent.putExtra("singleProduct", false);
        intent.putExtra("isGetProductList", false);
        intent.putExtra("isGetProductListSort", true);
        RetailProductList list = open(intent);
        // The shirt's two sizes come before the coat, each price with two decimals.
        assertEquals("[6901 衬衫 黑色 S 99.00, 6901 衬衫 黑色 M 99.00, 6902 外套 红色 M 299.00]", rows(list).toString());
        Screens.shot(list, "product-list-select");

        // search by barcode, then check the coat's row and, after clearing the search, the shirt's first
        EditText search = list.findViewById(R.id.et_query);
        // Filtering happens during setText itself, so the row count can be checked straight away
        // without idling.
        search.setText("6902");
        assertEquals(1, rows(list).size());
        ListView view = list.findViewById(R.id.lv_product);
        // Click position 1 stands for row 0, which here is the coat's row, the only one left by
        // the search.
        view.performItemClick(view.getAdapter().getView(0, null, view), 1, 0);
        search.setText("");
        // With the search cleared, row 0 is the shirt's S product, and the coat stays checked.
        view.performItemClick(view.getAdapter().getView(0, null, view), 1, 0);
        list.findViewById(R.id.confirm_right).performClick();

        ShadowActivity shadow = Shadows.shadowOf((Activity) list);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // Ids come back in the order the rows were checked, the coat before the shirt.
        assertArrayEquals(new long[]{coat, shirt}, result.getLongArrayExtra("IDs"));
        Map<?, ?> checked = ((MapWrapperEntity<?, ?>) result.getSerializableExtra("checkedProductList")).getMap();
        assertEquals("外套", ((Map<?, ?>) checked.get(coat)).get("sProductName"));
        // The checked map is keyed by product id and holds each row's data map, its price already
        // formatted as "99.00".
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
        // Position 2 is the coat's row; in single mode a tap on its background returns at once,
        // with no confirm button.
        view.getAdapter().getView(2, null, view).findViewById(R.id.bg).performClick();

        Intent result = Shadows.shadowOf((Activity) list).getResultIntent();
        assertEquals(coat, result.getLongExtra("_id", 0));
        assertEquals("外套", result.getStringExtra("name"));
        assertEquals("299.00", result.getStringExtra("price"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void typesAreAddedRenamedAndDeleted() throws Exception {
        RetailProductList list = open(new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class));
        list.findViewById(R.id.addType).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("裤子");
        dialog.findViewById(R.id.sure).performClick();
        ShadowLooper.idleMainLooper();
        // The new type's id is kept so that the rename can later be shown to update this same
        // T_STRING row rather than add a new one.
        String id = Products.rows("SELECT _id FROM T_STRING WHERE nFieldType = 1 AND sFieldName = '裤子'").get(0);
        ListView types = list.findViewById(R.id.type_body);
        assertEquals("裤子", typeNames(types).get(0));

        // the new type is selected, so its edit button opens the type dialog: rename it, then delete it
        editType(types).setText("长裤");
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[长裤]", Products.rows("SELECT sFieldName FROM T_STRING WHERE _id = ?", id).toString());
        assertEquals("长裤", typeNames(types).get(0));

        editType(types);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // Deleting asks for confirmation; only the positive button removes the type.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(typeNames(types).isEmpty());
    }

    /** Taps the first type's edit button (as shown on screen) until the type dialog opens; returns its name field. */
    static EditText editType(ListView types) {
        Dialog before = ShadowDialog.getLatestDialog();
        for (int tap = 0; tap < 2 && ShadowDialog.getLatestDialog() == before; tap++) {
            types.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            types.layout(0, 0, 200, 600);
            // The first child after the header views is the first type while the list is scrolled
            // to the top.
            types.getChildAt(types.getHeaderViewsCount()).findViewById(R.id.type_update).performClick();
            ShadowLooper.idleMainLooper();
        }
        if (!ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().show();
        }
        return ShadowDialog.getLatestDialog().findViewById(R.id.name);
    }

    /**
     * The adapter's count includes the header views, so reading starts after them; each item is a
     * map holding the type's "name".
     */
    static List<String> typeNames(ListView types) {
        List<String> names = new ArrayList<>();
        for (int i = types.getHeaderViewsCount(); i < types.getAdapter().getCount(); i++) {
            names.add(((Map<?, ?>) types.getAdapter().getItem(i)).get("name").toString());
        }
        return names;
    }

    @Test
    public void searchByNameThenDeleteAProduct() throws Exception {
        RetailProductList list = open(new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class));
        ((Spinner) list.findViewById(R.id.sp_product_query)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((EditText) list.findViewById(R.id.et_input_query)).setText("wt");
        assertEquals("[6902 外套 红色 M 299.00]", rows(list).toString());

        // Batch mode is switched on first so that the click at position 1 checks row 0 for
        // deletion.
        list.findViewById(R.id.batch_operation).performClick();
        ListView view = list.findViewById(R.id.lv_product);
        view.performItemClick(view.getAdapter().getView(0, null, view), 1, 0);
        list.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // Deletion finishes later, so the test polls both the list and the database; the coat's
        // row stays in T_PRODUCT with status 600003 instead of being removed.
        waitFor(() -> rows(list).size() == 2 && Products.rows("SELECT 1 FROM T_PRODUCT WHERE _id = ? AND nProductStatus = 600003",
                String.valueOf(coat)).size() == 1);
        assertEquals("[6901 衬衫 黑色 S 99.00, 6901 衬衫 黑色 M 99.00]", rows(list).toString());
    }

    @Test
    public void createAndEditOpenTheClothesEditor() throws Exception {
        RetailProductList list = open(new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class));
        list.findViewById(R.id.btn_create_product).performClick();
        // getNextStartedActivity takes the create intent off the queue, so Screens.follow below
        // starts the editor from the row tap instead.
        Intent create = Shadows.shadowOf((Activity) list).getNextStartedActivity();
        assertEquals(ClothesProductEditActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(create.getBooleanExtra("isCreate", false));

        ListView view = list.findViewById(R.id.lv_product);
        // Row 2 is the coat; outside picker mode a tap opens the editor with the product passed as
        // "sProductAttributes".
        view.getAdapter().getView(2, null, view).findViewById(R.id.bg).performClick();
        ClothesProductEditActivity editor = Screens.follow(list);
        ProductDialogEntity product = (ProductDialogEntity) editor.getIntent().getSerializableExtra("sProductAttributes");
        assertEquals(String.valueOf(coat), product.getsProductID());
        assertEquals("外套", product.getsProductName());
        assertFalse(editor.getIntent().getBooleanExtra("isCreate", true));
        Screens.shot(editor, "product-list-edit");
    }

    /**
     * Polls the condition and idles the main looper each round so posted callbacks run, sleeping
     * 20 ms so background work can progress, and fails after 20 seconds.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void aHundredProductsMakeAPage() throws Exception {
        // 98 socks plus the three products from setUp make 101, one more than the 100 rows a page
        // holds.
        RetailProductBusinessModel model = new RetailProductBusinessModel(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 98; i++) {
            assertTrue(model.addProduct(new ProductDialogEntity.Builder().productId(String.valueOf(9000 + i))
                    .productName("袜子" + i).barcode("7" + (100 + i)).price("5").qty("1").type("500000").build()));
        }
        model.close();
        RetailProductList list = open(new Intent(RuntimeEnvironment.getApplication(), RetailProductList.class));
        assertEquals(100, rows(list).size());
        ViewGroup pages = list.findViewById(R.id.indicatorGroup);
        // Only the second page indicator is visible, so exactly two pages exist.
        assertEquals(View.VISIBLE, pages.getChildAt(1).getVisibility());
        assertEquals(View.GONE, pages.getChildAt(2).getVisibility());
        pages.getChildAt(1).performClick();
        // Page two holds the 101st product, the last sock: barcode "7" + (100 + 97) gives "7197".
        assertEquals("[7197 袜子97   5.00]", rows(list).toString());
    }
}
