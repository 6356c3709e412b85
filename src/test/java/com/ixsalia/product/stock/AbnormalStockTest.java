/*
 * Checks that products with negative stock can be listed and cleared while the shop is in network
 * mode. Setup adds three products with stock 10, 0 and -2, records each as an insert, uploads
 * them, and only then switches the shop to network mode. The test sells one 雪碧 to push it below
 * zero, filters the stock query to the abnormal status, and clears through a confirm dialog. It
 * then checks the till's product rows, the server's rows and the empty list.
 */
package com.ixsalia.product.stock;

import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.Spinner;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.sync.client.SyncSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * A network-mode shop's stock, queried online at the server stand-in: the products with negative
 * stock listed, then cleared (deleted on the till and at the server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AbnormalStockTest {
    Session session;

    @Before
    public void networkShop() throws Exception {
        session = Session.logIn();
        // The last argument is the starting stock, so the three products start positive, zero and
        // negative.
        PosScreen.addProduct(1001, "可乐", "3", "10");
        PosScreen.addProduct(1002, "雪碧", "4", "0");
        PosScreen.addProduct(1003, "芬达", "3", "-2");
        // the products reach the server as the product editor sends them
        for (String id : new String[]{"1001", "1002", "1003"}) {
            DbSyncUtil.instance.recordChange(id, DbSyncUtil.OPERATE_INSERT, DbSyncUtil.DATA_PRODUCT, "新增商品");
        }
        SyncSession.getInstance().uploadNow();
        // Switched on only after the upload, so the query opened later finds the products already
        // at the server.
        LQKConfiguration.getInstance().setNetworkMode(1);
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void negativeStockIsListedOnlineAndCleared() throws Exception {
        PosActivity pos = session.openPos();
        waitFor(LQKConfiguration.getInstance()::isOnlineMode);
        // One 雪碧 is sold, taking its stock from 0 to -1.
        PosScreen.sell(pos, "雪碧", "4"); // below zero
        ProductStockQueryActivity query = StockScreens.open(pos, "库存查询");
        // Six rows are expected, each product's row followed by its subtotal row; the total below
        // is 10 - 1 - 2 = 7.
        waitFor(() -> StockQueryTest.listed(query).size() == 6);
        assertEquals("7.00", text(query.findViewById(R.id.tv_total_qty)));

        ((Spinner) query.findViewById(R.id.sp_stock_status)).setSelection(3);
        // Only the two negative products remain, each with its subtotal, so 雪碧 is at index 0 and
        // 芬达 at index 2.
        waitFor(() -> StockQueryTest.listed(query).size() == 4 && StockQueryTest.listed(query).get(0).startsWith("691002 雪碧")
                && StockQueryTest.listed(query).get(2).startsWith("691003 芬达"));
        Screens.shot(query, "abnormal-1-negative");

        query.findViewById(R.id.tv_clear_abnormal).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_positive).performClick();
        // The toast counts the cleared products, here 雪碧 and 芬达.
        waitFor(() -> "已清除 2 个库存异常的商品".equals(ShadowToast.getTextOfLatestToast()));
        // The two cleared products now share one status value, while 1001 keeps a different one.
        assertEquals(Arrays.asList("1001 600001", "1002 600003", "1003 600003"), rows("select _id, nProductStatus from T_PRODUCT order by _id"));
        // Only one product row is left at the server for this phone.
        assertEquals(1, session.server.rows(Session.PHONE, "T_PRODUCT").size());
        // With the abnormal filter still on, nothing is left to list.
        waitFor(() -> query.findViewById(R.id.tv_no_product).isShown());
    }
}
