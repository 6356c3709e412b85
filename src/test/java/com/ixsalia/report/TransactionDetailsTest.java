/*
 * Tests the transaction details screen reached from the transaction report. A member's sale is
 * fully returned and the database is checked for the linked return order and restored stock. A
 * sale is deleted and the test checks that its header and lines are gone, its stock is back and
 * the report no longer lists it. openDetails goes through openReport, finds the row carrying the
 * order number and checks the details screen shows that number. Both paths start from the pos
 * field, which each test sets by opening the POS screen after its data is prepared.
 */
package com.ixsalia.report;

import static com.ixsalia.main.PosScreen.addProduct;
import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.member.MemberHelper;
import com.ixsalia.report.ui.TransactionDetails;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.ui.dialog.ConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * Transaction details, opened from the POS screen's "more" menu (交易报表): a member's sale returned
 * whole, with the member shown; and a sale deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransactionDetailsTest {
    /**
     * Logged in before each test and closed after it.
     */
    private Session session;
    private PosActivity pos;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        // Cola, id 1001, priced 3.5 with a stock of 20.
        addProduct(1001, "可乐", "3.5", "20");
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void aMembersSaleShowsTheMemberAndIsReturnedWhole() throws Exception {
        // The member is written straight to the member table with id 5001, and the same number
        // serves as card number and mobile.
        VipDao members = new VipDao(RuntimeEnvironment.getApplication());
        members.putValue("_id", "5001");
        members.putValue("nShopID", members.getShopId());
        members.putValue("sName", "王芳");
        members.putValue("sNumber", "13912345678");
        members.putValue("sContactMobilePhone", "13912345678");
        assertTrue(members.save());
        members.close();
        pos = session.openPos();
        // A card-read broadcast with that number makes the member current on the POS screen before
        // the sale.
        pos.sendBroadcast(new Intent(MemberHelper.ACTION_CARD_READ).putExtra(MemberHelper.EXTRA_CARD_NUMBER, "13912345678"));
        ShadowLooper.idleMainLooper();
        PosScreen.sell(pos, "可乐", "3.5");
        // The sale is found through the member id in its header.
        String saleNo = rows("select sOrderNo from T_PRODUCTDOC_HEADER where nBPartnerID=5001").get(0);

        Activity details = openDetails(saleNo);
        // The member panel appears only once the member is loaded.
        waitFor(() -> details.findViewById(R.id.member_info).getVisibility() == View.VISIBLE);
        Screens.shot(details, "transaction_details_member");
        assertEquals("王芳", text(details.findViewById(R.id.member_name)));
        assertEquals("13912345678", text(details.findViewById(R.id.member_phone)));

        details.findViewById(R.id.btnFullReturn).performClick();
        // The return dialog counts as open once a view with return_type is found.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.return_type) != null);
        ShadowDialog.getLatestDialog().findViewById(com.ixsalia.db.R.id.sure).performClick();
        // The details screen finishes after the return is saved.
        waitFor(details::isFinishing);

        // The return order points back to the sale through sSpareField3.
        String returnNo = rows("select sOrderNo from T_PRODUCTDOC_HEADER where sSpareField3=?", saleNo).get(0);
        // Same member, 3.50 for one cola.
        assertEquals(Collections.singletonList("5001 3.50"), rows("select nBPartnerID, printf('%.2f', fAmount)"
                + " from T_PRODUCTDOC_HEADER where sOrderNo=?", returnNo));
        // printf('%g') prints a whole quantity without decimals, so one item reads "1".
        assertEquals(Collections.singletonList("1 100015"), rows("select printf('%g', nProductQty), nProductTransacType"
                + " from T_PRODUCTDOC where sOrderNo=?", returnNo));
        // 20 − 1 sold + 1 returned = 20.
        assertEquals(Collections.singletonList("20"), rows("select printf('%g', nStockQty) from T_PRODUCT where _id=1001"));
    }

    @Test
    public void aDeletedSaleLeavesTheDatabaseAndPutsTheStockBack() throws Exception {
        // deleting is offered to restaurant shops (type 150001)
        RootApplication.getDbHelper().getSharedPreferences().edit().putString("shop_type", "150001").commit();
        pos = session.openPos();
        PosScreen.sell(pos, "可乐", "3.5");
        PosScreen.sell(pos, "可乐", "3.5");
        // Ordered by time, the first row is the older of the two sales.
        String saleNo = rows("select sOrderNo from T_PRODUCTDOC_HEADER order by nDateTime").get(0);
        // 20 − 2 = 18 after both sales.
        assertEquals(Collections.singletonList("18"), rows("select printf('%g', nStockQty) from T_PRODUCT where _id=1001"));

        Activity details = openDetails(saleNo);
        // The delete button must be shown for this shop type.
        assertEquals(View.VISIBLE, details.findViewById(R.id.delete).getVisibility());
        details.findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        waitFor(details::isFinishing);

        assertEquals(Collections.emptyList(), rows("select sOrderNo from T_PRODUCTDOC_HEADER where sOrderNo=?", saleNo));
        assertEquals(Collections.emptyList(), rows("select sOrderNo from T_PRODUCTDOC where sOrderNo=?", saleNo));
        // Deleting one sale gives back one cola: 18 + 1 = 19.
        assertEquals(Collections.singletonList("19"), rows("select printf('%g', nStockQty) from T_PRODUCT where _id=1001"));
        // Only the other sale is left in the report.
        ListView sales = openReport().findViewById(R.id.report_list);
        waitFor(() -> sales.getAdapter() != null && sales.getAdapter().getCount() == 1);
        assertTrue(!text(sales.getAdapter().getView(0, null, sales)).contains(saleNo));
    }

    /** more -> 交易报表 */
    private Activity openReport() throws Exception {
        pos.findViewById(R.id.llMore).performClick();
        ShadowLooper.idleMainLooper();
        // A plain click on this menu item opens the transaction report.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_pos_navigation_bar_sale_return).performClick();
        return Screens.follow(pos);
    }

    /** The order's details, opened from its row in the transaction report. */
    private Activity openDetails(String orderNo) throws Exception {
        Activity report = openReport();
        ListView sales = report.findViewById(R.id.report_list);
        waitFor(() -> sales.getAdapter() != null && sales.getAdapter().getCount() > 0);
        // Clicks every row whose text contains the order number.
        for (int i = 0; i < sales.getAdapter().getCount(); i++) {
            if (text(sales.getAdapter().getView(i, null, sales)).contains(orderNo)) {
                sales.performItemClick(sales.getAdapter().getView(i, null, sales), i, i);
            }
        }
        // The screen started by the row click.
        Activity details = Screens.follow(report);
        assertTrue(details instanceof TransactionDetails);
        // Returns only once the order number is shown.
        waitFor(() -> text(details.findViewById(R.id.orderNo)).contains(orderNo));
        return details;
    }
}
