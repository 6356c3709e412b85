/*
 * Drives the stock screens of a logged-in till under Robolectric and checks what they do through
 * SQL on the local tables. shop() runs before each test and builds the same shop every time: three
 * products with stocks of 10, 5 and 0, the POS screen open, and online mode on. close() ends the
 * session after each test. The tests reach the screens through StockScreens.open, which goes from
 * the POS screen through its settings. They read results from the shown views, or from rows of
 * T_PRODUCT and T_PRODUCTDOC.
 */
package com.ixsalia.product.stock;

import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.product.StockAutomaticConversionActivity;
import com.ixsalia.product.checkproduct.ProductStockInventoryActivity;
import com.ixsalia.product.datasource.ProductDataSourceProxy;
import com.ixsalia.report.ui.CheckDetails;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The rules the stock jobs rest on: what a check keeps, the stock filters, a sale's lines, removing pairs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StockRulesTest {
    /**
     * The logged-in session; shop() sets it before each test and close() ends it after.
     */
    Session session;
    PosActivity pos;

    @Before
    public void shop() throws Exception {
        session = Session.logIn();
        PosScreen.addProduct(1001, "可乐", "3", "10");
        PosScreen.addProduct(1002, "雪碧", "3", "5");
        PosScreen.addProduct(1003, "芬达", "3", "0");
        pos = session.openPos();
        // Waits until online mode is on, so each test starts online; the stock filter test turns
        // it off again.
        waitFor(LQKConfiguration.getInstance()::isOnlineMode);
    }

    @After
    public void close() {
        session.close();
    }

    /**
     * Sales made after counting are kept (the stock moves by the counted difference), a product taken
     * out of the check is left as it was, and a search with several hits offers them to pick from.
     */
    @Test
    public void aCheckMovesTheStockByTheCountedDifferenceOfTheProductsItHolds() throws Exception {
        ProductStockInventoryActivity check = StockScreens.open(pos, "库存盘点");
        // The tests wait for this button to hide after creating a check and to show again after
        // submitting one.
        waitFor(() -> check.findViewById(R.id.createStockInventoryOrder).isShown());
        check.findViewById(R.id.tv_create_stock_inventory_order).performClick();
        waitFor(() -> !check.findViewById(R.id.createStockInventoryOrder).isShown());
        ((EditText) check.findViewById(R.id.et_query)).setText("69100");
        check.findViewById(R.id.iv_product_check_search).performClick();
        // The query is expected to hit all three products (the count of 3 below), so it opens a
        // picker dialog rather than adding one product; the first entry is taken and counted as 7.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView hits = ShadowDialog.getLatestDialog().findViewById(R.id.ui_option_list);
        assertEquals(3, hits.getAdapter().getCount());
        hits.getAdapter().getView(0, null, hits).performClick();
        StockCheckTest.count(check, null, "7");
        waitFor(() -> StockCheckTest.listed(check).size() == 1);

        // 雪碧 counted, then taken out again
        check.findViewById(R.id.toggle_not_verifiable).performClick();
        waitFor(() -> StockCheckTest.listed(check).size() == 2);
        StockCheckTest.count(check, StockCheckTest.row(check, "雪碧"), "2");
        check.findViewById(R.id.toggle_verifiable).performClick();
        waitFor(() -> StockCheckTest.listed(check).size() == 2);
        // Tapping a listed row opens a dialog whose delete button takes that product out of the
        // check, leaving one listed.
        StockCheckTest.row(check, "雪碧").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> StockCheckTest.listed(check).size() == 1);

        // Sold after counting and before submitting, so submitting must keep this sale rather than
        // overwrite it.
        PosScreen.sell(pos, "可乐", "3");
        StockScreens.withText(check.getWindow().getDecorView(), "提交").performClick();
        waitFor(() -> check.findViewById(R.id.createStockInventoryOrder).isShown());
        // 可乐's 6 follows from its stock of 10, the counted difference 7 − 10 = −3 and the one
        // piece the sale removed: 10 − 1 − 3 = 6. 雪碧 keeps 5 because it left the check, and _id <
        // 1003 leaves 芬达 out. printf('%g') prints the numbers without trailing zeros.
        assertEquals(Arrays.asList("1001 6", "1002 5"), rows("select _id, printf('%g', nStockQty) from T_PRODUCT where _id < 1003 order by _id"));
        // The submitted check leaves exactly one T_PRODUCTDOC row with an order number starting
        // PD, for 可乐 only; its quantity and stock columns read 3 and 9.
        assertEquals(Arrays.asList("1001 100005 3 9"), rows("select nProductID, nProductTransacType, printf('%g %g', nProductQty, nStockQty)"
                + " from T_PRODUCTDOC where sOrderNo like 'PD%'"));
    }

    /** The till's stock filtered to the products in stock and to those with none. */
    @Test
    public void theStockFiltersKeepTheProductsInStockOrWithNone() throws Exception {
        // Switches to offline mode before the query screen opens; it stays off for the rest of
        // this test.
        LQKConfiguration.getInstance().setOnlineMode(false);
        ProductStockQueryActivity query = StockScreens.open(pos, "库存查询");
        waitFor(() -> StockQueryTest.listed(query).size() == 6);
        Spinner status = query.findViewById(R.id.sp_stock_status);
        // Position 2 leaves two rows led by 芬达, the product added with stock 0; position 1 then
        // leaves four rows, none of which mention 芬达.
        status.setSelection(2);
        waitFor(() -> StockQueryTest.listed(query).size() == 2 && StockQueryTest.listed(query).get(0).startsWith("691003 芬达"));
        status.setSelection(1);
        waitFor(() -> StockQueryTest.listed(query).size() == 4 && !StockQueryTest.listed(query).toString().contains("芬达"));
    }

    /** A sale's lines as the stock change report opens them: the stock before, going out, the reason the sale. */
    @Test
    public void aSalesLinesShowTheStockGoingOutForTheSale() throws Exception {
        PosScreen.sell(pos, "雪碧", "3");
        // The sale's id, time and order number are joined with spaces and split back, which needs
        // none of the three to hold a space; they become the extras CheckDetails opens with.
        String[] sale = rows("select _id || ' ' || nDateTime || ' ' || sOrderNo from T_PRODUCTDOC where nProductID = 1002").get(0).split(" ");
        CheckDetails details = Robolectric.buildActivity(CheckDetails.class, new Intent()
                .putExtra("id", sale[0]).putExtra("reason", "销售").putExtra("orderTime", sale[1])
                .putExtra("sOrderNo", sale[2])).setup().get();
        ListView lines = details.findViewById(R.id.lv_check_details);
        // The first line's texts joined by |: 5 is 雪碧's stock added in shop(), and −1 is the
        // quantity the sale took out.
        assertEquals("雪碧|691002|5||-1|销售|", text(lines.getAdapter().getView(0, null, lines)));
    }

    /** Conversions deleted one by one, then all of them cleared. */
    @Test
    public void conversionsAreDeletedOneByOneAndCleared() throws Exception {
        // Stores two conversion pairs straight through the data source, 1001 with 1002 and 1003
        // with 1002; both calls must report success before the screen opens.
        ProductDataSourceProxy pairs = new ProductDataSourceProxy(RuntimeEnvironment.getApplication());
        assertEquals(true, pairs.uploadFile(null, "1001", "1002", "12").isSuccess());
        assertEquals(true, pairs.uploadFile(null, "1003", "1002", "6").isSuccess());
        StockAutomaticConversionActivity screen = StockScreens.open(pos, "库存自动转换");
        RecyclerView list = screen.findViewById(R.id.lv_right);
        // The list holds three items once loaded; deleting the one tapped below brings the count
        // to 2.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Row 1 opens a dialog; its delete asks for confirmation in a second dialog, and that
        // dialog's positive button does the removal.
        StockScreens.tap(list, list.getChildAt(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The screen's deletes reach T_PRODUCT: one product keeps a non-zero nSpareField5 after
        // this deletion, and none does after 清空 below.
        assertEquals(1, rows("select 1 from T_PRODUCT where nSpareField5 <> 0").size());

        StockScreens.withText(screen.getWindow().getDecorView(), "清空").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // The empty-state view comes from the takeaway module's R class, not rhodolite's.
        waitFor(() -> screen.findViewById(com.ixsalia.takeaway.R.id.no_data).isShown());
        assertEquals(0, rows("select 1 from T_PRODUCT where nSpareField5 <> 0").size());
    }
}
