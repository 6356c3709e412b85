/*
 * Builds three stock changes through the UI, then reads them back in the stock change report: 5
 * shirts replenished, 2 colas sold and 1 cola returned in return mode. The first test checks the
 * before, change, after and reason columns in both sort orders. It then filters to the cola to
 * check the begin, end, in, out and sold totals, and follows a row to its document by order
 * number. The second test runs an empty search and a re-sort on both the clothing and the plain
 * entry, and checks that the totals panel stays hidden. Both tests reach the report through open,
 * which navigates from the current pos.
 */
package com.ixsalia.report;

import static com.ixsalia.main.PosScreen.addProduct;
import static com.ixsalia.main.PosScreen.confirm;
import static com.ixsalia.main.PosScreen.openSettlement;
import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.tapProduct;
import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.main.ClothingShop;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.ReplenishmentTest;
import com.ixsalia.main.replenishment.ProductReplenishmentActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.report.ui.CheckDetails;
import com.ixsalia.report.ui.CheckReport;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The stock change history (库存变化记录) on a replenishment, a sale and a return made in this run from
 * the POS screen: each row with its stock before and after and its reason, sorted by time either way; a
 * product found by the scan field gives the begin and end stock with the quantities in and out; a row
 * opens its document's details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StockChangeReportTest {
    /**
     * Logged in before each test and closed after it.
     */
    Session session;
    PosActivity pos;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        addProduct(1001, "可乐", "3.5", "20");
        // A second product with a stock of 8.
        addProduct(1002, "雪碧", "3", "8");
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void historyListsReplenishmentSaleAndReturnAndSumsTheScannedProduct() throws Exception {
        // Only size S is made; the shirt starts with 2 of it.
        List<SizeInfo> sizes = ClothingShop.sizes(RuntimeEnvironment.getApplication(), "上衣尺码", "S");
        ClothingShop.product(Robolectric.buildActivity(Activity.class).setup().get(),
                ClothingShop.productType(RuntimeEnvironment.getApplication(), "上衣"), "纯棉T恤", "6901234567892", "59", "30",
                Arrays.asList(ClothingShop.variant(ClothingShop.color(RuntimeEnvironment.getApplication(), "黑色"), sizes.get(0), 2)));
        // The POS screen is opened after both products exist, and open navigates from it.
        pos = session.openPos();
        // 服装补货: 5 more shirts
        ProductReplenishmentActivity replenish = open("服装补货");
        ReplenishmentTest.idle();
        ReplenishmentTest.tile(replenish, "纯棉T恤").performClick();
        ReplenishmentTest.idle();
        Dialog sizesDialog = ShadowDialog.getLatestDialog();
        // 5 shirts of size S at 28 each, taking the stock from 2 to 7.
        ReplenishmentTest.enter(sizesDialog, "S", "5", "28");
        sizesDialog.findViewById(com.ixsalia.meituan.R.id.btnPosPaySubmit).performClick();
        ReplenishmentTest.idle();
        replenish.findViewById(R.id.rlSettle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.replenishment_confirm).performClick();
        waitFor(() -> "结算成功".equals(ShadowToast.getTextOfLatestToast()));
        // two colas sold, then one returned in the return mode
        tapProduct(pos, "可乐");
        tapProduct(pos, "可乐");
        // Confirms the settlement without picking a pay type.
        confirm(openSettlement(pos));
        // Taken before the return is made, so the only XS- order at this point is this sale.
        String saleNo = rows("select sOrderNo from T_PRODUCTDOC_HEADER where sOrderNo like 'XS-%'").get(0);
        long now = SystemClock.uptimeMillis();
        // A touch on the POS window clears the paid order before the menu is opened.
        pos.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 400, 0));
        pos.findViewById(R.id.llMore).performClick();
        ShadowLooper.idleMainLooper();
        // A long click on this menu item switches the POS screen into return mode.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_pos_navigation_bar_sale_return).performLongClick();
        ShadowLooper.idleMainLooper();
        tapProduct(pos, "可乐");
        // Returns one cola, taking the stock from 18 to 19.
        confirm(openSettlement(pos));

        CheckReport report = open("库存变化记录");
        ListView list = report.findViewById(R.id.report_list);
        int headers = list.getHeaderViewsCount();
        // Three changes: the replenishment, the sale and the return.
        waitFor(() -> list.getAdapter().getCount() == headers + 3);
        Screens.shot(report, "report-stock-changes");
        // newest first, each with its stock before, the change, the stock after and its reason
        assertTrue(line(list, 0), line(list, 0).matches(".*\\|可乐\\|691001\\|18.000\\|\\+1.000\\|19\\|退货\\|.*"));
        // The sale: 20 before, −2, 18 after.
        assertTrue(line(list, 1), line(list, 1).matches(".*\\|可乐\\|691001\\|20.000\\|-2.000\\|18\\|销售\\|.*"));
        // The replenishment: 2 before, +5, 7 after; the shirt's code is left open.
        assertTrue(line(list, 2), line(list, 2).matches(".*\\|纯棉T恤\\|.*\\|2.000\\|\\+5.000\\|7\\|进货\\|.*"));

        // the time column toggles to oldest first
        report.findViewById(R.id.ll_date).performClick();
        // Oldest first puts the replenishment at the top.
        waitFor(() -> list.getAdapter().getCount() == headers + 3 && line(list, 0).contains("进货"));
        assertTrue(report.findViewById(R.id.date_sort_up).isSelected());

        // a scanned product narrows the list and gives its totals: 20 - 2 sold + 1 returned = 19
        ((EditText) report.findViewById(R.id.scan_productName)).setText("可乐");
        report.findViewById(R.id.iv_product_check_search).performClick();
        TextView end = report.findViewById(R.id.sum_amount);
        // The totals are filled and shown only after a search, so the wait checks both.
        waitFor(() -> !end.getText().toString().isEmpty() && end.isShown());
        Screens.shot(report, "report-stock-changes-product");
        // Begin 20, end 19, in 1, out 0, sold 2, joined with | in one string so a failure shows
        // all five values at once.
        assertEquals("20|19|1|0|2", ((TextView) report.findViewById(R.id.sum_qty)).getText() + "|" + end.getText() + "|"
                + ((TextView) report.findViewById(R.id.add_qty)).getText() + "|" + ((TextView) report.findViewById(R.id.sub_qty)).getText()
                + "|" + ((TextView) report.findViewById(R.id.sale_qty)).getText());

        // a row opens its document
        View sale = list.getAdapter().getView(headers, null, list);
        list.performItemClick(sale, headers, headers);
        Activity details = Screens.follow(report);
        assertTrue(details instanceof CheckDetails);
        // The details screen receives the order number as the sOrderNo extra.
        assertEquals(saleNo, details.getIntent().getStringExtra("sOrderNo"));
        waitFor(() -> text(details.getWindow().getDecorView()).contains(saleNo));
    }

    @Test
    public void anEmptySearchThenAReloadShowsNoTotals() throws Exception {
        pos = session.openPos();
        tapProduct(pos, "可乐");
        confirm(openSettlement(pos));
        // Runs the same checks on the clothing entry and on the plain entry.
        for (String entry : Arrays.asList("库存变化记录（服装）", "库存变化记录")) {
            Activity report = open(entry);
            ListView list = report.findViewById(R.id.report_list);
            // One sale gives at least one data row.
            waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
            // search with nothing typed, then re-sort: the reloaded list is all products, with no totals
            report.findViewById(R.id.iv_product_check_search).performClick();
            report.findViewById(R.id.ll_date).performClick();
            waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
            // Keeps running the looper for 2 seconds of real time, so any late reload has finished
            // before visibility is read.
            long end = System.currentTimeMillis() + 2_000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // The entry name is the failure message, showing which screen failed.
            assertEquals(entry, View.GONE, report.findViewById(R.id.sum_l).getVisibility());
        }
    }

    /**
     * index counts data rows only, after the header views.
     */
    private static String line(ListView list, int index) {
        return text(list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list));
    }

    /**
     * Opens the entry with this exact text on the settings hub's last page, or fails the test.
     */
    private <T extends Activity> T open(String entry) throws Exception {
        pos.findViewById(R.id.llSetting).performClick();
        MainSetting setting = Screens.follow(pos);
        ViewGroup pages = setting.findViewById(R.id.ll_main_setting_pages);
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        ViewGroup entries = setting.findViewById(R.id.ll_main_setting_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (entry.equals(((TextView) entries.getChildAt(i)).getText().toString())) {
                entries.getChildAt(i).performClick();
                return Screens.follow(setting);
            }
        }
        throw new AssertionError("no entry " + entry);
    }
}
