/*
 * Drives the POS screen under Robolectric to check held orders from start to end. setUp logs in,
 * adds two products, turns holding on through the settings screens and reopens the POS. Each test
 * then taps products, holds the cart through the naming dialog, and checks the outcome in three
 * places: toasts and views, the held-order dialog's list, and rows of T_ORDER read through
 * PosScreen.rows. The helpers idle the main looper after each click, so that posted work and new
 * dialogs are in place before the next step reads them.
 */
package com.ixsalia.main;

import static com.ixsalia.main.PosScreen.addProduct;
import static com.ixsalia.main.PosScreen.cart;
import static com.ixsalia.main.PosScreen.confirm;
import static com.ixsalia.main.PosScreen.openSettlement;
import static com.ixsalia.main.PosScreen.rows;
import static com.ixsalia.main.PosScreen.tapProduct;
import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixsalia.pos.hold.HoldOrderDialog;
import com.ixsalia.pos.hold.HoldSettingActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * Held orders on the POS screen: hold the cart under a name, list the held orders, take one back,
 * add to it and hold it again, then take it for settlement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeldOrderTest {
    /**
     * Owns the login and its server; closed in tearDown.
     */
    Session session;
    /**
     * Reassigned in setUp: first to reach the settings button, then to a POS screen opened after
     * holding was turned on.
     */
    PosActivity pos;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        addProduct(1001, "可乐", "3.5", "20");
        addProduct(1002, "薯片", "6", "10");
        // A POS screen is needed first because the settings are reached only through its settings
        // button.
        pos = session.openPos();
        // the shop turns holding on in 设置 → 收银设置 → 挂单设置, then comes back to the POS
        pos.findViewById(R.id.llSetting).performClick();
        MainSetting settings = Screens.follow(pos);
        settings.findViewById(R.id.fl_main_setting_page).findViewById(R.id.hold).performClick();
        HoldSettingActivity holdSetting = Screens.follow(settings);
        // Clicking the checkbox toggles the hold feature, which starts off for a new login.
        holdSetting.findViewById(R.id.cblHoldFun).performClick();
        holdSetting.finish();
        // A fresh POS screen is opened after the setting changes, so the test acts on a screen
        // built with holding on.
        pos = session.openPos();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void heldOrderIsListedTakenBackExtendedAndSettled() throws Exception {
        View holdOrders = pos.findViewById(R.id.take_orders_button);
        // The take-orders button stays hidden while nothing is held; it becomes visible only once
        // a held order exists.
        assertEquals(View.GONE, holdOrders.getVisibility());
        tapProduct(pos, "可乐");
        tapProduct(pos, "可乐");
        hold("王先生");

        assertEquals(pos.getString(R.string.pos_hold_success), ShadowToast.getTextOfLatestToast());
        assertTrue(cart(pos).isEmpty());
        // 挂单后购物车清空，底部件数也归零
        assertEquals("共0件", text(pos.findViewById(R.id.tvSumQty)));
        // Each held row is name, product, quantity through printf %g (2 prints as "2"), price
        // through %.2f (3.5 prints as "3.50") and the active flag, here Y.
        assertEquals(Collections.singletonList("王先生 可乐 2 3.50 Y"), heldRows());
        // Both the button's visibility and the remind request come from background work, so
        // waitFor idles the looper until they appear.
        waitFor(() -> holdOrders.getVisibility() == View.VISIBLE && !session.server.received("/api/hold-order/remind").isEmpty());
        // The remind request reports the number of held orders, one here.
        assertEquals("1", session.server.received("/api/hold-order/remind").get(0).get("count"));

        HoldOrderDialog list = openHeldOrders();
        // A list row holds the name, the hold time as MM-dd HH:mm, the total quantity 2.00 and the
        // amount 7.00, that is 2 × 3.50.
        assertTrue(rowText(list), rowText(list).matches("王先生 \\d\\d-\\d\\d \\d\\d:\\d\\d 共 2\\.00 件 7\\.00"));
        Screens.shot(list, "held-orders");

        // take it back, add a product and hold it again: the added product joins the same held order
        pick(list, R.id.btn_hold_take);
        // Taking the order back restores the cart as it was held: two items at 3.50, 7.00 in all.
        assertEquals(Arrays.asList("可乐 x2.0 ¥7.00"), cart(pos));
        tapProduct(pos, "薯片");
        // Pressing this button holds the order again; the cart now holds the two taken-back items
        // and the added one.
        pos.findViewById(R.id.ll_add_dish_complete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(pos.getString(R.string.pos_hold_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("王先生 可乐 2 3.50 Y", "王先生 薯片 1 6.00 Y"), heldRows());
        // A single distinct order number proves the added product joined the first held order
        // instead of opening a second one.
        assertEquals(1, rows("select distinct sOrderNo from T_ORDER").size());

        // take it for settlement: the sale holds both products and the held order is gone
        pick(openHeldOrders(), R.id.btn_hold_settle);
        SettlementDialog settlement = openSettlement(pos);
        // The receivable is 2 × 3.50 + 6.00 = 13.00.
        assertEquals("¥13.00", text(settlement, R.id.settlement_receivable));
        confirm(settlement);
        assertEquals(Arrays.asList("可乐 2", "薯片 1"), rows("select sProductName, printf('%g', nProductQty) from T_PRODUCTDOC order by nProductID"));
        // After settlement the held rows remain in T_ORDER but their flag turns to N, so settling
        // deactivates them rather than deleting them.
        assertEquals(Arrays.asList("王先生 可乐 2 3.50 N", "王先生 薯片 1 6.00 N"), heldRows());
        // With no active held order left, the take-orders button hides again.
        waitFor(() -> holdOrders.getVisibility() == View.GONE);
    }

    @Test
    public void deletedHeldOrderLeavesTheList() throws Exception {
        tapProduct(pos, "薯片");
        hold("3号桌");
        HoldOrderDialog list = openHeldOrders();

        list.findViewById(R.id.btn_hold_delete).performClick();
        // Deleting with nothing selected only shows a prompt in the dialog.
        assertEquals(pos.getString(R.string.hold_order_select_first), text(list, R.id.tv_hold_message));
        ListView orders = list.findViewById(R.id.lv_hold_orders);
        // Selects the first row, so the second delete acts on it.
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        list.findViewById(R.id.btn_hold_delete).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, orders.getAdapter().getCount());
        // The deleted order stays in T_ORDER with flag N, as a settled one does.
        assertEquals(Collections.singletonList("3号桌 薯片 1 6.00 N"), heldRows());
        waitFor(() -> pos.findViewById(R.id.take_orders_button).getVisibility() == View.GONE);
    }

    /** Presses the cart's hold button and names the held order. */
    private void hold(String name) {
        // Opens the naming dialog; its input field and confirm button come from the R classes of
        // other modules.
        pos.findViewById(R.id.pending_order_button).performClick();
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(com.ixsalia.vip.R.id.number)).setText(name);
        naming.findViewById(com.ixsalia.db.R.id.sure).performClick();
        // Idling runs the save, the toast and the cart clearing before the caller's assertions.
        ShadowLooper.idleMainLooper();
    }

    private HoldOrderDialog openHeldOrders() {
        pos.findViewById(R.id.take_orders_button).performClick();
        ShadowLooper.idleMainLooper();
        // The cast relies on the take-orders button showing a HoldOrderDialog as its latest
        // dialog.
        return (HoldOrderDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the first held order and presses a button of the list. */
    private void pick(HoldOrderDialog list, int button) {
        ListView orders = list.findViewById(R.id.lv_hold_orders);
        // Always the row at index 0, since each test has a single held order listed.
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        list.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String rowText(HoldOrderDialog list) {
        ListView orders = list.findViewById(R.id.lv_hold_orders);
        // The adapter item's toString is the row text that the test matches against a pattern.
        return orders.getAdapter().getItem(0).toString();
    }

    private static java.util.List<String> heldRows() {
        // Ordered by _id, so rows come in the order they were saved.
        return rows("select sOrderName, sProductName, printf('%g', nProductQty), printf('%.2f', fPrice), sIsActive from T_ORDER order by _id");
    }
}
