/*
 * Robolectric tests of the POS cart and of choosing a member for the order. setUp makes type 7001
 * with two products: 8001 at 5 with member price 4, and 8002 at 6 with none. It also adds a
 * discount for GOLD_RANK and one gold member with a card. The tests tap grid tiles and read cart
 * lines as the joined visible texts of each row. They drive the ProductEditDialog keypad by button
 * text and deliver cards by broadcast. After each UI step the main looper is idled so posted work
 * has run before anything is asserted.
 */
package com.ixsalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.model.ProductDao;
import com.ixsalia.db.sync.BackupData;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.member.MemberHelper;
import com.ixsalia.member.select.PosSelectVipDialog;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.product.ui.ProductActionPresenter;
import com.ixsalia.product.ui2.ProductCreateListener;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.json.JSONObject;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The cart and the member on the order, run from the POS screen: products tapped in the grid,
 * lines edited in the product edit dialog (quantity, price, attributes), deleted, and a member
 * chosen in the member dialog or by a card reader, with member price and the member's rank.
 * Products, attributes, ranks and members are made through the program's own models first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PosCartMemberTest {
    /** the member rank 金卡 (T_BPARTNER_RANK._id), 9 折 */
    static final long GOLD_RANK = 26005;

    private Session session;
    private Context context;
    private PosActivity pos;
    private RecyclerView grid;
    private ListView cart;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        context = RuntimeEnvironment.getApplication();
        ProductTypeDao types = new ProductTypeDao(context);
        assertTrue(types.getErrorMessage(), types.createType("饮料", null, "0", "7001", "", 0));
        types.close();
        saveProduct("8001", "可乐", "5", "4");
        saveProduct("8002", "雪碧", "6", "");
        ClothesAutoSaleSettings ranks = new ClothesAutoSaleSettings(context);
        // Saved before any member points at the rank through nRankID.
        ranks.saveMemberRankDiscounts(Arrays.asList(new MemberRankDiscount(GOLD_RANK, 1, 0, 90, "金卡")));
        ranks.close();
        // A null card state leaves the card unlocked, unlike the 380003 used in the locked-card
        // test.
        saveMember("5001", "王芳", "0012345678", "13912345678", null);
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void cartFollowsTapsEditsAttributesAndDeletes() throws Exception {
        saveAttribute("9001", "加冰", "0", "1");
        openPos();
        tap("可乐");
        tap("可乐");
        tap("雪碧");
        // Two taps on the same product merge into one line: 2 × 5 = 10.00, with 雪碧 at 6.00.
        assertEquals(Arrays.asList("可乐 x2.0 ¥10.00", "雪碧 x1.0 ¥6.00"), lines());
        // 10 + 6 = 16 over 3 items.
        assertTotals("¥16", "共3件");

        // 可乐: 3 at 4.5 with 加冰 (+1 each)
        View edit = openLine(0);
        // qty_l points the keypad at the quantity; 清空 clears it before the digits are typed.
        edit.findViewById(com.ixsalia.vip.R.id.qty_l).performClick();
        press(edit, "清空", "3");
        edit.findViewById(R.id.price_l).performClick();
        press(edit, "清空", "4", ".", "5");
        pickAttribute(edit, "加冰");
        // Rule type 0 adds its value per unit: 3 × (4.5 + 1) = 16.50.
        assertEquals("¥16.50", text(edit, R.id.product_total));
        Screens.shot(ShadowDialog.getLatestDialog(), "cart-edit-dialog");
        edit.findViewById(com.ixsalia.db.R.id.sure).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("可乐 x3.0 ¥16.50 加冰", "雪碧 x1.0 ¥6.00"), lines());
        // 16.50 + 6 = 22.5 over 3 + 1 = 4 items.
        assertTotals("¥22.5", "共4件");

        // 雪碧 picked, dialog cancelled, then the delete button of the cart
        openLine(1).findViewById(com.ixsalia.db.R.id.canal).performClick();
        // The cart's delete button removes the line last opened, so only 可乐 is left: 16.5 over 3
        // items.
        pos.findViewById(R.id.product_delete_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("可乐 x3.0 ¥16.50 加冰"), lines());
        assertTotals("¥16.5", "共3件");

        // 可乐 deleted from its edit dialog
        openLine(0).findViewById(com.ixsalia.db.R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(), lines());
        assertTotals("¥0", "共0件");
    }

    @Test
    public void editRulesPercentAttributeMemberPriceManualPriceAndZeroQuantity() throws Exception {
        // the shop prices attributes as a percentage of the sales price
        saveAttribute("9002", "加大", "1", "20");
        openPos();
        tap("可乐");
        View edit = openLine(0);
        pickAttribute(edit, "加大");
        edit.findViewById(com.ixsalia.db.R.id.sure).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("可乐 x1.0 ¥6.00 加大"), lines());

        // a member: member price 4, plus 20 %
        cardRead("0012345678");
        // The member price replaces the list price and the attribute still applies: 4 × 1.2 =
        // 4.80.
        assertEquals(Arrays.asList("可乐 x1.0 ¥4.80 加大"), lines());

        // a price typed by hand ends the member price of the line; its attribute stays
        edit = openLine(0);
        edit.findViewById(R.id.price_l).performClick();
        press(edit, "清空", "4", ".", "5");
        press(edit, "确定");
        // The typed price 4.5 replaces the member price: 4.5 × 1.2 = 5.40.
        assertEquals(Arrays.asList("可乐 x1.0 ¥5.40 加大"), lines());

        // quantity 0 deletes the line
        edit = openLine(0);
        edit.findViewById(com.ixsalia.vip.R.id.qty_l).performClick();
        // Quantity 0 is confirmed in the same key sequence.
        press(edit, "清空", "0", "确定");
        assertEquals(Arrays.asList(), lines());
    }

    @Test
    public void memberOnTheOrderGetsMemberPriceAndRankPromotionUntilRemoved() throws Exception {
        // the cloud's promotion for 金卡 members: 雪碧 at 8 折
        receiveFromCloud("T_PROMOTION", new JSONObject().put("_id", 7701).put("nShopID", shopId()).put("sName", "金卡特惠")
                .put("nPromotionType", 5).put("nPeopleType", GOLD_RANK).put("sPeopleTypeName", "金卡")
                .put("sText", "{\"products\":[{\"productID\":8002,\"promotionType\":0,\"discount\":80}]}"));
        openPos();
        tap("可乐");
        tap("雪碧");
        // With no member chosen, both lines are at list price.
        assertEquals(Arrays.asList("可乐 x1.0 ¥5.00", "雪碧 x1.0 ¥6.00"), lines());

        // F6 on key-up opens the member dialog.
        pos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F6));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PosSelectVipDialog && dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.select_vip_input)).setText("1391234");
        root.findViewById(R.id.select_vip_search).performClick();
        ListView found = root.findViewById(R.id.select_vip_list);
        // The row is built straight from the adapter so its texts can be read and then clicked.
        View row = found.getAdapter().getView(0, null, found);
        assertEquals("王芳 金卡 积分 120 余额 50.00", shown(row));
        found.performItemClick(row, 0, 0);
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertEquals("王芳 139-1234-5678 清除 累计消费： 0 积分： 120", shown(pos.findViewById(R.id.bottom_operation_left)));
        // 可乐 takes its member price of 4. 雪碧 has no member price, so the promotion applies, 6 ×
        // 0.8 = 4.80, and the line is marked 折扣.
        assertEquals(Arrays.asList("可乐 x1.0 ¥4.00", "雪碧 x1.0 ¥4.80 折扣"), lines());
        // 4 + 4.8 = 8.8.
        assertTotals("¥8.8", "共2件");
        Screens.shot(pos, "cart-member");

        // Tapping the member info (the one showing 清除) removes the member from the order.
        pos.findViewById(com.ixsalia.meituan.R.id.ll_vip_info).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("选择会员（F6）", shown(pos.findViewById(R.id.bottom_operation_left)));
        // Without the member, both lines go back to list price: 5 + 6 = 11.
        assertEquals(Arrays.asList("可乐 x1.0 ¥5.00", "雪碧 x1.0 ¥6.00"), lines());
        assertTotals("¥11", "共2件");
    }

    @Test
    public void cardFromTheReaderSelectsItsMemberButNotALockedCard() throws Exception {
        saveMember("5002", "李雷", "0087654321", "13700000000", "380003");
        openPos();
        tap("可乐");

        cardRead("0087654321");
        // A locked card only shows a toast; the bottom bar still offers member selection.
        assertEquals("会员卡已锁定", ShadowToast.getTextOfLatestToast());
        assertEquals("选择会员（F6）", shown(pos.findViewById(R.id.bottom_operation_left)));

        cardRead("0012345678");
        assertTrue(shown(pos.findViewById(R.id.bottom_operation_left)).startsWith("王芳 139-1234-5678"));
        // The member price of 4 is applied to the line already in the cart.
        assertEquals(Arrays.asList("可乐 x1.0 ¥4.00"), lines());
    }

    // ------------------------------------------------------------------ the shop's data

    private void saveProduct(String id, String name, String price, String memberPrice) {
        // ProductActionPresenter needs an activity to host it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Both callbacks are left empty; the tests read the saved products from the POS grid.
        ProductActionPresenter presenter = new ProductActionPresenter(host, new ProductCreateListener() {
            @Override
            public void onCreateProductSuccess(ProductEntity productEntity) {
            }

            @Override
            public void onAfterCreateBarcodeScaleAttribute(ProductDialogEntity entity) {
            }
        });
        // A single entry with blank colour and size names, so each product has one variant.
        ClothesSizeInfo noSize = new ClothesSizeInfo(new ColorInfo(0, "", false, true, 0L), new SizeInfo("", 0L, false, true, -1L));
        // Type 7001 is the one setUp creates; 100 in stock so taps never run out.
        presenter.saveProductWithFlag(false, new ProductDialogEntity.Builder().productId(id).productName(name)
                .price(price).vipPrice(memberPrice).qty("100").stockPrice("1").costPrice("1").type("7001")
                .clothesSizeInfos(new ArrayList<>(Arrays.asList(noSize))).build());
    }

    private void saveAttribute(String id, String name, String ruleType, String value) {
        ProductDao rules = new ProductDao(context);
        // The tests use rule type 0 for a fixed amount per unit and rule type 1 for a percentage
        // of the price.
        assertTrue(rules.getErrorMessage(), rules.insertRule(id, name, ruleType, value, "", ""));
        rules.close();
    }

    /** A member of the gold rank; a card state of 380003 is a locked card. */
    private void saveMember(String id, String name, String card, String phone, String cardState) {
        VipDao members = new VipDao(context);
        members.putValue("_id", id);
        // The member belongs to the logged-in shop, whose id the DAO reports.
        members.putValue("nShopID", members.getShopId());
        members.putValue("sNumber", card);
        members.putValue("sName", name);
        members.putValue("sContactMobilePhone", phone);
        members.putValue("fAmount", "50");
        members.putValue("fPoints", "120");
        members.putValue("nRankID", String.valueOf(GOLD_RANK));
        // The card state is kept in this spare field; null leaves the card usable.
        members.putValue("nSpareField1", cardState);
        assertTrue(members.save());
        members.close();
    }

    /** Merges rows of a table as the shop's data from the cloud is merged. */
    private void receiveFromCloud(String table, JSONObject row) throws Exception {
        JSONObject tables = new JSONObject().put(table, new org.json.JSONArray().put(row));
        // Wrapped as the cloud sends it: {"tables": {table: [row]}}.
        BackupData.merge(IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection(), new JSONObject().put("tables", tables));
    }

    private String shopId() {
        VipDao dao = new VipDao(context);
        String id = dao.getShopId();
        dao.close();
        return id;
    }

    // ------------------------------------------------------------------ the POS screen

    private void openPos() throws Exception {
        pos = session.openPos();
        grid = pos.findViewById(com.ixsalia.vip.R.id.recyclerView);
        cart = pos.findViewById(R.id.product_body_selected);
        // The grid fills after the screen opens, so the test waits until a 可乐 tile is bound.
        waitFor(() -> tile("可乐") != null);
    }

    private View tile(String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Matching on the name plus a space keeps a name from matching a longer name that
            // starts with it.
            if (shown(grid.getChildAt(i)).startsWith(name + " ")) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private void tap(String product) {
        tile(product).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The cart's lines as shown: name, attributes, quantity, amount. */
    private List<String> lines() {
        // The cart has header views, so its adapter is a HeaderViewListAdapter. The wrapped
        // adapter holds only the lines, indexed from 0.
        ListAdapter lines = ((HeaderViewListAdapter) cart.getAdapter()).getWrappedAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < lines.getCount(); i++) {
            // Each line is rendered afresh through getView, whether or not it is on screen.
            shown.add(shown(lines.getView(i, null, cart)));
        }
        return shown;
    }

    private void assertTotals(String amount, String quantity) {
        assertEquals(amount, text(pos.getWindow().getDecorView(), R.id.tvSumAmount));
        assertEquals(quantity, text(pos.getWindow().getDecorView(), R.id.tvSumQty));
    }

    /** Taps a cart line, which opens its edit dialog; returns the dialog's view. */
    private View openLine(int line) {
        // Header rows come before the lines, so the line index is shifted by their count.
        // getChildAt then assumes the list has not scrolled.
        int position = line + cart.getHeaderViewsCount();
        cart.performItemClick(cart.getChildAt(position), position, 0);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProductEditDialog && dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private void pickAttribute(View edit, String name) {
        edit.findViewById(com.ixsalia.meituan.R.id.attribute_l).performClick();
        AbsListView attributes = edit.findViewById(R.id.attribute_body);
        for (int i = 0; i < attributes.getAdapter().getCount(); i++) {
            View row = attributes.getAdapter().getView(i, null, attributes);
            if (shown(row).startsWith(name)) {
                // The index is passed as both position and id.
                attributes.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when no attribute row starts with the name.
        throw new AssertionError("no attribute " + name);
    }

    /** The card number arrives as the USB card reader (MemberHelper) hands it on. */
    private void cardRead(String cardNo) {
        // Sent as the broadcast that MemberHelper sends for the reader; idling delivers it to the
        // POS.
        pos.sendBroadcast(new Intent(MemberHelper.ACTION_CARD_READ).putExtra(MemberHelper.EXTRA_CARD_NUMBER, cardNo));
        ShadowLooper.idleMainLooper();
    }

    private static void press(View root, String... keys) {
        for (String key : keys) {
            // The first visible, clickable TextView whose text is exactly the key, searched
            // depth-first.
            View button = find(root, key);
            if (button == null) {
                throw new AssertionError("no key " + key);
            }
            button.performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped, so buttons of a hidden keypad never match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the visible views under view, in order, separated by spaces. */
    private static String shown(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so they add no extra spaces; the rest are trimmed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, idling the main looper between checks so posted
        // results can run.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
