/*
 * Checks the pending check screen. Setup makes a check, counts 可乐 as 7 of 10 and finishes the
 * screen without submitting, which leaves the check pending. The test opens the pending check
 * screen and reads the counted line and its sums. It then counts 雪碧 from the not-counted tab and
 * submits, after which the stock and the order status change. tap and listed read the screen's
 * visible RecyclerView rows by their text joined with "|".
 */
package com.ixsalia.product.stock;

import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.main.PosScreen;
import com.ixsalia.product.PendCheckActivity;
import com.ixsalia.product.checkproduct.ProductStockInventoryActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pending check (盘点单): a check left in the stock check screen is listed, counted on and takes effect here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PendCheckTest {
    Session session;

    @Before
    public void aCheckLeftPending() throws Exception {
        session = Session.logIn();
        PosScreen.addProduct(1001, "可乐", "3", "10");
        PosScreen.addProduct(1002, "雪碧", "3", "5");
        PosScreen.addProduct(1003, "芬达", "3", "4");
        ProductStockInventoryActivity check = StockScreens.open(session, "库存盘点");
        waitFor(() -> check.findViewById(R.id.createStockInventoryOrder).isShown());
        check.findViewById(R.id.tv_create_stock_inventory_order).performClick();
        // Shows the not-counted products, where 可乐's row can be found.
        check.findViewById(R.id.toggle_not_verifiable).performClick();
        // All three products are still uncounted at this point.
        waitFor(() -> StockCheckTest.listed(check).size() == 3);
        StockCheckTest.count(check, StockCheckTest.row(check, "可乐"), "7");
        // Finished without submitting, so the check stays open for the screen under test.
        check.finish();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void thePendingCheckIsCountedOnAndTakesEffect() throws Exception {
        PendCheckActivity screen = StockScreens.open(session, "盘点单");
        waitFor(() -> listed(screen).size() == 1);
        // 可乐 has stock 10 and was counted as 7, giving a difference of -3.
        assertEquals(Arrays.asList("可乐|691001|无|无|10|7|-3|正常盘点|"), listed(screen));
        waitFor(() -> "1".equals(text(screen.findViewById(R.id.sum_qty))) && "2".equals(text(screen.findViewById(R.id.sum_amount))));

        // The not-counted tab lists 雪碧 and 芬达.
        screen.findViewById(R.id.tv_pend_check_not).performClick();
        waitFor(() -> listed(screen).size() == 2);
        tap(screen, "雪碧");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_qty)).setText("8");
        dialog.findViewById(R.id.btn_save).performClick();
        // Once saved, 雪碧 leaves the not-counted tab, so only 芬达 remains, and the counted sum rises
        // from 1 to 2.
        waitFor(() -> listed(screen).size() == 1 && "2".equals(text(screen.findViewById(R.id.sum_qty))));
        Screens.shot(screen, "pend-check");

        // Submits the pending check; the screen finishes when done.
        screen.findViewById(R.id.title_right_text1).performClick();
        waitFor(screen::isFinishing);
        // printf('%g') prints the quantities without trailing zeros; 芬达 was never counted and
        // keeps its stock of 4.
        assertEquals(Arrays.asList("1001 7", "1002 8", "1003 4"),
                rows("select _id, printf('%g', nStockQty) from T_PRODUCT where _id in (1001, 1002, 1003) order by _id"));
        // The single check order's status after it takes effect.
        assertEquals(Arrays.asList("1"), rows("select nOrderStatus from T_CHAIN_INVENTORY_ORDER"));
    }

    /** A finger tap on the product's row. */
    static void tap(PendCheckActivity screen, String name) {
        // Only attached children are searched, so the row must be on screen.
        RecyclerView list = screen.findViewById(R.id.lv_right);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching name + "|" keeps a name from matching a longer one that starts with it,
            // such as 可乐 against 可乐整箱.
            if (text(list.getChildAt(i)).startsWith(name + "|")) {
                StockScreens.tap(list, list.getChildAt(i));
                return;
            }
        }
        // Fails the test when no visible row matches.
        throw new AssertionError("no row " + name);
    }

    /**
     * Rows are read without laying the list out first, so they reflect its last layout.
     */
    static List<String> listed(PendCheckActivity screen) {
        RecyclerView list = screen.findViewById(R.id.lv_right);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children that hold a product name view are taken, which skips any other kind of
            // row.
            if (list.getChildAt(i).findViewById(R.id.tv_create_stock_inventory_product_name) != null) {
                rows.add(text(list.getChildAt(i)));
            }
        }
        return rows;
    }
}
