/*
 * Drives the stock check screen through a whole check: create it, count products from the list and
 * by search, leave and reopen it, then submit. The first test checks the result in the till's
 * database and in the check detail screen opened from a stock change row. The second test repeats
 * the flow in network mode and checks that the counted lines and the stock change land at the
 * server while the local stock stays the same. The static helpers count, row and listed are also
 * used by PendCheckTest and StockQueryTest; listed lays the list out before reading it.
 */
package com.ixsalia.product.stock;

import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.main.PosScreen;
import com.ixsalia.product.checkproduct.ProductStockInventoryActivity;
import com.ixsalia.report.ui.CheckDetails;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.sync.client.SyncSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A stock check from the POS screen's settings: a check is made, products counted from the list and
 * by search, the check left and taken up again, then submitted: the stock becomes the counted
 * quantity and the difference is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StockCheckTest {
    Session session;

    @Before
    public void shop() throws Exception {
        session = Session.logIn();
        PosScreen.addProduct(1001, "可乐", "3", "10");
        PosScreen.addProduct(1002, "雪碧", "3", "5");
        PosScreen.addProduct(1003, "芬达", "3", "4");
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void aCheckCountedLeftAndTakenUpAgainSetsTheStockWhenSubmitted() throws Exception {
        ProductStockInventoryActivity screen = StockScreens.open(session, "库存盘点");
        // This panel is offered while no check is open; it hides once a check is created and shows
        // again after a submit.
        View create = screen.findViewById(R.id.createStockInventoryOrder);
        waitFor(create::isShown);
        screen.findViewById(R.id.tv_create_stock_inventory_order).performClick();
        waitFor(() -> !create.isShown());
        // the new check's first load (its counted products) ends before the other tab is chosen
        Thread.sleep(1500);
        // Runs the main-thread work that the load posted, so its results are on screen before the
        // tab is switched.
        ShadowLooper.idleMainLooper();

        screen.findViewById(R.id.toggle_not_verifiable).performClick();
        // The not-counted tab lists all three products.
        waitFor(() -> listed(screen).size() == 3);
        waitFor(() -> "未盘点商品：3 个".equals(text(screen.findViewById(R.id.tv_stock_inventory_check_total_num))));
        Screens.shot(screen, "stock-check-1-unchecked");

        // 可乐 counted from the list: 7 of 10
        count(screen, row(screen, "可乐"), "7");
        // Once counted, 可乐 leaves the not-counted list, so three rows become two.
        waitFor(() -> listed(screen).size() == 2);
        // 雪碧 found by its barcode: 8 of 5
        ((EditText) screen.findViewById(R.id.et_query)).setText("691002");
        // Searching by barcode opens 雪碧's check dialog directly, without a row tap.
        screen.findViewById(R.id.iv_product_check_search).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // A null row makes count use the dialog the search opened.
        count(screen, null, "8");

        // left and taken up again
        screen.finish();
        // Reopening takes up the same check; its counted tab shows the two counted products.
        ProductStockInventoryActivity again = StockScreens.open(session, "库存盘点");
        waitFor(() -> listed(again).size() == 2);
        // The differences are 7 - 10 = -3.0 and 8 - 5 = 3.0.
        assertEquals(Arrays.asList("可乐|691001|无|无|10|7|-3.0|正常盘点|", "雪碧|691002|无|无|5|8|3.0|正常盘点|"), listed(again));
        waitFor(() -> "已盘点商品：2 个".equals(text(again.findViewById(R.id.tv_stock_inventory_check_total_num))));
        Screens.shot(again, "stock-check-2-checked");

        // The submit button is found by its text anywhere in the window.
        StockScreens.withText(again.getWindow().getDecorView(), "提交").performClick();
        waitFor(() -> again.findViewById(R.id.createStockInventoryOrder).isShown());
        // Stock becomes the counted quantity; 芬达 was never counted and keeps 4.
        assertEquals(Arrays.asList("1001 7", "1002 8", "1003 4"),
                rows("select _id, printf('%g', nStockQty) from T_PRODUCT where _id in (1001, 1002, 1003) order by _id"));
        // There is one change row per counted product under a 'PD' order number. The quantity is
        // the size of the difference (|7 - 10| = 3 and |8 - 5| = 3) and the stock is the value
        // before the check (10 and 5). The two rows carry different nProductTransacType values,
        // 100005 for 可乐's fall and 100004 for 雪碧's rise.
        assertEquals(Arrays.asList("1001 100005 3 10 0", "1002 100004 3 5 0"),
                rows("select nProductID, nProductTransacType, printf('%g %g', nProductQty, nStockQty), nPhysicalInventoryID"
                        + " from T_PRODUCTDOC where sOrderNo like 'PD%' order by nProductID"));
        // After the submit, the single check order carries this status.
        assertEquals(Arrays.asList("1"), rows("select nOrderStatus from T_CHAIN_INVENTORY_ORDER"));

        // a row of the stock change report opens the check's lines, the row's own line selected
        String[] change = rows("select _id || ' ' || nDateTime || ' ' || sOrderNo from T_PRODUCTDOC where nProductID = 1001").get(0).split(" ");
        // The extras carry 可乐's change row, its reason, time and order number.
        CheckDetails details = Robolectric.buildActivity(CheckDetails.class, new Intent()
                .putExtra("id", change[0]).putExtra("reason", "正常盘点").putExtra("orderTime", change[1])
                .putExtra("sOrderNo", change[2])).setup().get();
        ListView lines = details.findViewById(R.id.lv_check_details);
        // Both lines of the check are shown, not only the selected row's.
        assertEquals(2, lines.getAdapter().getCount());
        View cola = lines.getAdapter().getView(0, null, lines);
        // This screen writes the difference as -3 and +3, unlike the -3.0 and 3.0 on the check
        // screen.
        assertEquals("可乐|691001|10|7|-3|正常盘点|", text(cola));
        // 可乐's line is selected because the id passed is 可乐's change row.
        assertTrue(cola.isSelected());
        assertEquals("雪碧|691002|5|8|+3|正常盘点|", text(lines.getAdapter().getView(1, null, lines)));
        // The message argument shows the actual order text if the assertion fails.
        assertTrue(text(details.findViewById(R.id.tv_check_detail_order)), text(details.findViewById(R.id.tv_check_detail_order)).startsWith("单号：" + change[2]));
        Screens.shot(details, "stock-check-3-details");
    }

    @Test
    public void inNetworkModeTheCheckIsKeptAndTakesEffectAtTheServer() throws Exception {
        // the products reach the server as the product editor sends them
        for (long id = 1001; id <= 1003; id++) {
            // Each product is recorded as an insert and uploaded before network mode is switched
            // on.
            DbSyncUtil.instance.recordChange(String.valueOf(id), DbSyncUtil.OPERATE_INSERT, DbSyncUtil.DATA_PRODUCT, "新增商品");
        }
        SyncSession.getInstance().uploadNow();
        LQKConfiguration.getInstance().setNetworkMode(1);
        ProductStockInventoryActivity screen = StockScreens.open(session, "库存盘点");
        waitFor(() -> screen.findViewById(R.id.createStockInventoryOrder).isShown());
        screen.findViewById(R.id.tv_create_stock_inventory_order).performClick();
        screen.findViewById(R.id.toggle_not_verifiable).performClick();
        waitFor(() -> listed(screen).size() == 3);
        // 芬达 is counted as 1 of its 4.
        count(screen, row(screen, "芬达"), "1");
        waitFor(() -> listed(screen).size() == 2);
        // The counted line reaches the server when it is saved, before the check is submitted.
        assertEquals(1, session.server.rows(Session.PHONE, "T_CHAIN_INVENTORY_ORDER_DETAIL").size());

        StockScreens.withText(screen.getWindow().getDecorView(), "提交").performClick();
        waitFor(() -> screen.findViewById(R.id.createStockInventoryOrder).isShown());
        // Index 2 relies on the server listing the products in the order 1001, 1002, 1003.
        JsonObject fanta = session.server.rows(Session.PHONE, "T_PRODUCT").get(2).getAsJsonObject();
        assertEquals("芬达 1.0", fanta.get("sProductName").getAsString() + " " + fanta.get("nStockQty").getAsString());
        // The only change row has quantity 4 - 1 = 3 and the stock before the check, 4.
        JsonObject change = session.server.rows(Session.PHONE, "T_PRODUCTDOC").get(0).getAsJsonObject();
        assertEquals("100005 3.0 4.0", change.get("nProductTransacType").getAsString() + " "
                + change.get("nProductQty").getAsString() + " " + change.get("nStockQty").getAsString());
        // the till's own database is not the one that changed
        assertEquals(Arrays.asList("4"), rows("select printf('%g', nStockQty) from T_PRODUCT where _id = 1003"));
    }

    /** Types the counted quantity into the row's (or the open) check dialog and saves it. */
    static void count(ProductStockInventoryActivity screen, View row, String quantity) throws Exception {
        // A null row means the dialog is already open, as after a barcode search.
        if (row != null) {
            row.performClick();
        }
        // The latest dialog is the one the row click, or the earlier search, opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_qty)).setText(quantity);
        dialog.findViewById(R.id.btn_save).performClick();
        // Waiting until the dialog closes lets the next step see the saved count and the refreshed
        // lists.
        waitFor(() -> !dialog.isShowing());
    }

    /**
     * Returns the first attached child whose text starts with name + "|"; rows that are off screen
     * are not found.
     */
    static View row(ProductStockInventoryActivity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.lv_right_stock_product);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).startsWith(name + "|")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The product rows as their texts joined by "|". */
    static List<String> listed(ProductStockInventoryActivity screen) {
        // Measuring and laying the list out at 1280 by 700 attaches children for the adapter's
        // current items; without this, getChildCount can reflect an earlier layout.
        RecyclerView list = screen.findViewById(R.id.lv_right_stock_product);
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 700);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without the product name view are skipped.
            if (list.getChildAt(i).findViewById(R.id.tv_create_stock_inventory_product_name) != null) {
                rows.add(text(list.getChildAt(i)));
            }
        }
        return rows;
    }
}
