/*
 * Robolectric tests of the stock warning screen reached from the POS screen's stock_warning
 * button. In local mode a product that sells out is flagged in the till's database by
 * StockWarningModel's refresh; in network mode products and this week's sales are seeded into the
 * session server's shop tables, and the server decides the warnings. Each test opens the screen
 * through openWarnings, reads rows with names(), which lays the RecyclerView out first and skips
 * its header at position 0, and clears rows with tapClear, a touch dispatched on a row's clear
 * button. flags() reads fSpareField1 back from the server's product table, and tearDown puts
 * network mode back to 0 because that setting sits in the shared LQKConfiguration instance.
 */
package com.ixsalia.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.product.models.StockWarningModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.ui.container.TitleBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The stock warning list (POS screen → 库存预警) reads and clears the warnings through the
 * product sources: the local database, or the server stand-in in network mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StockWarningTest {
    private Session session;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
    }

    @After
    public void tearDown() {
        LQKConfiguration.getInstance().setNetworkMode(0);
        session.close();
    }

    @Test
    public void localWarningsAreListedAndClearedOneByOne() throws Exception {
        // 9001 has one item in stock, so the sale below leaves it at 0; 9002 keeps 100 and is
        // never flagged.
        PosScreen.addProduct(9001, "袜子", "5", "1");
        PosScreen.addProduct(9002, "帽子", "5", "100");
        PosActivity pos = session.openPos();
        PosScreen.sell(pos, "袜子", "5");
        // the daily refresh flags what sold out within the week
        StockWarningModel model = new StockWarningModel(pos);
        // Runs the refresh directly rather than waiting for it to be scheduled, and closes the
        // model before the screen opens.
        model.refreshStockWarnings();
        model.close();

        RecyclerView list = openWarnings(pos).findViewById(R.id.lv_right);
        PosScreen.waitFor(() -> names(list).equals(List.of("袜子 0")));
        clearFirst(list);
        // Clearing writes 0 into 9001's fSpareField1, while 9002 was never written and reads null.
        assertEquals("[9001 0, 9002 null]", PosScreen.rows("SELECT _id, fSpareField1 FROM T_PRODUCT WHERE _id IN (9001, 9002) ORDER BY _id").toString());
        assertTrue(names(list).isEmpty());
    }

    @Test
    public void inNetworkModeTheServerFlagsListsAndClearsThem() throws Exception {
        String shop = String.valueOf(RootApplication.getDbHelper().getShopId());
        JsonArray products = table("T_PRODUCT");
        products.add(product(shop, "9101", "围巾", "3"));
        products.add(product(shop, "9102", "手套", "100"));
        products.add(product(shop, "9103", "帽子", "0"));
        // this week's sales at the shop's tills: 14 scarves (3 left: a day and a half), 1 pair of gloves, 7 hats
        table("T_PRODUCTDOC").add(sale(shop, "9101", "14"));
        table("T_PRODUCTDOC").add(sale(shop, "9102", "1"));
        table("T_PRODUCTDOC").add(sale(shop, "9103", "7"));
        LQKConfiguration.getInstance().setNetworkMode(1);

        Activity warnings = openWarnings(session.openPos());
        RecyclerView list = warnings.findViewById(R.id.lv_right);
        // Gloves are not listed, with 99 left after one sale, and the rows come ordered by stock,
        // so the hats at 0 come before the scarves at 3.
        PosScreen.waitFor(() -> names(list).equals(List.of("帽子 0", "围巾 3")));
        assertTrue(PosScreen.rows("SELECT 1 FROM T_PRODUCT WHERE fSpareField1 = 1").isEmpty()); // nothing flagged on the till

        clearFirst(list); // listed by stock, so the hats go first
        // flags() follows the table's insertion order 9101, 9102, 9103: the scarves are still
        // flagged and the cleared hats are 0.
        assertEquals("[1, 0, 0]", flags());
        // 清空: every warning at the server
        TitleBar.bind(warnings).rightButton.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(com.ixsalia.db.R.id.dialog_positive).performClick();
        PosScreen.waitFor(() -> names(list).isEmpty());
        assertEquals("[0, 0, 0]", flags());
        // One request for the single row cleared above and one for the clear-all.
        assertEquals(2, session.server.received("/api/stock/clear-warning").size());
    }

    @Test
    public void theNextPageLoadsWhileTheScreenGoesOn() throws Exception {
        String shop = String.valueOf(RootApplication.getDbHelper().getShopId());
        // 51 sold-out products, one more than the 50 rows the first page shows.
        for (int i = 0; i < 51; i++) {
            table("T_PRODUCT").add(product(shop, String.valueOf(9200 + i), "袜子" + i, "0"));
            table("T_PRODUCTDOC").add(sale(shop, String.valueOf(9200 + i), "7"));
        }
        LQKConfiguration.getInstance().setNetworkMode(1);
        PosActivity pos = session.openPos();
        // The delay is set after the POS screen has opened, so only the warning screen's requests
        // are slowed.
        session.server.setDelay(2000);
        RecyclerView list = openWarnings(pos).findViewById(R.id.lv_right);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        PosScreen.waitFor(() -> adapter.getData().size() >= 50);
        // the full first page asks for the next one, which the slow server still holds
        names(list);
        ShadowLooper.idleMainLooper();
        // The server has not answered yet, so the adapter still holds exactly the first 50.
        assertEquals(50, adapter.getData().size());
        PosScreen.waitFor(() -> adapter.getData().size() == 51);
    }

    @Test
    public void leavingTheListWhileARowIsClearedKeepsTheAppRunning() throws Exception {
        String shop = String.valueOf(RootApplication.getDbHelper().getShopId());
        table("T_PRODUCT").add(product(shop, "9301", "围巾", "0"));
        table("T_PRODUCTDOC").add(sale(shop, "9301", "7"));
        LQKConfiguration.getInstance().setNetworkMode(1);
        StockWarningActivity warnings = (StockWarningActivity) openWarnings(session.openPos());
        RecyclerView list = warnings.findViewById(R.id.lv_right);
        PosScreen.waitFor(() -> names(list).equals(List.of("围巾 0")));
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // Collects uncaught errors from this thread instead of letting them end the run, so that a
        // crash from the late answer fails the last assertion; the old handler is restored in
        // finally.
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            session.server.setDelay(1000);
            tapClear(list);
            // back closes the waiting box, and the settings tab takes the list's place while the
            // server still holds the answer
            ShadowDialog.getLatestDialog().onBackPressed();
            warnings.content.settingLayout.performClick();
            // Waits 2.5 s, longer than the 1 s delay, so the answer arrives after the list has
            // gone.
            long answered = System.currentTimeMillis() + 2500;
            PosScreen.waitFor(() -> System.currentTimeMillis() > answered);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        // The clear request reached the server exactly once even though its answer came too late
        // for the screen.
        assertEquals(1, session.server.received("/api/stock/clear-warning").size());
        assertEquals(List.of(), crashes);
    }

    /**
     * Clicks the POS screen's stock_warning button and returns the screen that click started,
     * through Screens.follow.
     */
    private static Activity openWarnings(PosActivity pos) throws Exception {
        pos.findViewById(R.id.stock_warning).performClick();
        return Screens.follow(pos);
    }

    /** Taps 清除 on the first row and waits for its toast. */
    private static void clearFirst(RecyclerView list) throws InterruptedException {
        // Resets the recorded toasts so the wait below can only end on this clear's toast.
        ShadowToast.reset();
        int before = names(list).size();
        tapClear(list);
        PosScreen.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pos_clear_one_product_stock_info_success), ShadowToast.getTextOfLatestToast());
        assertEquals(before - 1, names(list).size());
    }

    /** Taps 清除 on the first row. */
    private static void tapClear(RecyclerView list) {
        // Adapter position 1 is the first product row, since position 0 is the header.
        View clear = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_product_clear);
        Rect at = new Rect(0, 0, clear.getWidth(), clear.getHeight());
        // Turns the button's bounds into list coordinates so the touch is sent through the list's
        // own touch handling at the button's centre.
        list.offsetDescendantRectToMyCoords(clear, at);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        // Down and up 50 ms apart at one point, which the list takes as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
    }

    /** The list's rows, as product name and stock (its first row is the header). */
    private static List<String> names(RecyclerView list) {
        // Lays the list out at 1000 by 800 so that its view holders are bound; rows outside that
        // area have no holder and are skipped.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 800);
        List<String> names = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Holders without a product name view are skipped.
            if (row != null && row.itemView.findViewById(R.id.tv_product_name) != null) {
                names.add(((TextView) row.itemView.findViewById(R.id.tv_product_name)).getText() + " "
                        + ((TextView) row.itemView.findViewById(R.id.tv_product_stock)).getText());
            }
        }
        return names;
    }

    private String flags() {
        List<String> flags = new ArrayList<>();
        // A row without fSpareField1 counts as "0".
        table("T_PRODUCT").forEach(row -> flags.add(row.getAsJsonObject().has("fSpareField1") ? row.getAsJsonObject().get("fSpareField1").getAsString() : "0"));
        return flags.toString();
    }

    private JsonArray table(String name) {
        // The table is created empty the first time it is asked for, so callers can add rows to it
        // at once.
        return session.server.account(Session.PHONE).shop.tables.computeIfAbsent(name, k -> new JsonArray());
    }

    /**
     * Each product gets barcode "69" followed by its id and active status 600001, with a flag of
     * "0" to start from.
     */
    private static JsonObject product(String shop, String id, String name, String stock) {
        JsonObject row = new JsonObject();
        row.addProperty("_id", id);
        row.addProperty("nShopID", shop);
        row.addProperty("sProductName", name);
        row.addProperty("sSpareField5", "");
        row.addProperty("fSpareField1", "0");
        row.addProperty("sBarcode", "69" + id);
        row.addProperty("nProductStatus", "600001");
        row.addProperty("nStockQty", stock);
        row.addProperty("fSalePrice", "20");
        row.addProperty("fStockPrice", "8");
        return row;
    }

    private static JsonObject sale(String shop, String product, String quantity) {
        JsonObject row = new JsonObject();
        // The sale's id is the product id plus "1", so each product can have only one sale row.
        row.addProperty("_id", product + "1");
        row.addProperty("nShopId", shop);
        row.addProperty("nProductID", product);
        row.addProperty("nProductQty", quantity);
        row.addProperty("nProductTransacType", "100001");
        row.addProperty("nDeletionFlag", "0");
        // Dated an hour ago, which puts the sale inside this week's window.
        row.addProperty("nDatetime", String.valueOf(System.currentTimeMillis() - 3600_000L));
        return row;
    }
}
