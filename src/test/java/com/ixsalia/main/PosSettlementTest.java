/*
 * Drives a logged-in POS screen through settlement and checks the results outside the screen.
 * Before each test, setUp logs in through Session and saves product 1001, 可乐, at 3.5 with stock
 * 20; tearDown closes the session. The full-sale test reads the database with SQL through
 * PosScreen.rows, reads the sync request recorded by session.server and the shop tables it now
 * holds, and reads the bytes that two loopback PosScreen.Printer sockets received. The other tests
 * check which payments the dialog refuses, the scan-payment path to
 * MerchantCollectionAccountPaymentActivity, and ShopSyncHelper.parseStockInfo called directly on a
 * canned response.
 */
package com.ixsalia.main;

import static com.ixsalia.main.PosScreen.addProduct;
import static com.ixsalia.main.PosScreen.cart;
import static com.ixsalia.main.PosScreen.confirm;
import static com.ixsalia.main.PosScreen.openSettlement;
import static com.ixsalia.main.PosScreen.pay;
import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.tapProduct;
import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixsalia.entity.ProductStockInfoEntity;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.server.CloudServer;
import com.ixsalia.setting.MerchantCollectionAccountPaymentActivity;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Settlement from the POS screen: the settlement dialog with the shop's pay types and the change,
 * the order saved and synced, stock reduced, the receipt and kitchen ticket at the printers, and the
 * screen cleared for the next sale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosSettlementTest {
    /**
     * Set fresh by setUp and closed by tearDown; its server records each request the app sends,
     * which the tests count and read back.
     */
    Session session;
    /**
     * Opened inside each test; the first test creates its printers, which add themselves to the
     * printer store, before it opens the screen.
     */
    PosActivity pos;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        // The barcode becomes "691001" ("69" + id); the stock of 20 is what the full-sale test
        // sees drop to 18 after selling two.
        addProduct(1001, "可乐", "3.5", "20");
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void settlementSavesSyncsAndPrintsTheOrderThenClearsTheScreen() throws Exception {
        // Each Printer opens a loopback socket and registers itself with PrintersProvider in its
        // constructor, one for receipts and one for the kitchen; the try closes both sockets even
        // when an assertion fails.
        try (PosScreen.Printer receipt = new PosScreen.Printer("收银台", PrinterInfo.USAGE_RECEIPT);
             PosScreen.Printer kitchen = new PosScreen.Printer("后厨", PrinterInfo.USAGE_KITCHEN)) {
            pos = session.openPos();
            // The second tap on the same tile raises the quantity of the existing cart line rather
            // than adding a line: 2 × 3.5 = 7.00.
            tapProduct(pos, "可乐");
            tapProduct(pos, "可乐");
            assertEquals(Arrays.asList("可乐 x2.0 ¥7.00"), cart(pos));

            SettlementDialog dialog = openSettlement(pos);
            assertEquals("¥7.00", text(dialog, R.id.settlement_receivable));
            // Before anything is typed, the paid field already shows the receivable amount.
            assertEquals("¥7.00", text(dialog, R.id.settlement_paid));
            // Typing 10 in the cash row raises paid to 10.00 and the change to 10 − 7 = 3.00.
            pay(dialog, "现金", "10");
            assertEquals("¥10.00", text(dialog, R.id.settlement_paid));
            assertEquals("¥3.00", text(dialog, R.id.settlement_change));
            Screens.shot(dialog, "settlement-dialog");
            // Returns only once the dialog has closed, polling for up to 30 seconds.
            confirm(dialog);

            // the order, its line, the line's extension and the cash payment (net of change); stock 20 -> 18
            String orderNo = rows("select sOrderNo from T_PRODUCTDOC_HEADER").get(0);
            // With no filter, this header is the only one this test has saved; the later queries
            // select by its order number.
            assertTrue(orderNo, orderNo.startsWith("XS-010001-"));
            // The header's received amount is 7.00, not the 10 handed over.
            assertEquals(Arrays.asList("7.00 7.00"), rows("select printf('%.2f', fAmount), printf('%.2f', fReceived) from T_PRODUCTDOC_HEADER"));
            // printf('%g') prints the quantity 2 without a decimal part; the last two columns are
            // checked as their stored codes.
            assertEquals(Arrays.asList("1001 可乐 2 7.00 100001 300002"), rows("select nProductID, sProductName, printf('%g', nProductQty),"
                    + " printf('%.2f', fAmount), nProductTransacType, nStcokDirection from T_PRODUCTDOC where sOrderNo=?", orderNo));
            assertEquals(1, rows("select 1 from T_PRODUCTDOC_EXT1 where sSpareField6=?", orderNo).size());
            // 7.00 is the cash handed over less the change, 10 − 3.
            assertEquals(Arrays.asList("现金 7.00 1"), rows("select sAccountName, printf('%.2f', fAccountAmount), nMoneyDirection from T_ACCOUNTDOC where sText=?", orderNo));
            assertEquals(Arrays.asList("18"), rows("select printf('%g', nStockQty) from T_PRODUCT where _id=1001"));

            // synced to the cloud with all four tables' rows, which the cloud now keeps
            CloudServer.Received sync = session.server.received("/api/sync/online").get(0);
            assertEquals(orderNo, sync.get("order_no"));
            // One record for each table the first test checks above: the header, its line, the
            // line's extension and the payment.
            assertEquals(4, sync.params.getAsJsonArray("records").size());
            // The fake server keeps each table as a JSON array under the shop of the logged-in
            // phone.
            CloudServer.Shop shop = session.server.account(Session.PHONE).shop;
            assertEquals(orderNo, shop.tables.get("T_PRODUCTDOC_HEADER").get(0).getAsJsonObject().get("sOrderNo").getAsString());
            assertEquals(1001, shop.tables.get("T_PRODUCTDOC").get(0).getAsJsonObject().get("nProductID").getAsInt());

            // the receipt (order number, lines, cash handed over and change) and the kitchen ticket
            waitFor(() -> receipt.text().contains("谢谢惠顾") && kitchen.text().contains("可乐"));
            // Read only after the wait above, because printing runs in the background; the text is
            // the bytes decoded as GB18030.
            String receiptText = receipt.text();
            // Drops control characters except the line feed (0x0a), so the console shows the
            // receipt's lines.
            System.out.println("receipt printer received:\n" + receiptText.replaceAll("[\\x00-\\x09\\x0b-\\x1f]", ""));
            // The fragments include their exact spacing, so a change to the receipt's column
            // widths fails these checks; 2, 3.50 and 7.00 are the quantity, unit price and amount.
            for (String expected : new String[]{"销售单", "单号：" + orderNo, "可乐", "2    3.50    7.00", "应收                        7.00",
                    "实收                       10.00", "找零                        3.00"}) {
                assertTrue(expected, receiptText.contains(expected));
            }
            assertTrue(kitchen.text(), kitchen.text().contains("x2"));

            // the screen shows what was paid and the change until the next touch clears it
            assertEquals("找零 3.00", ((TextView) pos.findViewById(R.id.tv_Check)).getText().toString());
            // The same ACTION_DOWN touch at (600, 400) that PosScreen.sell sends before each sale.
            long now = SystemClock.uptimeMillis();
            pos.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 400, 0));
            assertTrue(cart(pos).isEmpty());
        }
    }

    @Test
    public void paymentMustCoverTheOrderAndOnlyCashGivesChange() throws Exception {
        pos = session.openPos();
        tapProduct(pos, "可乐");
        SettlementDialog dialog = openSettlement(pos);

        // 2 is less than the 3.50 owed, so the click is refused with a toast and the dialog stays
        // open; that is why the click is sent directly instead of through confirm, which waits for
        // the dialog to close.
        pay(dialog, "现金", "2");
        dialog.findViewById(R.id.settlement_confirm).performClick();
        assertEquals(pos.getString(R.string.settlement_paid_not_enough), ShadowToast.getTextOfLatestToast());

        // Clears cash so that WeChat alone pays 5; the 1.50 over is not shown as change, and
        // confirming is refused.
        pay(dialog, "现金", "");
        pay(dialog, "微信", "5");
        assertEquals("¥0.00", text(dialog, R.id.settlement_change));
        dialog.findViewById(R.id.settlement_confirm).performClick();
        assertEquals(pos.getString(R.string.settlement_change_cash_only), ShadowToast.getTextOfLatestToast());

        // cash and WeChat together: the change comes out of the cash
        pay(dialog, "现金", "1");
        pay(dialog, "微信", "3");
        assertEquals("¥0.50", text(dialog, R.id.settlement_change));
        confirm(dialog);
        assertEquals(Arrays.asList("现金 0.50", "微信 3.00"), rows("select sAccountName, printf('%.2f', fAccountAmount) from T_ACCOUNTDOC order by nAccountID"));
    }

    @Test
    public void scanPaymentWithoutAnOnlinePaymentAccountLeadsToItsApplication() throws Exception {
        pos = session.openPos();
        tapProduct(pos, "可乐");
        // Counted before the button is pressed, so the later check sees exactly one new status
        // query.
        int statusQueries = session.server.received("/api/onlinepay/status").size();
        pos.findViewById(R.id.rapid_settlement_button).performClick();

        // The status query runs in the background, so the test polls until an activity has been
        // started.
        waitFor(() -> shadowOf(pos).peekNextStartedActivity() != null);
        assertEquals(MerchantCollectionAccountPaymentActivity.class.getName(),
                shadowOf(pos).getNextStartedActivity().getComponent().getClassName());
        assertEquals(statusQueries + 1, session.server.received("/api/onlinepay/status").size());
        // Leading to the application saves no order.
        assertTrue(rows("select 1 from T_PRODUCTDOC_HEADER").isEmpty());
    }

    @Test
    public void serverStockBeforeSettlementIsReadByProductId() throws Exception {
        // Product 1001 is being sold in a quantity of 3; the response lists 1001 with 2 in stock
        // and 1002 with 9. Only 1001 is kept, and since 2 < 3 its stock is reported as not
        // sufficient.
        HashMap<Long, Double> selling = new HashMap<>();
        selling.put(1001L, 3.0);
        HashMap<Long, ProductStockInfoEntity> stock = ShopSyncHelper.parseStockInfo(new NetworkResponse3(true, 200,
                "[{\"product_id\":1001,\"parent_id\":0,\"quantity\":2,\"parent_quantity\":0,\"convert_ratio\":1},"
                        + "{\"product_id\":1002,\"parent_id\":0,\"quantity\":9,\"parent_quantity\":0,\"convert_ratio\":1}]"), selling);

        assertEquals(List.of(1001L), List.copyOf(stock.keySet()));
        assertEquals(2.0, stock.get(1001L).getProductQty(), 0);
        assertFalse(stock.get(1001L).isProductStockSufficient());
    }
}
