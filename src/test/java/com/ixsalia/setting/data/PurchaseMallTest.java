/*
 * Covers the 采购 and 商城 settings pages. A purchase picks a product from the list, takes a quantity,
 * a cost price and a supplier, and on save adds to stock, sets the stock price and writes a
 * T_PRODUCTDOC line; bad input leaves the database untouched. The mall page loads the listed
 * products from the test cloud server, sends the checked ones on save, and shows them checked
 * again when reopened. Each test logs in, adds products 1001 and 1002, and opens the settings
 * screen without selecting a page, so each test picks its own page through open.
 */
package com.ixsalia.setting.data;

import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.product.Mall;
import com.ixsalia.purchase.PurchaseActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The purchase and mall pages of the settings: stock bought in from a supplier, products listed in the online mall. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseMallTest {
    Session session;
    MainSetting setting;

    @Before
    public void openSettings() throws Exception {
        session = Session.logIn();
        // Product 1001 with 20 in stock and 1002 with 5, added before the POS screen opens.
        PosScreen.addProduct(1001, "可乐", "3.5", "20");
        PosScreen.addProduct(1002, "雪碧", "3", "5");
        PosActivity pos = session.openPos();
        pos.findViewById(R.id.llSetting).performClick();
        // No tab is chosen here; each test selects its page through open.
        setting = Screens.follow(pos);
    }

    @After
    public void close() {
        session.close();
    }

    /** Picks the settings page with this title, then taps the row and returns the screen it opened. */
    <T extends Activity> T open(String page, int row) throws Exception {
        ViewGroup pages = setting.findViewById(R.id.ll_main_setting_pages);
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Every tab whose title matches is clicked; unlike SettingPages.open, no title match
            // is reported when none does.
            if (page.contentEquals(((TextView) pages.getChildAt(i)).getText())) {
                pages.getChildAt(i).performClick();
            }
        }
        // The row is looked up on the whole settings screen after the tab is chosen.
        setting.findViewById(row).performClick();
        return Screens.follow(setting);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void purchaseStocksTheProductInAtItsNewCostPrice() throws Exception {
        PurchaseActivity purchase = open("采购", R.id.pos_purchase);
        ListView products = purchase.findViewById(R.id.lv_purchase_products);
        // Both products are listed, 可乐 first.
        assertEquals(2, products.getAdapter().getCount());
        shadowOf(products).performItemClick(0);
        assertEquals("可乐", text(purchase, R.id.tv_purchase_product));
        ((EditText) purchase.findViewById(R.id.et_purchase_quantity)).setText("5");
        ((EditText) purchase.findViewById(R.id.et_purchase_price)).setText("2.5");
        ((EditText) purchase.findViewById(R.id.et_purchase_supplier)).setText("城东批发");
        purchase.findViewById(R.id.btn_purchase_save).performClick();
        Screens.shot(purchase, "purchase-1");

        assertTrue(text(purchase, R.id.tv_purchase_result).startsWith("已入库：可乐 × 5"));
        // Stock is 20 + 5 = 25, and the stock price becomes the typed 2.5, printed with two
        // decimals.
        assertEquals(Arrays.asList("25 2.50"), rows("select printf('%g', nStockQty), printf('%.2f', fStockPrice) from T_PRODUCT where _id=1001"));
        // The document line keeps quantity 5, price 2.50, the supplier in sText and the two type
        // codes stored with it.
        assertEquals(Arrays.asList("5 2.50 城东批发 100004 300001"), rows("select printf('%g', nProductQty), printf('%.2f', fPrice), sText,"
                + " nProductTransacType, nStcokDirection from T_PRODUCTDOC where nProductID=1001"));
        // The list refreshes to show the new stock of 25.
        assertTrue(String.valueOf(products.getAdapter().getItem(0)).contains("库存 25"));
    }

    @Test
    public void purchaseNeedsAProductAndAQuantityAboveNought() throws Exception {
        PurchaseActivity purchase = open("采购", R.id.pos_purchase);
        ((EditText) purchase.findViewById(R.id.et_purchase_quantity)).setText("5");
        purchase.findViewById(R.id.btn_purchase_save).performClick();
        // Saving without a chosen product gives the prompt to pick one, even with a quantity
        // typed.
        assertEquals("请在左边选择商品", text(purchase, R.id.tv_purchase_result));
        shadowOf((ListView) purchase.findViewById(R.id.lv_purchase_products)).performItemClick(1);
        ((EditText) purchase.findViewById(R.id.et_purchase_quantity)).setText("0");
        purchase.findViewById(R.id.btn_purchase_save).performClick();
        // Quantity 0 on product 1002 is refused with the message asking for values above 0.
        assertEquals("请填写大于 0 的数量和进价", text(purchase, R.id.tv_purchase_result));
        assertEquals(Arrays.asList("5"), rows("select printf('%g', nStockQty) from T_PRODUCT where _id=1002"));
        // Neither refusal changed stock or wrote a document line.
        assertTrue(rows("select 1 from T_PRODUCTDOC").isEmpty());
    }

    @Test
    public void mallListsTheCheckedProductsAtTheCloudAndShowsThemAgain() throws Exception {
        Mall mall = open("商城", R.id.pos_mall);
        // The page loads its listing from the cloud, so the test waits for the count of 0.
        waitFor(() -> text(mall, R.id.tv_mall_result).equals("商城已上架 0 件商品"));
        ListView products = mall.findViewById(R.id.lv_mall_products);
        // The second item, product 1002, is checked.
        shadowOf(products).performItemClick(1);
        mall.findViewById(R.id.title_right_text).performClick();
        waitFor(() -> text(mall, R.id.tv_mall_result).equals("商城已上架 1 件商品"));
        Screens.shot(mall, "mall-1");
        // The cloud stored the checked ids as [1002].
        assertEquals("[1002]", session.server.account(Session.PHONE).shop.settings.get("/api/mall/products").get("product_ids").toString());

        Mall again = open("商城", R.id.pos_mall);
        ListView listed = again.findViewById(R.id.lv_mall_products);
        // Reopening loads the listing again, and item 1 becomes checked only once loading is done,
        // so it is waited for while item 0 stays unchecked.
        waitFor(() -> listed.isItemChecked(1));
        assertFalse(listed.isItemChecked(0));
    }
}
