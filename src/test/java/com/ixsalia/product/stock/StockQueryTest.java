/*
 * Tests the stock query and the stock-in screen. Setup adds 可乐 and 雪碧 and a type 饮料 that holds
 * only 雪碧. The first test makes a sale, a stock-in and a check through stockIn and check, then
 * lists, filters, searches and totals the stock and opens 可乐's change details. The other tests
 * cover a barcode lookup with no matching product, an out-stock quantity above the stock, and 51
 * kept rows that are submitted on a later visit. row and listed read the query's ListView through
 * its adapter, and AbnormalStockTest also uses listed.
 */
package com.ixsalia.product.stock;

import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.product.StockListCache;
import com.ixsalia.product.StockManageActivity;
import com.ixsalia.product.checkproduct.ProductStockInventoryActivity;
import com.ixsalia.product.models.RetailProductBusinessModel;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stock query from the POS screen's settings: the shop's stock listed by product and type, searched
 * and totalled; a product's stock changes (a sale, a stock-in and a check made here) in its details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StockQueryTest {
    Session session;

    @Before
    public void shop() throws Exception {
        session = Session.logIn();
        PosScreen.addProduct(1001, "可乐", "3", "10");
        PosScreen.addProduct(1002, "雪碧", "4", "5");
        ProductTypeDao types = new ProductTypeDao(RuntimeEnvironment.getApplication());
        // The type is created with code 7001, which the next step uses to move 雪碧 into it.
        types.createType("饮料", null, "0", "7001", "", 0);
        types.close();
        RetailProductBusinessModel products = new RetailProductBusinessModel(RuntimeEnvironment.getApplication());
        products.moveProductsToType(new long[]{1002}, "7001");
        products.close();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void theStockIsListedByTypeSearchedTotalledAndAProductsChangesDetailed() throws Exception {
        PosActivity pos = session.openPos();
        // the POS screen turns online mode on; here the shop's stock is read from the till
        waitFor(LQKConfiguration.getInstance()::isOnlineMode);
        // Turned off after the POS screen turns it on, so the query reads the till's stock.
        LQKConfiguration.getInstance().setOnlineMode(false);
        // 可乐's stock goes 10 - 1 = 9 after the sale, then 9 + 6 = 15 after the stock-in, and the
        // check counts 14, recording -1.
        PosScreen.sell(pos, "可乐", "3");
        stockIn(pos, "691001", "6");
        check(pos, "可乐", "14");

        ProductStockQueryActivity query = StockScreens.open(pos, "库存查询");
        // a clothing shop: each product's rows end with its subtotal
        waitFor(() -> listed(query).size() == 4);
        // The last column is stock times price: 14 × 3 = 42.00 and 5 × 4 = 20.00. Empty size cells
        // produce the double spaces.
        assertEquals(Arrays.asList("691001 可乐 无  14 0.00 42.00", "  小计  14 0.00 42.00",
                "691002 雪碧 无  5 5.00 20.00", "  小计  5 5.00 20.00"), listed(query));
        // The totals add the two products: 14 + 5 = 19 and 42 + 20 = 62.
        assertEquals("19.00 5.00 62.00", text(query.findViewById(R.id.tv_total_qty)) + " "
                + text(query.findViewById(R.id.tv_total_cost)) + " " + text(query.findViewById(R.id.tv_total_price)));
        Screens.shot(query, "stock-query-1-all");

        // the type 饮料 holds 雪碧 only
        ListView typeList = query.findViewById(R.id.type_body);
        View drinks = StockScreens.withText(typeList, "饮料");
        // Selects the type as a tap on its list item would.
        typeList.performItemClick(drinks, typeList.getPositionForView(drinks), 0);
        // Only 雪碧 and its subtotal are listed.
        waitFor(() -> listed(query).size() == 2 && listed(query).get(0).contains("雪碧"));
        // all types again, searched by name
        View all = StockScreens.withText(typeList, "全部");
        // All types are selected again before the name search, so the search is not limited to 饮料.
        typeList.performItemClick(all, typeList.getPositionForView(all), 0);
        ((EditText) query.findViewById(R.id.et_query)).setText("可乐");
        query.findViewById(R.id.iv_query).performClick();
        waitFor(() -> listed(query).size() == 2 && listed(query).get(0).contains("可乐"));

        // 可乐's changes: the sale, the stock-in and the check
        row(query, 0).findViewById(R.id.tv_product_price).performClick();
        // Follows the activity that the tap on the price cell started.
        ProductStockDetailActivity details = Screens.follow(query);
        RecyclerView local = details.findViewById(R.id.rv_stock_detail_2);
        // 可乐 has three change records: the sale, the stock-in and the check.
        waitFor(() -> local.getAdapter().getItemCount() == 3);
        List<String> quantities = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The quantity is the second child of each row's times group.
            quantities.add(text(((ViewGroup) local.getChildAt(i).findViewById(R.id.times)).getChildAt(1)));
        }
        // The records come in order: the sale's -1, the stock-in's +6 and the check's -1.
        assertEquals(Arrays.asList("-1.00", "6.00", "-1.00"), quantities);
        assertTrue(text(details.findViewById(R.id.tv_stock_item2)), text(details.findViewById(R.id.tv_stock_item2)).contains("库存:14.00"));
        Screens.shot(details, "stock-query-2-details");
    }

    @Test
    public void aBarcodeNoProductHasIsLookedUpInTheBarcodeLibraryAtStockIn() throws Exception {
        PosActivity pos = session.openPos();
        pos.findViewById(R.id.llStockManage).performClick();
        StockManageActivity stock = Screens.follow(pos);
        ((EditText) stock.findViewById(com.ixsalia.vip.R.id.et_search)).setText("6909876543210");
        // Releasing Enter runs the search for the typed barcode.
        stock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // the local barcode database knows nothing; the library's page for it is asked for, and the
        // clothing version creates no product here
        waitFor(() -> "没有找到该商品".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one request went to the library's page, whose path is built from the barcode's
        // first three digits, its next three and the whole code.
        assertEquals(1, session.server.received("/barcode/690/987/6909876543210.html").size());
    }

    @Test
    public void anOutStockQuantityAboveTheStockIsNotKeptInTheRow() throws Exception {
        // Negative stock is turned off so that an out quantity above the stock can be refused.
        LQKConfiguration.getInstance().setAllowNegativeStock(false);
        PosActivity pos = session.openPos();
        pos.findViewById(R.id.llStockManage).performClick();
        StockManageActivity stock = Screens.follow(pos);
        stock.findViewById(R.id.spinner).performClick();
        ListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.ui_option_list);
        // Chooses the second entry of the mode list, the out mode.
        modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1); // 出库
        ((EditText) stock.findViewById(com.ixsalia.vip.R.id.et_search)).setText("691002");
        stock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_product_num)).setText("2");
        // Adds 雪碧 as a row with 2 to take out.
        dialog.findViewById(com.ixsalia.meituan.R.id.btn_save).performClick();
        RecyclerView rows = stock.findViewById(R.id.product_body_selected);
        waitFor(() -> rows.getChildCount() == 1);
        // 雪碧 has 5 in stock: taking out 9 is refused
        StockScreens.tap(rows, rows.getChildAt(0));
        ((EditText) dialog.findViewById(R.id.et_product_num)).setText("9");
        dialog.findViewById(com.ixsalia.meituan.R.id.btn_save).performClick();
        // 9 is more than 雪碧's 5 in stock, so it is refused and the row keeps its 2.
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        // Settling takes the kept 2 out, so 5 - 2 = 3.
        stock.findViewById(R.id.rlSettle).performClick();
        RetailProductBusinessModel products = new RetailProductBusinessModel(RuntimeEnvironment.getApplication());
        // Waits until the settle has changed the stock before checking its value.
        waitFor(() -> products.getStockQuantity(1002) != 5);
        assertEquals(3, products.getStockQuantity(1002), 0);
        products.close();
    }

    @Test
    public void rowsKeptBeyondTheFirstPageAreSubmittedToo() throws Exception {
        PosActivity pos = session.openPos();
        pos.findViewById(R.id.llStockManage).performClick();
        StockManageActivity stock = Screens.follow(pos);
        // 51 products, ids 2000 through 2050, are each searched by the barcode "69" + id and added
        // as a row with 1.
        for (int id = 2000; id <= 2050; id++) {
            PosScreen.addProduct(id, "品" + id, "3", "10");
            ((EditText) stock.findViewById(com.ixsalia.vip.R.id.et_search)).setText("69" + id);
            stock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.et_product_num)).setText("1");
            dialog.findViewById(com.ixsalia.meituan.R.id.btn_save).performClick();
        }
        // 51 rows: leaving keeps them for the next visit, where they are submitted
        stock.onBackPressed();
        // The negative answer on leaving keeps the rows for the next visit.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        pos.findViewById(R.id.llStockManage).performClick();
        StockManageActivity again = Screens.follow(pos);
        // Settling on the new screen submits all 51 kept rows, not only a first page.
        again.findViewById(R.id.rlSettle).performClick();
        // The kept list is emptied once the rows are submitted.
        waitFor(() -> StockListCache.load().isEmpty());
        // Each product's stock becomes 10 + 1 = 11.
        assertEquals(51, PosScreen.rows("select 1 from T_PRODUCT where _id between 2000 and 2050 and nStockQty = 11").size());
    }

    /** A stock-in on the screen the POS screen's 库存 button opens. */
    static void stockIn(PosActivity pos, String barcode, String quantity) throws Exception {
        pos.findViewById(R.id.llStockManage).performClick();
        StockManageActivity stock = Screens.follow(pos);
        ((EditText) stock.findViewById(com.ixsalia.vip.R.id.et_search)).setText(barcode);
        // Releasing Enter runs the search for the barcode and opens its quantity dialog.
        stock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_product_num)).setText(quantity);
        dialog.findViewById(com.ixsalia.meituan.R.id.btn_save).performClick();
        // Settles the single row.
        stock.findViewById(R.id.rlSettle).performClick();
        // Waits for exactly one change row of type 100004, so no such row may exist before this
        // call.
        waitFor(() -> PosScreen.rows("select 1 from T_PRODUCTDOC where nProductTransacType = 100004").size() == 1);
        stock.finish();
    }

    /** A stock check of one product, submitted. */
    static void check(PosActivity pos, String name, String counted) throws Exception {
        // Runs a whole check of one product from creation to submit.
        ProductStockInventoryActivity check = StockScreens.open(pos, "库存盘点");
        waitFor(() -> check.findViewById(R.id.createStockInventoryOrder).isShown());
        check.findViewById(R.id.tv_create_stock_inventory_order).performClick();
        check.findViewById(R.id.toggle_not_verifiable).performClick();
        // Expects exactly two uncounted products, the two added in this class's setup.
        waitFor(() -> StockCheckTest.listed(check).size() == 2);
        StockCheckTest.count(check, StockCheckTest.row(check, name), counted);
        StockScreens.withText(check.getWindow().getDecorView(), "提交").performClick();
        // The create panel shows again once the submit has finished.
        waitFor(() -> check.findViewById(R.id.createStockInventoryOrder).isShown());
        check.finish();
    }

    /**
     * The index is shifted past the header views. The adapter is asked for a new view with nothing
     * to reuse, so the row need not be on screen.
     */
    static View row(ProductStockQueryActivity query, int index) {
        ListView list = query.findViewById(R.id.lv_product);
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }

    /** The stock rows as "barcode name colour size stock cost price". */
    static List<String> listed(ProductStockQueryActivity query) {
        // Reads through the adapter rather than the attached children, so rows that are off screen
        // are included.
        ListView list = query.findViewById(R.id.lv_product);
        List<String> rows = new ArrayList<>();
        int[] cells = {R.id.tv_barcode, R.id.tv_product_name, R.id.tv_product_color, R.id.tv_product_size, R.id.tv_product_qty,
                R.id.tv_stock_price, R.id.tv_product_price};
        // Positions run from the first item after the header views to the last item before the
        // footer views.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = row(query, i - list.getHeaderViewsCount());
            List<String> texts = new ArrayList<>();
            for (int cell : cells) {
                texts.add(text(row.findViewById(cell)));
            }
            // The cells are joined with single spaces, so an empty cell leaves two spaces in a
            // row.
            rows.add(String.join(" ", texts));
        }
        return rows;
    }
}
