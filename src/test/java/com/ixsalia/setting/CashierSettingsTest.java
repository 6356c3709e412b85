/*
 * Drives the cashier settings page of a logged-in shop and checks each change where it takes
 * effect. Those places are LQKConfiguration or the database, the settlement dialog's amounts and
 * pay types, the POS product grid, order numbers and the cloud account. Before each test one
 * product is added and tapped into the sale on a freshly opened POS screen, then the settings page
 * is opened. After each test the changed settings are set back and the server is stopped. Several
 * steps save screenshots through Screens.
 */
package com.ixsalia.setting;

import static com.ixsalia.main.PosScreen.addProduct;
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

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.SettlementDialog;
import com.ixsalia.pos.hold.HoldSettingActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.pos.settings.CostPriceModeActivity;
import com.ixsalia.pos.settings.NetworkModeActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.sync.view.Sync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** 设置 → 收银设置: each row's value is read and saved where the POS screen reads it, and its screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CashierSettingsTest {
    /**
     * The logged-in shop and its server; session.server is read for the shop's stored auto code.
     */
    Session session;
    /**
     * The POS screen whose settlement dialog the tests open; the grid test replaces it with a
     * freshly opened one.
     */
    PosActivity pos;
    /**
     * The 收银设置 page opened from pos; its rows start the sub-screens that Screens.follow then picks
     * up.
     */
    MainSetting setting;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        addProduct(1001, "饼干", "3.46", "20");
        pos = session.openPos();
        // One 饼干 in the sale makes the settlement receivable 3.46 in the tests below.
        tapProduct(pos, "饼干");
        setting = SettingPages.open(pos, "收银设置");
    }

    @After
    public void tearDown() {
        // the configuration outlives the test's application
        LQKConfiguration.getInstance().setDecimals(2);
        LQKConfiguration.getInstance().setNeglectSmallChanges(false, 2);
        LQKConfiguration.getInstance().setNetworkMode(0);
        LQKConfiguration.getInstance().setCostPriceMode(0);
        LQKConfiguration.getInstance().setShowProductImage(false);
        LQKConfiguration.getInstance().setShoppingGuideOpen(false);
        LQKConfiguration.getInstance().setRetailQueryProductOpen(true);
        LQKConfiguration.getInstance().setProductSort(0);
        LQKConfiguration.getInstance().setBillNumberModeEnabled(false);
        session.close();
    }

    @Test
    public void decimalsAndSmallChangeRoundingChangeTheSettlementAmount() throws Exception {
        Screens.shot(setting, "setting-cashier");
        // At the default two decimals the amount shows as entered, 3.46.
        SettlementDialog dialog = openSettlement(pos);
        assertEquals("¥3.46", text(dialog, R.id.settlement_receivable));
        dialog.cancel();

        // one decimal: 3.46 is settled as 3.5
        SettingPages.click(setting, R.id.decimals_l);
        SettingDecimals decimals = Screens.follow(setting);
        decimals.findViewById(R.id.decimals_l).performClick();
        // Choosing 1 takes effect at once: the page shows it and the configuration holds it with
        // no save step.
        SettingPages.choose("1");
        assertEquals("1", ((TextView) decimals.findViewById(R.id.decimals)).getText().toString());
        assertEquals(1, LQKConfiguration.getInstance().getDecimals());
        dialog = openSettlement(pos);
        assertEquals("¥3.5", text(dialog, R.id.settlement_receivable));
        dialog.cancel();

        // small change rounding: the jiao and fen are dropped
        SettingPages.click(setting, R.id.neglect_the_small_changes_ll);
        NeglectSmallChangesActivity neglect = Screens.follow(setting);
        ViewGroup options = neglect.findViewById(R.id.ll_neglect_small_changes);
        // The first option is selected on arrival; clicking the second selects it and clears the
        // first.
        assertTrue(options.getChildAt(0).isSelected());
        options.getChildAt(1).performClick();
        assertEquals("抹去角和分", ((TextView) options.getChildAt(1)).getText().toString());
        assertTrue(options.getChildAt(1).isSelected() && !options.getChildAt(0).isSelected());
        Screens.shot(neglect, "setting-neglect-small-changes");

        dialog = openSettlement(pos);
        // With one decimal and the jiao and fen dropped, 3.46 becomes 3.0; paying 5 in cash leaves
        // 2.0 change, and the saved header amount is 3.0.
        assertEquals("¥3.0", text(dialog, R.id.settlement_receivable));
        pay(dialog, "现金", "5");
        assertEquals("¥2.0", text(dialog, R.id.settlement_change));
        confirm(dialog);
        assertEquals(Arrays.asList("3.0"), rows("select printf('%.1f', fAmount) from T_PRODUCTDOC_HEADER"));
    }

    @Test
    public void theDefaultPayTypeChosenIsTheOneTheSettlementPreselects() throws Exception {
        TextView name = setting.findViewById(R.id.default_pay_type_name);
        assertEquals("现金", name.getText().toString());
        SettingPages.click(setting, R.id.default_pay_type_setting);
        SettingPages.choose("微信");
        assertEquals("微信", name.getText().toString());
        // The choice is kept through the database helper as pay mode 10009, not in
        // LQKConfiguration.
        assertEquals(10009, RootApplication.getDbHelper().getPayMode());

        SettlementDialog dialog = openSettlement(pos);
        // The settlement lists pay types as name, space, amount, semicolon: 现金 comes first with no
        // amount and 微信 carries the whole 3.46. The list also serves as the failure message.
        assertTrue(SettingPages.payTypes(dialog), SettingPages.payTypes(dialog).startsWith("现金 ;微信 3.46;"));
        confirm(dialog);
        // Confirming straight away pays by 微信 alone, giving one account row of 3.46.
        assertEquals(Arrays.asList("微信 3.46"), rows("select sAccountName, printf('%.2f', fAccountAmount) from T_ACCOUNTDOC"));
    }

    @Test
    public void payTypesTurnOffAndAddedShowInTheSettlement() throws Exception {
        SettingPages.click(setting, R.id.paytype);
        AllPaymentActivity payments = Screens.follow(setting);
        ViewGroup list = payments.findViewById(R.id.ll_all_payment_list);
        // 银行卡 is the fourth row; one click turns its switch off.
        View unionPay = list.getChildAt(3);
        assertEquals("银行卡", ((TextView) unionPay.findViewById(R.id.tv_pay_type_name)).getText().toString());
        unionPay.performClick();
        assertFalse(unionPay.findViewById(R.id.iv_pay_type_switch).isSelected());

        payments.findViewById(R.id.tv_add_pay_type).performClick();
        // An empty name is refused with a toast and nothing is added.
        assertEquals(payments.getString(R.string.all_payment_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) payments.findViewById(R.id.et_new_pay_type)).setText("美团券");
        payments.findViewById(R.id.tv_add_pay_type).performClick();
        // The list grows to nine rows, and the new type is stored active (Y) under field type
        // 10013.
        assertEquals(9, list.getChildCount());
        assertEquals(Arrays.asList("美团券 Y"), rows("select sFieldName, sIsActive from T_STRING where nFieldType = 10013"));
        Screens.shot(payments, "setting-all-payment");

        String payTypes = SettingPages.payTypes(openSettlement(pos));
        assertFalse(payTypes, payTypes.contains("银行卡"));
        // The settlement drops the switched-off 银行卡 and lists the new type last, with no amount.
        assertTrue(payTypes, payTypes.endsWith("美团券 ;"));

        // a custom pay type turned off leaves the settlement too
        list.getChildAt(8).performClick();
        // Row 8, the last of nine, is the one added above, so its click is saved as N.
        assertEquals(Arrays.asList("N"), rows("select sIsActive from T_STRING where nFieldType = 10013"));
        SettlementDialog dialog = openSettlement(pos);
        dialog.refreshPayTypes();
        assertFalse(SettingPages.payTypes(dialog).contains("美团券"));
    }

    @Test
    public void switchesAreReadWhenThePageOpensAndSavedWhereThePosReadsThem() throws Exception {
        // Each pair is a row to click and the check view that shows that row's state.
        int[][] switches = {
                {R.id.show_product_img_display_l, R.id.show_product_img_display_check},
                {R.id.ll_shopping_guide, R.id.shopping_guide_check},
                {R.id.product_query_l, R.id.product_query_check},
        };
        for (int[] row : switches) {
            // One click toggles each row: image display and shopping guide go from off to on,
            // product query from on to off, which are the values tearDown puts back.
            SettingPages.click(setting, row[0]);
        }
        assertTrue(LQKConfiguration.getInstance().isShowProductImage());
        assertTrue(LQKConfiguration.getInstance().isShoppingGuideOpen());
        assertFalse(LQKConfiguration.getInstance().isRetailQueryProductOpen());

        // the page opened again shows what was saved
        MainSetting again = SettingPages.open(pos, "收银设置");
        for (int[] row : switches) {
            // The reopened page shows the saved values: every check is selected except product
            // query's.
            assertEquals(row[0] != R.id.product_query_l, again.findViewById(row[1]).isSelected());
        }

        // product sort is picked from its list and shown
        SettingPages.click(again, R.id.product_sort_l);
        SettingPages.choose("按名称");
        // 按名称 is saved as sort 1.
        assertEquals(1, LQKConfiguration.getInstance().getProductSort());
        assertEquals("按名称", ((TextView) again.findViewById(R.id.product_sort)).getText().toString());
    }

    @Test
    public void theProductGridFollowsTheProductSort() throws Exception {
        addProduct(1002, "苹果", "5", "20");
        addProduct(1003, "果汁", "4", "20");
        addProduct(1004, "蛋糕", "8", "20");
        SettingPages.click(setting, R.id.product_sort_l);
        SettingPages.choose("按名称");
        // The POS screen is opened again after the change, so the grid is built with the new sort.
        pos = session.openPos();
        // The expected order by name matches the characters' Unicode order: 果 U+679C, 苹 U+82F9, 蛋
        // U+86CB, 饼 U+997C.
        assertEquals(Arrays.asList("果汁", "苹果", "蛋糕", "饼干"), grid(pos));

        // by sales: three cakes and two juices sold
        for (String name : new String[]{"蛋糕", "蛋糕", "蛋糕", "果汁", "果汁"}) {
            tapProduct(pos, name);
        }
        // A single settlement sells all the items tapped above.
        confirm(openSettlement(pos));
        SettingPages.click(setting, R.id.product_sort_l);
        SettingPages.choose("按销量");
        // By sales the cakes lead with three and the juices follow with two, then 饼干 and 苹果.
        assertEquals(Arrays.asList("蛋糕", "果汁", "饼干", "苹果"), grid(session.openPos()));
    }

    /** The names on the POS screen's product tiles, in order. */
    private static java.util.List<String> grid(PosActivity pos) throws Exception {
        // The grid may fill after the screen opens, so the test waits for more than four entries;
        // entries with no named product are skipped, so only the tiles' names remain.
        androidx.recyclerview.widget.RecyclerView grid = pos.findViewById(com.ixsalia.vip.R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() > 4);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (com.ixsalia.main.ProductMultiItem item : ((com.ixsalia.main.adapter.PosMainProductAdapter) grid.getAdapter()).getData()) {
            if (item.getProduct() != null && item.getProduct().name != null) {
                names.add(item.getProduct().name);
            }
        }
        return names;
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        // Each row id is paired with the activity its click must start.
        Object[][] rows = {
                {R.id.hold, HoldSettingActivity.class},
                {R.id.cost_price_mode_l, CostPriceModeActivity.class},
                {R.id.network_mode_l, NetworkModeActivity.class},
                {R.id.decimals_l, SettingDecimals.class},
                {R.id.autoCode_l, SettingAutoCode.class},
                {R.id.bill_number, SettingBillNumber.class},
                {R.id.neglect_the_small_changes_ll, NeglectSmallChangesActivity.class},
        };
        for (Object[] row : rows) {
            SettingPages.click(setting, (Integer) row[0]);
            // follow consumes each started intent, so every pass sees the screen its own click
            // started.
            Activity screen = Screens.follow(setting);
            assertEquals(row[1], screen.getClass());
            Screens.shot(screen, "setting-cashier-" + screen.getClass().getSimpleName());
        }
        // amount broadcasting shows with the WeChat mode
        assertEquals(View.VISIBLE, setting.findViewById(R.id.amount_broadcast_setting).getVisibility());
    }

    @Test
    public void billNumbersCarryTheTerminalNumber() throws Exception {
        SettingPages.click(setting, R.id.bill_number);
        SettingBillNumber bill = Screens.follow(setting);
        // The mode row opens a choice: 开启 turns bill numbers on, and 07 is the terminal number
        // saved with it.
        bill.findViewById(R.id.mode_l).performClick();
        SettingPages.choose("开启");
        ((EditText) bill.findViewById(R.id.terminal_no)).setText("07");
        // The title's right text saves the settings and closes the screen.
        bill.findViewById(R.id.title_right_text).performClick();
        assertTrue(bill.isFinishing());
        assertTrue(LQKConfiguration.getInstance().isBillNumberModeEnabled());

        confirm(openSettlement(pos));
        String orderNo = rows("select sOrderNo from T_PRODUCTDOC_HEADER").get(0);
        // The order number carries 07 as its third dash-separated part, after XS and 010001.
        assertTrue(orderNo, orderNo.startsWith("XS-010001-07-"));
    }

    @Test
    public void autoCodeIsReadFromTheCloudAndOnlyRaised() throws Exception {
        SettingPages.click(setting, R.id.autoCode_l);
        SettingAutoCode autoCode = Screens.follow(setting);
        EditText code = autoCode.findViewById(R.id.item_layout_et_right);
        // The starting code comes from the cloud account, so the field is polled until it shows
        // 1000.
        waitFor(() -> "1000".equals(code.getText().toString()));

        // 999 is below the current 1000 and is refused with a toast; 2000 is accepted, the screen
        // closes and the cloud account's shop then holds 2000.
        code.setText("999");
        autoCode.findViewById(R.id.title_right_text).performClick();
        assertEquals("编码起始值不能小于当前值 1000", ShadowToast.getTextOfLatestToast());
        code.setText("2000");
        autoCode.findViewById(R.id.title_right_text).performClick();
        waitFor(autoCode::isFinishing);
        assertEquals(2000, session.server.account(Session.PHONE).shop.autoCode);
    }

    @Test
    public void networkModeIsTurnedOnAfterTheCloudAnswersAndOpensSync() throws Exception {
        SettingPages.click(setting, R.id.network_mode_l);
        NetworkModeActivity network = Screens.follow(setting);
        network.findViewById(R.id.layoutNetworkMode).performClick();
        // Turning the mode on asks for confirmation first.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // The Sync screen starts only after the cloud answers, so the test waits for a started
        // activity before reading it.
        waitFor(() -> shadowOf(network).peekNextStartedActivity() != null);
        assertEquals(Sync.class.getName(), shadowOf(network).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, LQKConfiguration.getInstance().getNetworkMode());
    }

    @Test
    public void costPriceModeIsSavedAndShownOnThePage() throws Exception {
        SettingPages.click(setting, R.id.cost_price_mode_l);
        CostPriceModeActivity mode = Screens.follow(setting);
        // Choosing average cost and confirming the save stores mode 3, which the reopened settings
        // page names 移动加权平均.
        mode.findViewById(R.id.average_cost_price_checkbox).performClick();
        mode.findViewById(R.id.title_right_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(mode::isFinishing);
        assertEquals(3, LQKConfiguration.getInstance().getCostPriceMode());
        MainSetting again = SettingPages.open(pos, "收银设置");
        assertEquals("移动加权平均", ((TextView) again.findViewById(R.id.tv_cost_price_mode)).getText().toString());
    }
}
