/*
 * Each test starts from a fresh login with one product, 1001 at 3.5 with 20 in stock, and the POS
 * screen open, then drives the screens by clicks. Where the app works in the background, it idles
 * the main looper or polls with waitFor. The outcome is read back with SQL through rows, from the
 * order header, product line, account and product tables, and from the requests the session's
 * server recorded. The first test returns a sale it made itself, and the second returns a product
 * with no sale behind it.
 */
package com.ixsalia.main;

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
import android.widget.ListView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

/**
 * Returns: a sale returned whole from its details in the sales list (reached from the POS screen's
 * "more" menu), saved as a return order linked to the sale; and a free return in the POS screen's
 * return mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ReturnOrderTest {
    /**
     * Created anew for each test and closed in tearDown; its server records the requests the app
     * sends.
     */
    Session session;
    PosActivity pos;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        addProduct(1001, "可乐", "3.5", "20");
        pos = session.openPos();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void wholeReturnOfASaleIsSavedAsAReturnOrderLinkedToIt() throws Exception {
        // Two taps put two units at 3.5 on the sale, the 7.00 the return is later expected to give
        // back.
        tapProduct(pos, "可乐");
        tapProduct(pos, "可乐");
        confirm(openSettlement(pos));
        // Before any return the header table holds only this sale, so its first row is the sale
        // number.
        String saleNo = rows("select sOrderNo from T_PRODUCTDOC_HEADER").get(0);

        // more -> 销售单 -> the sale's details
        pos.findViewById(R.id.llMore).performClick();
        // The more menu is a dialog; idling the main looper lets it show before getLatestDialog
        // reads it.
        ShadowLooper.idleMainLooper();
        // A plain click on this entry opens the sales list; the second test long-presses the same
        // entry to enter return mode instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_pos_navigation_bar_sale_return).performClick();
        Activity report = Screens.follow(pos);
        ListView sales = report.findViewById(R.id.report_list);
        // The list fills in the background, so the test polls until the one sale is there before
        // clicking it.
        waitFor(() -> sales.getAdapter() != null && sales.getAdapter().getCount() == 1);
        sales.performItemClick(sales.getAdapter().getView(0, null, sales), 0, 0);
        Activity details = Screens.follow(report);
        waitFor(() -> text(details.findViewById(R.id.products)).startsWith("可乐 无/无"));
        assertEquals("订单号：" + saleNo, text(details.findViewById(R.id.orderNo)));

        details.findViewById(R.id.btnFullReturn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.return_type) != null);
        Dialog returnDialog = ShadowDialog.getLatestDialog();
        assertTrue(text(returnDialog.findViewById(R.id.return_type)), text(returnDialog.findViewById(R.id.return_type)).contains("现金"));
        returnDialog.findViewById(com.ixsalia.db.R.id.sure).performClick();
        // The details screen finishing marks the return as done; querying earlier could find no
        // return order yet.
        waitFor(details::isFinishing);

        // the return order: linked to the sale, the products back in stock, the cash paid out, synced
        String returnNo = rows("select sOrderNo from T_PRODUCTDOC_HEADER where sOrderNo<>?", saleNo).get(0);
        assertTrue(returnNo, returnNo.startsWith("XSTH-"));
        // sSpareField3 of the return holds the sale number, and both amount and received are 2 ×
        // 3.5 = 7.00.
        assertEquals(Collections.singletonList(saleNo + " 7.00 7.00"), rows("select sSpareField3, printf('%.2f', fAmount),"
                + " printf('%.2f', fReceived) from T_PRODUCTDOC_HEADER where sOrderNo=?", returnNo));
        assertEquals(Collections.singletonList("1001 2 7.00 100015 300001"), rows("select nProductID, printf('%g', nProductQty),"
                + " printf('%.2f', fAmount), nProductTransacType, nStcokDirection from T_PRODUCTDOC where sOrderNo=?", returnNo));
        assertEquals(Collections.singletonList("现金 7.00 -1"), rows("select sAccountName, printf('%.2f', fAccountAmount),"
                + " nMoneyDirection from T_ACCOUNTDOC where sText=?", returnNo));
        // Stock is back at 20: the sale took 2 and the return put 2 back.
        assertEquals(Collections.singletonList("20"), rows("select printf('%g', nStockQty) from T_PRODUCT where _id=1001"));
        assertTrue(session.server.received("/api/sync/online").stream().anyMatch(sync -> returnNo.equals(sync.get("order_no"))));
    }

    @Test
    public void freeReturnInReturnModeIsAReturnOrderOfItsOwn() throws Exception {
        pos.findViewById(R.id.llMore).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_pos_navigation_bar_sale_return).performLongClick();
        ShadowLooper.idleMainLooper();
        tapProduct(pos, "可乐");

        SettlementDialog settlement = openSettlement(pos);
        // In return mode the settlement dialog shows the return title and one unit's price as
        // receivable.
        assertEquals(pos.getString(R.string.settlement_title_return), text(settlement, R.id.settlement_title));
        assertEquals("¥3.50", text(settlement, R.id.settlement_receivable));
        confirm(settlement);

        // No sale was made, so the only header row is the return.
        String returnNo = rows("select sOrderNo from T_PRODUCTDOC_HEADER").get(0);
        assertTrue(returnNo, returnNo.startsWith("XSTH-"));
        // A free return links to no sale, so its sSpareField3 comes back as null.
        assertEquals(Collections.singletonList("null"), rows("select sSpareField3 from T_PRODUCTDOC_HEADER"));
        assertEquals(Arrays.asList("1 100015 300001"), rows("select printf('%g', nProductQty), nProductTransacType, nStcokDirection from T_PRODUCTDOC"));
        assertEquals(Collections.singletonList("现金 3.50 -1"), rows("select sAccountName, printf('%.2f', fAccountAmount), nMoneyDirection from T_ACCOUNTDOC"));
        // Stock grows from 20 to 21, since the returned unit is added with nothing sold before.
        assertEquals(Collections.singletonList("21"), rows("select printf('%g', nStockQty) from T_PRODUCT where _id=1001"));
    }
}
