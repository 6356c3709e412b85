/*
 * Exercises each entry of the POS screen's more menu under Robolectric, from a cashier's taps to
 * what reaches the session's server, the local database and the printers. Sales go through sell,
 * which enters a no-barcode item and confirms the settlement dialog; lastOrderNo reads their
 * numbers back from T_PRODUCTDOC. Receipt printers are loopback ServerSockets registered in
 * PrintersProvider, and readPrinter accepts their connection while idling the main looper.
 * Network, printing and uploads run off the main thread, so waitFor polls a condition, idling the
 * looper and sleeping between checks until a deadline. Going offline means setting the shadow
 * ConnectivityManager's active network to null and restoring it afterwards.
 */
package com.ixsalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixsalia.auth.ShiftActivity;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.cashflow.CashFlowReport;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.login.view.LoginActivity;
import com.ixsalia.network.diagnose.NetworkDiagnoseActivity;
import com.ixsalia.pos.ReprintActivity;
import com.ixsalia.pos.SettleOrderDetailDialog;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.product.ProductEditActivity;
import com.ixsalia.report.ui.TransactionDetails;
import com.ixsalia.report.ui.TransactionReport;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.server.CloudServer;
import com.ixsalia.setting.CustomerServiceActivity;
import com.ixsalia.sync.view.Sync;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.version.view.DoEvaluateActivity;
import com.ixsalia.version.view.MyEvaluationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The POS screen's "more" menu: each entry, pressed as a cashier would, does its action or opens its
 * screen, which then does its job on sales made on the POS screen, against the server stand-in and
 * a receipt printer on a loopback socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreMenuTest {
    /**
     * Printer bytes are decoded with this charset, so the Chinese text in receipts can be matched
     * and shown in failure messages.
     */
    private static final Charset GB18030 = Charset.forName("GB18030");

    /**
     * Created per test in setUp and closed in tearDown, which ends every screen and server of the
     * test.
     */
    private Session session;
    private PosActivity pos;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        // Every test starts from this POS screen; the menu and new screens are reached through it.
        pos = session.openPos();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void openCashBoxSendsTheDrawerPulseToTheReceiptPrinter() throws Exception {
        Dialog menu = openMenu();
        Screens.shot(menu, "more_menu");
        // The printer is registered before the click, so the action prints to this socket;
        // try-with-resources closes it afterwards.
        try (ServerSocket printer = receiptPrinter()) {
            menu.findViewById(R.id.ll_open_cash).performClick();
            byte[] bytes = readPrinter(printer);
            // The expected byte sequence is searched for anywhere in the output; the message
            // decodes everything received, for diagnosis.
            assertTrue(new String(bytes, GB18030), contains(bytes, new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA}));
        }
        // The menu closes itself after the action.
        assertFalse(menu.isShowing());
    }

    @Test
    public void saleReturnSettlesARefundThatCashFlowShows() throws Exception {
        sell("12");
        Dialog menu = openMenu();
        // A long click on this row switches the POS into return mode, while a plain click on the
        // same row opens the transaction report.
        menu.findViewById(R.id.ll_pos_navigation_bar_sale_return).performLongClick();
        ShadowLooper.idleMainLooper();
        assertFalse(menu.isShowing());
        assertEquals(View.VISIBLE, pos.findViewById(R.id.return_mode).getVisibility());
        // Made in return mode, this 5.00 sale is settled as a refund.
        sell("5");

        Activity cashFlow = open(R.id.cash_flow);
        assertTrue(cashFlow instanceof CashFlowReport);
        waitFor(() -> texts(cashFlow).contains("退货 1 单"));
        String text = texts(cashFlow);
        // Net income is 12.00 − 5.00 = 7.00, with one sale and one return.
        assertTrue(text, text.contains("收入 12.00，退款 5.00，净收入 7.00；销售 1 单，退货 1 单"));
        assertTrue(text, text.contains("现金 退款 5.00"));
        Screens.shot(cashFlow, "cash_flow");
    }

    @Test
    public void reprintShowsAnOrderAndPrintsItsReceiptAndTagsAgain() throws Exception {
        sell("12");
        String first = lastOrderNo();
        long now = SystemClock.uptimeMillis(); // the cashier's next touch clears the last sale from the screen
        pos.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 400, 0));
        sell("7");
        Activity reprint = open(R.id.ll_pos_navigation_bar_reprint);
        assertTrue(reprint instanceof ReprintActivity);
        ListView orders = reprint.findViewById(R.id.lv_reprint_orders);
        // Both orders must be listed and the cloud count loaded; the newest order comes first, so
        // child 1 is the 12.00 sale.
        waitFor(() -> orders.getChildCount() == 2 && texts(reprint).contains("云端今日订单：2 单"));
        Screens.shot(reprint, "reprint");
        assertTrue(texts(orders.getChildAt(1)).contains(first + " 12.00"));

        orders.getChildAt(1).findViewById(R.id.btn_reprint_info).performClick();
        // The details dialog appears after background loading, hence the wait for its type.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SettleOrderDetailDialog);
        String details = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(details, details.contains("订单 " + first) && details.contains("无码商品 x1 12.00") && details.contains("现金 12.00"));
        Screens.shot(ShadowDialog.getLatestDialog(), "reprint_details");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_order_detail_close).performClick();

        try (ServerSocket printer = receiptPrinter()) {
            orders.getChildAt(0).findViewById(R.id.btn_reprint_receipt).performClick();
            String receipt = new String(readPrinter(printer), GB18030);
            // The reprinted receipt is the 7.00 sale's; (?s) lets .* cross line breaks, and the
            // receipt must not hold a discount line.
            assertTrue(receipt, receipt.contains(lastOrderNo()) && receipt.matches("(?s).*应收 +7\\.00.*") && !receipt.contains("折扣"));
        }
        // A label printer from PosScreen with tag usage; closing it removes it after the check.
        try (PosScreen.Printer labels = new PosScreen.Printer("标签机", PrinterInfo.USAGE_TAG)) {
            orders.getChildAt(1).findViewById(R.id.btn_reprint_tag).performClick();
            // The label printer's output holds PRINT once the tag job has gone out.
            waitFor(() -> labels.text().contains("PRINT"));
        }
    }

    @Test
    public void shiftShowsTheShiftsSalesPrintsAndHandsOver() throws Exception {
        sell("12");
        Activity shift = open(R.id.ll_pos_navigation_bar_shift);
        assertTrue(shift instanceof ShiftActivity);
        // The confirm button is enabled only after the shift's figures have loaded.
        waitFor(() -> shift.findViewById(R.id.btn_shift_confirm).isEnabled());
        Screens.shot(shift, "shift");
        String text = texts(shift);
        assertTrue(text, text.contains("销售 1 单，收入 12.00；退货 0 单，退款 0.00"));
        assertTrue(text, text.contains("应交现金：12.00"));

        try (ServerSocket printer = receiptPrinter()) {
            // Confirming prints the hand-over slip and uploads the shift.
            shift.findViewById(R.id.btn_shift_confirm).performClick();
            String slip = new String(readPrinter(printer), GB18030);
            assertTrue(slip, slip.contains("交接班"));
            assertTrue(slip, slip.contains("应交现金：12.00"));
        }
        waitFor(shift::isFinishing);
        CloudServer.Received upload = session.server.received("/api/shift/upload").get(0);
        // The upload sends income as "12.0" and the count of sale orders.
        assertEquals("12.0", upload.get("income"));
        assertEquals("1", upload.get("sale_orders"));
        // Handing over ends the session: the next screen is the login, and the imprest flag is
        // reset to "0".
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(shift).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", RootApplication.getDbHelper().getImprestFlag());
    }

    @Test
    public void cloudServiceUploadsAndDownloadsAndStockSearchFindsTheStock() throws Exception {
        // a sale made offline waits in the queue; a new product, made online, is uploaded at once
        ConnectivityManager connectivity = (ConnectivityManager) pos.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the sale is saved and queued instead of being uploaded.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        sell("12");
        // The network is back before the product is made, so the product uploads at once, leaving
        // only the sale pending.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        String orderNo = lastOrderNo();
        createProduct("可乐", "6901234567892", "3.5", "20");
        CloudServer.Shop shop = session.server.account(Session.PHONE).shop;
        // The upload runs in the background; the wait ends once the shop's T_PRODUCT table holds
        // the barcode.
        waitFor(() -> String.valueOf(shop.tables.get("T_PRODUCT")).contains("6901234567892"));

        Activity sync = open(R.id.ll_pos_cloud_service);
        assertTrue(sync instanceof Sync);
        TextView pending = sync.findViewById(R.id.tv_sync_pending);
        // One pending record: the sale made offline.
        assertEquals("待上传数据：1 条", pending.getText().toString());
        TextView result = sync.findViewById(R.id.tv_sync_result);
        sync.findViewById(R.id.btn_sync_upload).performClick();
        waitFor(() -> result.getText().toString().startsWith("上传完成"));
        assertEquals("上传完成，共上传 1 条", result.getText().toString());
        assertEquals("待上传数据：0 条", pending.getText().toString());
        // After the upload the shop's T_PRODUCTDOC holds the offline order's number.
        assertTrue(shop.tables.get("T_PRODUCTDOC").toString().contains(orderNo));

        sync.findViewById(R.id.btn_sync_download).performClick();
        waitFor(() -> result.getText().toString().startsWith("下载"));
        assertEquals("下载完成，数据已更新", result.getText().toString());
        // The second download request recorded must carry a non-empty end_time.
        assertFalse(session.server.received("/api/backup/download").get(1).get("end_time").isEmpty());
        Screens.shot(sync, "sync");

        Activity stock = open(R.id.ll_pos_searche_product_stock);
        assertTrue(stock instanceof PosActivityStockSearchActivity);
        ((EditText) stock.findViewById(R.id.et_search_product)).setText("可乐");
        waitFor(() -> texts(stock).contains("6901234567892"));
        Screens.shot(stock, "stock_search");
        String text = texts(stock);
        assertTrue(text, text.contains("可乐"));
        // 20 is the stock entered when the product was made.
        assertTrue(text, text.contains("20"));
    }

    @Test
    public void aSaleMadeOfflineIsUploadedByItselfOnceTheNetworkIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) pos.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        sell("12");
        // 断网时单据已记下并排队上传，不弹"结算失败"框
        Dialog last = ShadowDialog.getLatestDialog();
        // The latest dialog must not be showing; the message lists its texts for diagnosis.
        assertFalse(texts(last.getWindow().getDecorView()), last.isShowing());
        String orderNo = lastOrderNo();
        CloudServer.Shop shop = session.server.account(Session.PHONE).shop;
        // While offline the order is not on the server.
        assertFalse(String.valueOf(shop.tables.get("T_PRODUCTDOC")).contains(orderNo));
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        // the queued order's periodic upload sends it at its next tick, a minute on; 同步 is never opened
        waitFor(90_000, () -> String.valueOf(shop.tables.get("T_PRODUCTDOC")).contains(orderNo));
    }

    @Test
    public void cloudServiceKeepsOrdersThatFailToUpload() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) pos.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        sell("12");
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        // The server is stopped after the network is back, so the upload is attempted and fails at
        // the server, not at the network check.
        session.server.stop();

        Activity sync = open(R.id.ll_pos_cloud_service);
        TextView result = sync.findViewById(R.id.tv_sync_result);
        sync.findViewById(R.id.btn_sync_upload).performClick();
        waitFor(() -> result.getText().toString().startsWith("上传失败"));
        // The failed order stays counted as pending.
        assertEquals("上传失败：还有 1 张订单没有上传成功", result.getText().toString());
        assertEquals("待上传数据：1 条", ((TextView) sync.findViewById(R.id.tv_sync_pending)).getText().toString());
    }

    @Test
    public void networkDiagnoseChecksTheServer() throws Exception {
        Activity diagnose = open(R.id.ll_pos_network_diagnose);
        assertTrue(diagnose instanceof NetworkDiagnoseActivity);
        TextView result = diagnose.findViewById(R.id.tv_diagnose_result);
        String finished = diagnose.getString(R.string.diagnose_finished);
        // The diagnosis runs in the background; its finished text marks the end.
        waitFor(() -> result.getText().toString().contains(finished));
        Screens.shot(diagnose, "network_diagnose_from_menu");
        assertTrue(result.getText().toString(), result.getText().toString().contains("HTTP访问成功"));
    }

    @Test
    public void transactionReportListsPastOrdersAndOpensOne() throws Exception {
        sell("12");
        String orderNo = lastOrderNo();
        // A plain click on the sale-return row opens the transaction report.
        Activity report = open(R.id.ll_pos_navigation_bar_sale_return);
        assertTrue(report instanceof TransactionReport);
        ListView orders = report.findViewById(R.id.report_list);
        // Exactly the one sale is listed.
        waitFor(() -> orders.getCount() == 1);
        Screens.shot(report, "transaction_report");
        assertTrue(texts(report), texts(report).contains(orderNo));

        orders.performItemClick(orders.getChildAt(0), 0, 0);
        Activity details = Screens.follow(report);
        assertTrue(details instanceof TransactionDetails);
        waitFor(() -> texts(details).contains("无码商品"));
        Screens.shot(details, "transaction_details");
        assertTrue(texts(details), texts(details).contains(orderNo));
    }

    @Test
    public void anOrdersPaymentCanBeChangedOnceFromItsDetails() throws Exception {
        sell("12");
        String orderNo = lastOrderNo();
        Activity details = openDetails(orderNo);
        Dialog change = changePayment(details, "银行卡");
        Screens.shot(change, "change_payment");
        change.findViewById(R.id.btnOk).performClick();
        // The details screen closes itself once the change is done.
        waitFor(details::isFinishing);

        // the order is replaced by a new one paid by bank card
        String newOrderNo = lastOrderNo();
        // A payment change makes a new order number instead of editing the old order.
        assertFalse(newOrderNo.equals(orderNo));
        // Rows flagged deleted are left out, so a single row means the new order has exactly one
        // live payment.
        try (android.database.Cursor cursor = com.ixsalia.db.base.IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection()
                .rawQuery("select nAccountID, sAccountName, fAccountAmount from T_ACCOUNTDOC where sText = ? and (nDeletionFlag is null or nDeletionFlag != 1)",
                        new String[]{newOrderNo})) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            // The test expects account id 10002 for the bank card payment.
            assertEquals(10002, cursor.getLong(0));
            assertEquals("银行卡", cursor.getString(1));
            assertEquals(12.0, cursor.getDouble(2), 0.001);
        }

        // an order made by a change cannot be changed again
        Activity changed = openDetails(newOrderNo);
        Dialog again = changePayment(changed, "现金");
        again.findViewById(R.id.btnOk).performClick();
        // A second change is refused with the toast "Oops"; the details stay open and no new order
        // is made.
        waitFor(() -> "Oops".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(changed.isFinishing());
        assertEquals(newOrderNo, lastOrderNo());
    }

    @Test
    public void aPaymentChangeWithoutNetworkInOnlineMemberModeSaysSoAndChangesNothing() throws Exception {
        sell("12");
        String orderNo = lastOrderNo();
        Activity details = openDetails(orderNo);
        Dialog change = changePayment(details, "银行卡");
        // Online member mode is turned on after the dialog is filled but before OK is pressed.
        RootApplication.getDbHelper().setOnlineMember(true);
        ConnectivityManager connectivity = (ConnectivityManager) pos.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network is off only for the click and the looper run it triggers, and is restored
        // before the assertions.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        change.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        // The change stops at the network check with this toast.
        assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());

        // no waiting dialog is left over the change dialog, which stays open; the order is kept as it was
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof WaitingDialog && d.isShowing()));
        // The change dialog stays open and the details screen does not close, so the cashier can
        // try again.
        assertTrue(change.isShowing());
        assertFalse(details.isFinishing());
        assertEquals(orderNo, lastOrderNo());
    }

    @Test
    public void customerServiceRowIsHiddenAndItsListenerOpensTheScreen() throws Exception {
        Dialog menu = openMenu();
        View row = menu.findViewById(R.id.ll_pos_customer_service);
        // The row is hidden from the cashier, yet its click listener is still set.
        assertEquals(View.GONE, row.getVisibility());
        // performClick runs the listener even on a GONE view, which opens the customer service
        // screen.
        row.performClick();
        ShadowLooper.idleMainLooper();
        Activity service = Screens.follow(pos);
        assertTrue(service instanceof CustomerServiceActivity);
        Screens.shot(service, "customer_service");
        assertTrue(texts(service), texts(service).contains(service.getString(R.string.customer_service_qrcode_tip)));
    }

    @Test
    public void logoutConfirmedGoesBackToLogin() throws Exception {
        openMenu().findViewById(R.id.ll_pos_navigation_bar_quit_10500).performClick();
        ShadowLooper.idleMainLooper();
        // Quitting asks first; the cast relies on the latest dialog being a ConfirmDialog.
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        Screens.shot(confirm, "logout_confirm");
        confirm.getConfirmButton().performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(pos.isFinishing());

        // The POS starts another screen first, and that screen then starts the login.
        Activity downloader = Screens.follow(pos);
        // The login is started from background work, so the wait ends once a started activity is
        // pending.
        Activity login = followWhenStarted(downloader);
        assertTrue(downloader.isFinishing());
        assertTrue(login instanceof LoginActivity);
        // CLEAR_TASK means the login replaces the whole task instead of sitting above the old
        // screens.
        assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        waitFor(() -> !session.server.received("/api/hold-order/remind").isEmpty());
        // On logout the remind request reports zero held orders.
        assertEquals("0", session.server.received("/api/hold-order/remind").get(0).get("count"));
        Screens.shot(login, "login_after_logout");
    }

    @Test
    public void feedbackIsSentToTheServerAndListedOnTheNextVisit() throws Exception {
        openMenu().findViewById(R.id.ll_pos_navigation_user_feedback).performClick();
        // The feedback row's screen is started asynchronously, hence followWhenStarted.
        Activity write = followWhenStarted(pos);
        assertTrue(write instanceof DoEvaluateActivity);
        ((EditText) write.findViewById(R.id.et_feedback_content)).setText("小票字太小");
        ((EditText) write.findViewById(R.id.et_feedback_contact)).setText("13900002222");
        Screens.shot(write, "feedback_write");
        write.findViewById(R.id.btn_feedback_submit).performClick();
        // The write screen closes once the server has taken the feedback.
        waitFor(write::isFinishing);
        CloudServer.Received sent = session.server.received("/api/feedback/submit").get(0);
        assertEquals("小票字太小", sent.get("content"));

        openMenu().findViewById(R.id.ll_pos_navigation_user_feedback).performClick();
        // Once feedback has been sent, the same row opens the list of one's own feedback.
        Activity mine = followWhenStarted(pos);
        assertTrue(mine instanceof MyEvaluationActivity);
        // The list is loaded from the server, so it waits for the text sent above.
        waitFor(() -> texts(mine).contains("小票字太小"));
        Screens.shot(mine, "feedback_mine");
    }

    // ---------------------------------------------------------------- helpers

    private Dialog openMenu() {
        pos.findViewById(R.id.llMore).performClick();
        ShadowLooper.idleMainLooper();
        // The menu is the latest dialog after the click and the looper run.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a row of the menu and starts the screen it opened. */
    private Activity open(int row) throws Exception {
        Dialog menu = openMenu();
        menu.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        // Screens.follow takes the activity the menu row started from the POS screen.
        return Screens.follow(pos);
    }

    private static Activity followWhenStarted(Activity from) throws Exception {
        // Polls until the shadow activity records a started intent, which may come from another
        // thread.
        waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return Screens.follow(from);
    }

    /** Sells a no-barcode item of this price for cash on the POS screen and its settlement dialog. */
    private void sell(String price) throws Exception {
        ((ToggleButton) pos.findViewById(R.id.tv_no_name_product)).setChecked(true);
        ((EditText) pos.findViewById(R.id.et_search_product_bottom)).setText(price);
        // The settle button is pressed twice, with the looper idled after each press; the
        // settlement dialog is taken as the latest dialog only after the second.
        pos.findViewById(R.id.rlSettle).performClick();
        ShadowLooper.idleMainLooper();
        pos.findViewById(R.id.rlSettle).performClick();
        ShadowLooper.idleMainLooper();
        Dialog settlement = ShadowDialog.getLatestDialog();
        settlement.findViewById(R.id.settlement_confirm).performClick();
        // The sale is done once the settlement dialog has closed.
        waitFor(() -> !settlement.isShowing());
    }

    /** A new product with stock, made on the product edit screen as the POS opens it for a new barcode. */
    private void createProduct(String name, String barcode, String price, String qty) throws Exception {
        // Empty id, price, qty and cost match what the POS passes for an unknown barcode; the edit
        // screen fills them in.
        ProductDialogEntity entity = new ProductDialogEntity.Builder().productId("").productName(name)
                .barcode(barcode).price("").showWhere(2).vipPrice("").type("500000").qty("").costPrice("")
                .weight("false").ingredientDescription("").build();
        Intent intent = new Intent(pos, ProductEditActivity.class);
        intent.putExtra("sProductAttributes", entity);
        intent.putExtra("isCreate", true);
        // Built and set up directly from the intent, not started through the POS.
        Activity edit = Robolectric.buildActivity(ProductEditActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.et_price)).setText(price);
        ((EditText) edit.findViewById(R.id.et_stock_price)).setText("2");
        ((EditText) edit.findViewById(R.id.et_qty)).setText(qty);
        // The save button; the screen closes when saving ends.
        edit.findViewById(R.id.tv_right_one).performClick();
        waitFor(edit::isFinishing);
    }

    /** The transaction details of an order, opened from the transaction report of the "more" menu. */
    private Activity openDetails(String orderNo) throws Exception {
        Activity report = open(R.id.ll_pos_navigation_bar_sale_return);
        ListView orders = report.findViewById(R.id.report_list);
        waitFor(() -> orders.getCount() > 0);
        // Each row is built from the adapter to read its text, and the row whose text holds the
        // order number is clicked.
        for (int i = 0; i < orders.getCount(); i++) {
            if (texts(orders.getAdapter().getView(i, null, orders)).contains(orderNo)) {
                orders.performItemClick(orders.getChildAt(i), i, i);
            }
        }
        // The click starts the details screen from the report.
        Activity details = Screens.follow(report);
        // Details load in the background; the order number in the texts marks them loaded.
        waitFor(() -> texts(details).contains(orderNo));
        return details;
    }

    /** Opens the change-payment dialog of the order and picks another payment type for its payment. */
    private static Dialog changePayment(Activity details, String payType) {
        details.findViewById(R.id.btnChangePayment).performClick();
        ShadowLooper.idleMainLooper();
        Dialog change = ShadowDialog.getLatestDialog();
        ((ViewGroup) change.findViewById(R.id.gridContent)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.ui_option_list);
        for (int i = 0; i < list.getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            // Texts must equal the name exactly, so an item whose visible texts hold anything more
            // is skipped.
            if (texts(item).equals(payType)) {
                list.performItemClick(item, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        // The change dialog must now show the picked payment type.
        assertTrue(texts(change.getWindow().getDecorView()), texts(change.getWindow().getDecorView()).contains(payType));
        return change;
    }

    /** The number of the order settled last. */
    private static String lastOrderNo() {
        // The newest order by nDateTime; fails when no order exists.
        try (android.database.Cursor cursor = com.ixsalia.db.base.IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection()
                .rawQuery("select sOrderNo from T_PRODUCTDOC order by nDateTime desc limit 1", null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /** A receipt printer on a loopback socket, set up in the printer store. */
    private ServerSocket receiptPrinter() throws Exception {
        // Port 0 picks a free port; the socket listens on loopback only, with a backlog of 5.
        ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Registered as a network receipt printer, so receipt jobs connect to this socket.
        PrintersProvider.getInstance(pos).addPrinter(new PrinterInfo("收银台", PrinterInfo.CONNECTION_NET,
                "127.0.0.1", socket.getLocalPort(), PrinterInfo.USAGE_RECEIPT));
        return socket;
    }

    /** What the printer received on its next connection, while the main looper keeps running. */
    private static byte[] readPrinter(ServerSocket printer) throws Exception {
        // A 100 ms accept timeout lets the loop idle the main looper between tries, up to a 15 s
        // deadline.
        printer.setSoTimeout(100);
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
                // Reads until the printer job closes the connection, waiting at most 10 s for each
                // read.
                socket.setSoTimeout(10_000);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (java.net.SocketTimeoutException e) {
                // Each timeout idles the looper so main-thread work that starts the print can run.
                assertTrue("nothing was printed", System.currentTimeMillis() < deadline);
                ShadowLooper.idleMainLooper();
            }
        }
    }

    private static boolean contains(byte[] data, byte[] part) {
        // Checks each start position in turn; with data {1, 2, 3} and part {2, 3} the match is
        // found at i = 1, and an empty part matches at once.
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return true;
            }
        }
        return false;
    }

    /** All text shown in the activity's window, one view per line. */
    private static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * Texts are joined with line breaks in depth-first order of the views.
     */
    private static String texts(View root) {
        List<String> lines = new ArrayList<>();
        collect(root, lines);
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines) {
        // GONE and INVISIBLE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    /** Runs the main looper until the condition holds (background work finishes on other threads). */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // The default wait is 15 seconds.
        waitFor(15_000, condition);
    }

    private static void waitFor(long millis, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        // Checks before each wait, so a condition already true returns at once; each turn idles
        // the looper and sleeps 20 ms.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
