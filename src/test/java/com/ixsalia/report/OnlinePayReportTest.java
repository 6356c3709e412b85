/*
 * Drives online payment on a logged-in till under Robolectric and checks the local tables, the
 * session's CloudServer and the report screens. Most tests begin with
 * payByBarcodeAndOpenTheReport. It binds a collection account through openCollectionAccount, sells
 * one 可乐 by payment code, and opens OnlinePayReportActivity from the POS screen's message. Before
 * that, openTopUpDetail and addTakeOutPayment write extra T_ONLINE_PAY rows through
 * SettlementDocUtil, so the report's top-up and take-out tabs have orders; listed and pickStatus
 * read and filter the report's list. The take-out printing test stops the POS timer and runs one
 * polling round at a time by reflection through pollTakeOutOrders.
 */
package com.ixsalia.report;

import static com.ixsalia.main.PosScreen.addProduct;
import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.tapProduct;
import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.entity.OnlinePayTempEntity;
import com.ixsalia.doc.SettlementDocUtil;
import com.ixsalia.entity.VipTempEntity;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.main.TimeIntervalSingle;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.models.OnlinePayModel;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.report.onlinepay.OnlinePayReportActivity;
import com.ixsalia.report.onlinepay.OnlinePayReportDetailActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.server.CloudServer;
import com.ixsalia.setting.MerchantCollectionAccountPaymentActivity;
import com.ixsalia.setting.SettingPages;
import com.ixsalia.takeaway.ConcretePosMainTakeOut;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Online payment from the POS screen: a collection account opened on 支付设置, a sale paid by the
 * customer's payment code, the POS screen's online-payment message and the online-pay report with
 * its detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlinePayReportTest {
    /**
     * Set by setUp before each test and closed in tearDown.
     */
    Session session;
    PosActivity pos;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        // 可乐 is added at 3.5, the amount each barcode sale later shows in the report.
        addProduct(1001, "可乐", "3.5", "20");
        pos = session.openPos();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void barcodeSaleShowsTheMessageAndTheReportDetailQueriesItsState() throws Exception {
        OnlinePayReportActivity report = payByBarcodeAndOpenTheReport();
        // The barcode payment writes one sale header; its order number keys the provider's payment
        // record.
        String orderNo = rows("select sOrderNo from T_PRODUCTDOC_HEADER").get(0);
        // the provider kept the payment open until the till's status query settled it
        CloudServer.Shop shop = session.server.account(Session.PHONE).shop;
        // The provider keeps the payment code typed in payByBarcodeAndOpenTheReport as auth_code.
        assertEquals("134567890123456789", shop.payments.get(orderNo).get("auth_code").getAsString());
        assertEquals(1, shop.payments.get(orderNo).get("state").getAsInt());
        // Exactly one status query reached the server for this sale.
        assertEquals(1, session.server.received("/api/pay/query").size());
        ListView list = report.findViewById(com.ixsalia.takeaway.R.id.lvReport);
        // Position 0 of the report list is a header row, so the sale sits at position 1 and the
        // wait needs more than one item.
        waitFor(() -> list.getAdapter().getCount() > 1);
        // text joins the row's texts; the row must hold both the order number and the 3.5 price.
        String row = text(list.getAdapter().getView(1, null, list));
        assertTrue(row, row.contains(orderNo) && row.contains("3.5"));
        Screens.shot(report, "onlinepay-2-report");

        list.performItemClick(null, 1, 1);
        OnlinePayReportDetailActivity detail = Screens.follow(report);
        // The query button asks the server for the order's state; the log then shows 支付成功.
        detail.findViewById(R.id.online_pay_detail_query).performClick();
        TextView log = detail.findViewById(R.id.online_pay_detail_log);
        waitFor(() -> log.getText().toString().contains("支付成功"));
        // The first /api/onlinepay/query-state request must carry this sale's order number as
        // order_no.
        assertEquals(orderNo, session.server.received("/api/onlinepay/query-state").get(0).get("order_no"));
        Screens.shot(detail, "onlinepay-3-detail");
    }

    @Test
    public void memberTopUpPaidOnlineGetsItsRechargeRecordFromTheReportDetail() throws Exception {
        OnlinePayReportDetailActivity detail = openTopUpDetail();
        View generate = detail.findViewById(R.id.online_pay_detail_recharge);
        generate.performClick();
        TextView log = detail.findViewById(R.id.online_pay_detail_log);
        waitFor(() -> log.getText().toString().contains("商家手动生成充值记录"));
        Screens.shot(detail, "onlinepay-4-topup");
        // fOldAmount and fReceived are summed into one column, which must read 100. The 120 is the
        // 100 received plus the 20 given, and the same 120 becomes member 5001's fAmount below.
        assertEquals(Arrays.asList("5001 370004 100 120 120"), rows("select nBPartnerID, nChargeType, fOldAmount + fReceived,"
                + " fChargeAmount, fNewAmount from T_BPARTNER_CHARGEDOC"));
        assertEquals(Arrays.asList("120"), rows("select fAmount from T_BPARTNER where _id = 5001"));
        // the record reaches the cloud at once
        waitFor(() -> session.server.rows(Session.PHONE, "T_BPARTNER_CHARGEDOC").size() == 1);
    }

    @Test
    public void onlineMemberTopUpIsNotRecordedWhileTheNetworkIsDown() throws Exception {
        OnlinePayReportDetailActivity detail = openTopUpDetail();
        // Both are set before the tap: the shop counts as an online-member one, and the
        // connectivity shadow reports no active network.
        RootApplication.getDbHelper().setOnlineMember(true);
        ConnectivityManager connectivity = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        // The toast count is taken before the tap, so the wait ends on a new toast, not one left
        // from setUp or the payment.
        int toasts = ShadowToast.shownToastCount();
        detail.findViewById(R.id.online_pay_detail_recharge).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
        TextView log = detail.findViewById(R.id.online_pay_detail_log);
        assertFalse(log.getText().toString(), log.getText().toString().contains("商家手动生成充值记录"));
        // Nothing is written locally either: T_BPARTNER_CHARGEDOC stays empty.
        assertEquals(Arrays.asList(), rows("select 1 from T_BPARTNER_CHARGEDOC"));
    }

    @Test
    public void oneClickCheckOnTheTakeOutTabClosesItsWaitingDialog() throws Exception {
        // a take-out payment whose order isn't kept on the till: settling it reports the order not found
        addTakeOutPayment(3);
        // The take-out row is in place before the report opens. Child 2 of show_type_group
        // switches the list to take-out orders, where WM-3 is the only one.
        OnlinePayReportActivity report = payByBarcodeAndOpenTheReport();
        ((ViewGroup) report.findViewById(R.id.show_type_group)).getChildAt(2).performClick();
        ListView list = report.findViewById(com.ixsalia.takeaway.R.id.lvReport);
        waitFor(() -> listed(list).equals(Arrays.asList("WM-3")));
        // The title bar's help button starts the one-click check; the test passes once the latest
        // dialog is no longer showing.
        report.findViewById(R.id.ui_titlebar_help_btn).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusPickerFiltersTheSalesAndTheTakeOutOrders() throws Exception {
        // The status becomes part of the order number, WM-3 and WM-5, so listed shows which rows a
        // filter keeps.
        addTakeOutPayment(3); // a refund asked for
        addTakeOutPayment(5); // refunded
        OnlinePayReportActivity report = payByBarcodeAndOpenTheReport();
        ListView list = report.findViewById(com.ixsalia.takeaway.R.id.lvReport);
        // On the sales tab only the barcode sale is listed at first; picking position 2 empties
        // the list.
        waitFor(() -> listed(list).size() == 1); // the sale, paid (1)
        pickStatus(report, 2); // 支付失败
        assertEquals(Arrays.asList(), listed(list));

        ((ViewGroup) report.findViewById(R.id.show_type_group)).getChildAt(2).performClick();
        // Both take-out rows show before filtering; position 2 then keeps only WM-3.
        waitFor(() -> listed(list).size() == 2);
        pickStatus(report, 2); // 请求退款
        assertEquals(Arrays.asList("WM-3"), listed(list));
    }

    /** Picks the status at position in the report's status picker and waits for the list to reload. */
    private static void pickStatus(OnlinePayReportActivity report, int position) throws Exception {
        report.findViewById(R.id.order_status_mode_l).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(com.ixsalia.infrastructure.R.id.ui_option_list);
        // The adapter's own view at that position is passed as the clicked view, with the position
        // as both position and id.
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
        // Waits only for the picker to close; the list checks that follow read the adapter after
        // that.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A take-out payment WM-status in T_ONLINE_PAY, made now. */
    private static void addTakeOutPayment(int status) {
        long time = System.currentTimeMillis();
        // Built with amount 11, spare field 9, entity type 2 and the current time. The status is
        // passed separately to updateOnlinePayStatus, which writes the row.
        OnlinePayTempEntity payment = new OnlinePayTempEntity.Builder<>().setOrderNo("WM-" + status).setAmount("11")
                .setSpareField1(9).withEntityType(2).setCreateTime(time).build();
        SettlementDocUtil.INSTANCE.updateOnlinePayStatus(payment, status, "", time, 1, 10001, "",
                IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection());
    }

    /** The order numbers the report's list shows below its header row. */
    private static List<String> listed(ListView list) {
        List<String> orderNos = new ArrayList<>();
        // Starts at 1 to skip the header row; each row view is built fresh from the adapter and
        // its tvOrderNo text is read.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            orderNos.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(com.ixsalia.vip.R.id.tvOrderNo)).getText().toString());
        }
        return orderNos;
    }

    @Test
    public void paidTakeOutOrderIsPrintedOnceByTheTakeOutPolling() throws Exception {
        addProduct(1002, "雪碧", "4", "20");
        try (PosScreen.Printer receipt = new PosScreen.Printer("收银台", PrinterInfo.USAGE_RECEIPT)) {
            // The take-out order has two lines: 2 × 3.50 = 7.00 for 可乐 and 1 × 4.00 = 4.00 for 雪碧,
            // 11.00 in all, as the receipt checks below expect. placeTakeoutOrder returns the
            // order number.
            String orderNo = session.server.placeTakeoutOrder(Session.PHONE, "王女士", JsonParser.parseString("[{\"ID\":1001,"
                    + "\"name\":\"可乐\",\"price\":3.5,\"quantity\":2},{\"ID\":1002,\"name\":\"雪碧\",\"price\":4,\"quantity\":1}]").getAsJsonArray());
            // the POS screen, opened again, fetches the shop's paid take-out orders
            session.openPos();
            // Stops the timer the newly opened POS screen started, so take-out orders are polled
            // only in the rounds this test runs by hand.
            TimeIntervalSingle.INSTANCE.timerCancel();
            // The fetched order must be in T_ONLINE_PAY before the first round runs.
            waitFor(() -> !rows("select 1 from T_ONLINE_PAY where sOrderNo = ?", orderNo).isEmpty());
            pollTakeOutOrders();
            // receipt collects what the till printed to the 收银台 receipt printer; the try block
            // closes it at the end.
            waitFor(() -> receipt.text().contains(orderNo));
            for (String expected : new String[]{"销售单", "可乐", "2    3.50    7.00", "雪碧", "1    4.00    4.00", "合计：11.00",
                    "应收                       11.00", "实收                       11.00"}) {
                assertTrue(expected, receipt.text().contains(expected));
            }
            // After printing, the order's T_ONLINE_PAY row is left at status 7.
            assertEquals(Arrays.asList("7"), rows("select nStatus from T_ONLINE_PAY where sOrderNo = ?", orderNo));
            // handled: the next polling doesn't print it again
            pollTakeOutOrders();
            // split with limit −1 keeps trailing empty parts, so length − 1 counts every
            // occurrence, including one at the very end: "a#b#" split on "#" gives ["a", "b", ""],
            // so 3 − 1 = 2.
            assertEquals(1, receipt.text().split(orderNo, -1).length - 1);

            // and it is still settled into a sale from the take-out screen's list
            ConcretePosMainTakeOut takeOut = Robolectric.buildActivity(ConcretePosMainTakeOut.class).setup().get();
            ListView list = takeOut.findViewById(R.id.lv_takeout_orders);
            // Refresh loads the take-out list. Its single order, confirmed in the alert, becomes
            // the sale whose header carries the take-out order number.
            takeOut.findViewById(R.id.btn_takeout_refresh).performClick();
            waitFor(() -> list.getAdapter().getCount() == 1);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> rows("select sOrderNo from T_PRODUCTDOC_HEADER").equals(Arrays.asList(orderNo)));
            // Settling the order into a sale must not print it a second time.
            assertEquals(1, receipt.text().split(orderNo, -1).length - 1);
        }
    }

    /** One round of the POS screen's timer's take-out polling (its own ticks stopped, so no round overlaps). */
    private static void pollTakeOutOrders() throws Exception {
        // Each round first cancels the timer, then calls the private
        // executeAutoTakeOrderPayStateTask on the singleton by reflection.
        TimeIntervalSingle.INSTANCE.timerCancel();
        Method poll = TimeIntervalSingle.class.getDeclaredMethod("executeAutoTakeOrderPayStateTask");
        poll.setAccessible(true);
        Field count = TimeIntervalSingle.class.getDeclaredField("count");
        count.setAccessible(true);
        // count is static (set with a null target) and is reset to 0L before every round, so each
        // round starts from the same counter value.
        count.set(null, 0L);
        poll.invoke(TimeIntervalSingle.INSTANCE);
    }

    /** 王芳's online top-up of 100 (20 given), paid but without its recharge record; opens its detail from the report's 充值 tab. */
    private OnlinePayReportDetailActivity openTopUpDetail() throws Exception {
        // Saves member 5001 in the current shop through VipDao, and save must report success; the
        // DAO is closed before the payment rows are written.
        VipDao members = new VipDao(RuntimeEnvironment.getApplication());
        members.putValue("_id", "5001");
        members.putValue("nShopID", members.getShopId());
        members.putValue("sName", "王芳");
        members.putValue("sContactMobilePhone", "13912345678");
        assertTrue(members.save());
        members.close();
        // 王芳 topped up 100 (20 given) online: the payment and the top-up kept for it, no record yet
        long time = System.currentTimeMillis();
        VipTempEntity topUp = new VipTempEntity();
        topUp.orderNo = "CZ-5001-1";
        // The top-up's ids are the current time, which is also the payment's creation time below.
        topUp.id = topUp.syncId = time;
        topUp.memberId = topUp.partnerId = 5001;
        topUp.isExistingMember = true;
        topUp.vipCardNo = topUp.cardNumber = topUp.phone = "13912345678";
        topUp.name = "王芳";
        topUp.chargeAmount = 100;
        topUp.chargeGrantAmount = 20;
        topUp.received = 100; // the amounts an online-member shop's service sends
        topUp.giftAmount = 20;
        topUp.payType = 10007;
        topUp.payName = "支付宝";
        OnlinePayTempEntity payment = new OnlinePayTempEntity.Builder<VipTempEntity>().setOrderNo(topUp.orderNo)
                .setAmount("100").setSpareField1(9).withEntityType(1).setEntity(topUp).setCreateTime(time).build();
        // The payment row is written first, with status 1 and message 支付成功. Only then does
        // T_ONLINE_PAY hold the _id the top-up takes as recordId before updateOrderStatus runs.
        SettlementDocUtil.INSTANCE.updateOnlinePayStatus(payment, 1, "支付成功", time, 1, 10001, "",
                IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection());
        // get(0) takes the first T_ONLINE_PAY row, which must be this payment's, so this runs
        // before any barcode sale is paid.
        topUp.recordId = Long.parseLong(rows("select _id from T_ONLINE_PAY").get(0));
        new OnlinePayModel(RuntimeEnvironment.getApplication()).updateOrderStatus(payment, 1, 1, time, "支付成功", null);

        // The barcode sale is made here to reach the report; child 1 of show_type_group then
        // switches the list to the top-up orders.
        OnlinePayReportActivity report = payByBarcodeAndOpenTheReport();
        ((ViewGroup) report.findViewById(R.id.show_type_group)).getChildAt(1).performClick();
        ListView list = report.findViewById(com.ixsalia.takeaway.R.id.lvReport);
        // Two items, the header and CZ-5001-1, must be listed before the tap.
        waitFor(() -> list.getAdapter().getCount() == 2 && text(list.getAdapter().getView(1, null, list)).contains("CZ-5001-1"));
        list.performItemClick(null, 1, 1);
        OnlinePayReportDetailActivity detail = Screens.follow(report);
        View generate = detail.findViewById(R.id.online_pay_detail_recharge);
        // The tests need the generate button visible before they tap it.
        waitFor(() -> generate.getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Binds the collection account, pays a 可乐 by the customer's payment code and taps the message the POS screen shows. */
    private OnlinePayReportActivity payByBarcodeAndOpenTheReport() throws Exception {
        // Binds the collection account first, then sells one 可乐 through rapid settlement.
        openCollectionAccount();
        tapProduct(pos, "可乐");
        pos.findViewById(R.id.rapid_settlement_button).performClick();
        // The wait checks for the barcode input, not just for any showing dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.online_pay_barcode_input) != null);
        EditText code = ShadowDialog.getLatestDialog().findViewById(R.id.online_pay_barcode_input);
        code.setText("134567890123456789");
        // The editor's done action submits the code, as the keyboard's done key would.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A T_PRODUCTDOC_HEADER row marks the sale as settled; the POS screen's message must be
        // visible then, and tapping it opens the report.
        waitFor(() -> !rows("select 1 from T_PRODUCTDOC_HEADER").isEmpty());
        View message = pos.findViewById(R.id.r_settlement_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        Screens.shot(pos, "onlinepay-1-message");
        message.performClick();
        return Screens.follow(pos);
    }

    /** 设置 → 支付设置 → 到账账户: the owner signs the account up on the page the order's QR code opens. */
    private void openCollectionAccount() throws Exception {
        MainSetting setting = SettingPages.open(pos, "支付设置");
        setting.findViewById(R.id.pos_merchant_collection_account_payment_l).performClick();
        MerchantCollectionAccountPaymentActivity account = Screens.follow(setting);
        RadioGroup packages = account.findViewById(R.id.rg_purchase_packages);
        // Waits for the purchase packages to load before paying.
        waitFor(() -> packages.getChildCount() > 0);
        account.findViewById(R.id.btn_purchase_pay).performClick();
        // The check-paid button appears after paying; the server keeps the purchase order under
        // the shop's accountOrders.
        waitFor(() -> account.findViewById(R.id.btn_purchase_check_paid).getVisibility() == View.VISIBLE);
        // A GET on the server's sign URL for the shop's first account order signs the account up,
        // as the owner would on the QR code's page; the stream is opened only to send the request
        // and is closed at once.
        new URL(session.server.url() + "api/collection-account/sign?order_no="
                + session.server.account(Session.PHONE).shop.accountOrders.keySet().iterator().next()).openStream().close();
        account.findViewById(R.id.btn_purchase_check_paid).performClick();
        // Once the account is signed, checking payment finishes the account screen.
        waitFor(account::isFinishing);
    }
}
