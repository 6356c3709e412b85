/*
 * Drives the take-out screen and its weshop settings screens under Robolectric, against the server
 * held by a fresh Session for each test. Each test starts in openTakeOut with a signed-in session
 * and a built ConcretePosMainTakeOut, and opens settings screens through that screen's buttons
 * with open. It edits the screens through field, check and press, saves them with the SAVE
 * title-bar button, and reads what reached the server back through saved. Loads and saves finish
 * asynchronously, so waitFor polls for the visible or stored result before anything is asserted.
 * close ends the session after every test.
 */
package com.ixsalia.setting.data;

import static com.ixsalia.main.PosScreen.addProduct;
import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsalia.main.PosActivity;
import com.ixsalia.pos.industry.weiorder.TakeOutGuideActivity;
import com.ixsalia.pos.industry.weiorder.TakeOutMarketingActivity;
import com.ixsalia.pos.industry.weiorder.TakeOutPaymentSettingsActivity;
import com.ixsalia.pos.industry.weiorder.WeshopCouponsActivity;
import com.ixsalia.pos.industry.weiorder.WeshopInfoActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.takeaway.ConcretePosMainTakeOut;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The take-out screen's weshop settings: shop info, payment methods and marketing (start price,
 * discounts, coupons), each saved at the cloud and read back when the screen opens again; and the
 * POS screen's take-out button, which shows the guide until the shop has opened its weshop; a customer's
 * paid take-out order listed on the take-out screen and settled there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakeOutSettingsTest {
    /**
     * The weshop screens save through the title-bar right button from the infrastructure module's
     * R, not the app's own R, so the id is taken from there.
     */
    static final int SAVE = com.ixsalia.infrastructure.R.id.title_bar_right;

    /**
     * JUnit builds a new instance for each test method, so this field and takeOut are set afresh
     * by openTakeOut every time.
     */
    Session session;
    ConcretePosMainTakeOut takeOut;

    @Before
    public void openTakeOut() throws Exception {
        session = Session.logIn();
        // setup() takes the activity through create, start and resume, so its buttons exist and
        // respond to performClick at once.
        takeOut = Robolectric.buildActivity(ConcretePosMainTakeOut.class).setup().get();
    }

    @After
    public void close() {
        // Runs after every test, failed ones included, so the session is always closed.
        session.close();
    }

    <T extends Activity> T open(int button) throws Exception {
        // T is inferred from the caller's variable, so a screen of another type fails with
        // ClassCastException at the assignment, not here.
        takeOut.findViewById(button).performClick();
        return Screens.follow(takeOut);
    }

    /** The settings the cloud keeps for the signed-in shop under this path. */
    JsonObject saved(String path) {
        // Returns null until the shop has saved at that path, so tests use it both to wait for a
        // save and to prove that nothing was saved.
        return session.server.account(Session.PHONE).shop.settings.get(path);
    }

    /** The text field of a labelled row. */
    static EditText field(Activity activity, int row) {
        // Some rows end with their EditText and others nest it under ui_row_input, so the last
        // child is tried first and the nested id second.
        ViewGroup group = activity.findViewById(row);
        View last = group.getChildAt(group.getChildCount() - 1);
        return (EditText) (last instanceof EditText ? last : group.findViewById(com.ixsalia.infrastructure.R.id.ui_row_input));
    }

    static CheckBox check(Activity activity, int row) {
        return activity.findViewById(row).findViewById(com.ixsalia.infrastructure.R.id.ui_row_check);
    }

    static void press(int button) {
        // Clicks inside whichever dialog opened last, so it must run while the intended dialog is
        // still the latest one.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Idling the main looper runs the work posted by the click before the next assertion reads
        // the checkbox or the dialog.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shopInfoPaymentAndMarketingAreSavedAtTheCloudAndReadBack() throws Exception {
        // shop info: the shop's name and the owner's phone until saved
        WeshopInfoActivity info = open(R.id.btn_takeout_shop_info);
        // The fields fill in after the screen loads, so the shop name is waited for; the contact
        // field is only read after that.
        waitFor(() -> field(info, R.id.layout_shop_name).getText().toString().equals("小林服装店"));
        assertEquals(Session.PHONE, field(info, R.id.layout_contact).getText().toString());
        // Only the address changes; the saved JSON is then checked for that one key.
        field(info, R.id.layout_address).setText("中山路 1 号");
        info.findViewById(SAVE).performClick();
        waitFor(() -> saved("/api/weshop/info") != null);
        assertEquals("中山路 1 号", saved("/api/weshop/info").get("address").getAsString());
        Screens.shot(info, "takeout-1-shop-info");
        // A new activity instance opens here, so the address it shows must come from what was
        // saved, not from the first screen's state.
        WeshopInfoActivity infoAgain = open(R.id.btn_takeout_shop_info);
        waitFor(() -> field(infoAgain, R.id.layout_address).getText().toString().equals("中山路 1 号"));

        // payment: WeChat pay turned on after its confirmation
        TakeOutPaymentSettingsActivity payment = open(R.id.btn_takeout_payment);
        // the server's answer applied: its waiting dialog closes
        waitFor(() -> session.server.received("/api/weshop/payment").size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        payment.findViewById(R.id.layout_wechat_payment).performClick();
        // Tapping the row only opens a confirmation; the box stays unticked until the positive
        // button is pressed.
        assertFalse(check(payment, R.id.layout_wechat_payment).isChecked());
        press(com.ixsalia.infrastructure.R.id.dialog_positive);
        assertTrue(check(payment, R.id.layout_wechat_payment).isChecked());
        Screens.shot(payment, "takeout-2-payment");
        payment.findViewById(SAVE).performClick();
        waitFor(() -> saved("/api/weshop/payment") != null);
        // The comparison is on the exact string, so the key order and the false values for the
        // three untouched methods are part of what is checked.
        assertEquals("{\"wechat_pay\":true,\"arrival_pay\":false,\"order_alipay\":false,\"order_wechat_pay\":false}",
                saved("/api/weshop/payment").toString());
        TakeOutPaymentSettingsActivity paymentAgain = open(R.id.btn_takeout_payment);
        waitFor(() -> check(paymentAgain, R.id.layout_wechat_payment).isChecked());
        // Only the confirmed method reads back as on; arrival pay stays off.
        assertFalse(check(paymentAgain, R.id.layout_arrival_payment).isChecked());

        // marketing: start price, discounts and a coupon picked on the coupons screen
        TakeOutMarketingActivity marketing = open(R.id.btn_takeout_marketing);
        // 100.0 is the WeChat discount the screen shows once its settings have loaded, so editing
        // before then could be overwritten.
        waitFor(() -> field(marketing, R.id.layout_wechat_discount).getText().toString().equals("100.0"));
        // Whole numbers are typed here: the stored JSON keeps them as 20, 95 and 90, while the
        // reopened screen shows 20.0 and 90.0.
        field(marketing, R.id.layout_start_price).setText("20");
        field(marketing, R.id.layout_wechat_discount).setText("95");
        field(marketing, R.id.layout_order_discount).setText("90");
        marketing.findViewById(R.id.layout_coupon).performClick();
        WeshopCouponsActivity coupons = Screens.follow(marketing);
        coupons.findViewById(R.id.btn_weshop_coupon_add).performClick();
        Dialog coupon = ShadowDialog.getLatestDialog();
        ((EditText) coupon.findViewById(R.id.et_threshold)).setText("50");
        ((EditText) coupon.findViewById(R.id.et_discount)).setText("5");
        coupon.findViewById(R.id.tv_confirm).performClick();
        ListView list = coupons.findViewById(R.id.lv_weshop_coupons);
        assertEquals(1, list.getAdapter().getCount());
        // The pattern accepts both 满 50 元减 5 元 and 满 50.0 元减 5.0 元, so the check holds whichever
        // number format the list uses.
        assertTrue(String.valueOf(list.getAdapter().getItem(0)).matches("满 50(\\.0+)? 元减 5(\\.0+)? 元"));
        Screens.shot(coupons, "takeout-3-coupons");
        coupons.findViewById(SAVE).performClick();
        // Robolectric does not pass a finished activity's result back on its own, so the coupons
        // screen's result intent is handed to marketing by hand, with the coupons screen's own
        // intent as the request.
        shadowOf(marketing).receiveResult(coupons.getIntent(), Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
        marketing.findViewById(SAVE).performClick();
        // A successful save finishes the marketing screen, and a 保存成功 toast follows.
        waitFor(marketing::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The one coupon made on the coupons screen arrives here as a single array entry,
        // threshold 50 and discount 5.
        assertEquals("{\"start_price\":20,\"wechat_discount\":95,\"order_discount\":90,\"coupons\":[{\"threshold\":50,\"discount\":5}]}",
                saved("/api/weshop/marketing").toString());
        TakeOutMarketingActivity marketingAgain = open(R.id.btn_takeout_marketing);
        // Waiting on the start price confirms that loading is done before the order discount is
        // read.
        waitFor(() -> field(marketingAgain, R.id.layout_start_price).getText().toString().equals("20.0"));
        assertEquals("90.0", field(marketingAgain, R.id.layout_order_discount).getText().toString());
    }

    @Test
    public void aPaymentMethodTickedAgainAfterCancellingItsConfirmationAsksAgain() throws Exception {
        TakeOutPaymentSettingsActivity payment = open(R.id.btn_takeout_payment);
        waitFor(() -> session.server.received("/api/weshop/payment").size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        payment.findViewById(R.id.layout_wechat_payment).performClick();
        // The first confirmation dialog is kept so the second tap can be shown to open a different
        // dialog.
        Dialog first = ShadowDialog.getLatestDialog();
        press(com.ixsalia.infrastructure.R.id.dialog_negative);
        payment.findViewById(R.id.layout_wechat_payment).performClick();
        // After a cancel, a second tap must ask again in a new dialog that is showing, not reuse
        // the one that was dismissed.
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        // The box stays unticked while the new confirmation is open.
        assertFalse(check(payment, R.id.layout_wechat_payment).isChecked());
    }

    @Test
    public void theGuideLetsTheTillInOnceTheShopOpenedItsWeshop() throws Exception {
        PosActivity pos = session.openPos();
        // Before any weshop exists, the till's take-out button leads to TakeOutGuideActivity
        // instead of the take-out screen.
        pos.findViewById(R.id.WeiXinFrame).performClick();
        TakeOutGuideActivity guide = Screens.follow(pos);
        guide.findViewById(R.id.btn_takeout_guide_check).performClick();
        TextView result = guide.findViewById(R.id.tv_takeout_guide_result);
        // The check reports that there is neither a weshop nor a bound platform.
        waitFor(() -> result.getText().toString().equals("还没有开通微店，也没有绑定外卖平台"));
        Screens.shot(guide, "takeout-0-guide");

        // the shop opens its weshop: its shop info saved
        WeshopInfoActivity info = open(R.id.btn_takeout_shop_info);
        // Waiting for a non-empty shop name ensures loading has finished before the address is
        // typed.
        waitFor(() -> !field(info, R.id.layout_shop_name).getText().toString().isEmpty());
        field(info, R.id.layout_address).setText("中山路 1 号");
        // The shop info is saved through the take-out screen built in openTakeOut, while the guide
        // stays open.
        info.findViewById(SAVE).performClick();
        waitFor(() -> saved("/api/weshop/info") != null);
        // Checking again after the save makes the guide finish and hand over to the take-out
        // screen.
        guide.findViewById(R.id.btn_takeout_guide_check).performClick();
        waitFor(guide::isFinishing);
        assertTrue(Screens.follow(guide) instanceof ConcretePosMainTakeOut);
        // and the till's take-out button goes straight there
        pos.findViewById(R.id.WeiXinFrame).performClick();
        // Once the weshop is open, the till's button skips the guide altogether.
        assertTrue(Screens.follow(pos) instanceof ConcretePosMainTakeOut);
    }

    @Test
    public void wrongValuesAreRefusedAndUnsavedChangesCanBeDropped() throws Exception {
        // a shop needs its name
        WeshopInfoActivity info = open(R.id.btn_takeout_shop_info);
        waitFor(() -> !field(info, R.id.layout_shop_name).getText().toString().isEmpty());
        // A single space counts as no name, so the name must be trimmed before it is checked.
        field(info, R.id.layout_shop_name).setText(" ");
        info.findViewById(SAVE).performClick();
        assertEquals("请填写店铺名称", ShadowToast.getTextOfLatestToast());

        // a payment method not confirmed stays off; an unsaved one is dropped on leaving with 不保存
        TakeOutPaymentSettingsActivity payment = open(R.id.btn_takeout_payment);
        waitFor(() -> session.server.received("/api/weshop/payment").size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        payment.findViewById(R.id.layout_order_alipay_payment).performClick();
        // Cancelling the confirmation leaves the order-time Alipay method off.
        press(com.ixsalia.infrastructure.R.id.dialog_negative);
        assertFalse(check(payment, R.id.layout_order_alipay_payment).isChecked());
        payment.findViewById(R.id.layout_arrival_payment).performClick();
        press(com.ixsalia.infrastructure.R.id.dialog_positive);
        assertTrue(check(payment, R.id.layout_arrival_payment).isChecked());
        // Leaving with a confirmed but unsaved change opens a dialog whose negative button reads
        // 不保存.
        payment.onBackPressed();
        TextView discard = ShadowDialog.getLatestDialog().findViewById(com.ixsalia.infrastructure.R.id.dialog_negative);
        assertEquals("不保存", discard.getText().toString());
        discard.performClick();
        // 不保存 finishes the screen without saving; the null payment settings at the end confirm it.
        assertTrue(payment.isFinishing());

        // discounts are percentages up to 100; a coupon needs its threshold
        TakeOutMarketingActivity marketing = open(R.id.btn_takeout_marketing);
        waitFor(() -> field(marketing, R.id.layout_wechat_discount).getText().toString().equals("100.0"));
        field(marketing, R.id.layout_start_price).setText("20");
        // 120 is over the 0 to 100 percentage range, so the save is refused.
        field(marketing, R.id.layout_wechat_discount).setText("120");
        marketing.findViewById(SAVE).performClick();
        assertEquals("折扣率须在 0 到 100 之间", ShadowToast.getTextOfLatestToast());
        // A lone dot is not a number and is reported as a missing discount, not as one out of
        // range.
        field(marketing, R.id.layout_wechat_discount).setText(".");
        marketing.findViewById(SAVE).performClick();
        assertEquals("请填写微店折扣率", ShadowToast.getTextOfLatestToast());
        marketing.findViewById(R.id.layout_coupon).performClick();
        WeshopCouponsActivity coupons = Screens.follow(marketing);
        coupons.findViewById(R.id.btn_weshop_coupon_add).performClick();
        // Confirming a coupon with both fields empty names the threshold, so the threshold is
        // checked first.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals("请填写优惠券的使用门槛", ShadowToast.getTextOfLatestToast());
        // None of the refused or dropped edits above reached the server at any of the three paths.
        assertEquals(null, saved("/api/weshop/info"));
        assertEquals(null, saved("/api/weshop/payment"));
        assertEquals(null, saved("/api/weshop/marketing"));
    }

    @Test
    public void aCustomersPaidOrderIsListedAndSettledIntoASale() throws Exception {
        addProduct(1001, "可乐", "3.5", "20");
        // Two units at 3.5 give the order total of 7.00 that the list row, the sale header and the
        // sale line all show.
        String orderNo = session.server.placeTakeoutOrder(Session.PHONE, "王女士",
                JsonParser.parseString("[{\"ID\":1001,\"name\":\"可乐\",\"price\":3.5,\"quantity\":2}]").getAsJsonArray());
        ListView list = takeOut.findViewById(R.id.lv_takeout_orders);
        // Orders placed on the server appear only after a refresh.
        takeOut.findViewById(R.id.btn_takeout_refresh).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(String.valueOf(list.getAdapter().getItem(0)).endsWith(orderNo + " 王女士 7.00"));
        Screens.shot(takeOut, "takeout-4-orders");

        // The row's view is built through the adapter because performItemClick needs a view; the
        // click opens a confirmation AlertDialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> session.server.received("/api/takeaway/order/settled").size() == 1);
        // The settle request names the same order number the server returned when the order was
        // placed.
        assertEquals(orderNo, session.server.received("/api/takeaway/order/settled").get(0).get("order_no"));
        // Settling writes a local sale with the order number and the 7.00 received.
        assertEquals(Arrays.asList(orderNo + " 7.00"), rows("select sOrderNo, printf('%.2f', fReceived) from T_PRODUCTDOC_HEADER"));
        // The %g format prints the quantity 2 with no decimals, so the line reads product 1001, 2
        // units, 7.00.
        assertEquals(Arrays.asList("1001 2 7.00"), rows("select nProductID, printf('%g', nProductQty), printf('%.2f', fAmount)"
                + " from T_PRODUCTDOC where nProductTransacType=100001"));
        // The number of requests made so far is recorded so the wait below can tell when a new
        // fetch has gone out.
        int asked = session.server.received("/api/takeaway/paid-orders").size();
        takeOut.findViewById(R.id.btn_takeout_refresh).performClick();
        // Waiting for both a new request and the hidden progress bar ensures the list was rebuilt
        // from the new answer before it is counted.
        waitFor(() -> session.server.received("/api/takeaway/paid-orders").size() > asked && !takeOut.findViewById(R.id.pb_takeout).isShown());
        assertEquals(0, list.getAdapter().getCount());
    }
}
