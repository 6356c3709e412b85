/*
 * Runs the shop-info and initial-settings screens from the settings menu under Robolectric, with a
 * fresh Session and PosActivity for each test. clickEntry walks from the till to a named entry.
 * fillShopInfo, input, tick and choose fill the forms the way a user would. Results are checked in
 * three places: the toast named by each refused save, the ShopInfo read back through
 * ShopDataStore, and the requests the session's server received at /api/shop/report. clickText and
 * choose idle the main looper after each click so that dialogs and screens opened by it exist
 * before the next step.
 */
package com.ixsalia.setting.shop;

import static com.ixsalia.main.PosScreen.text;
import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.chaininventory.ShopDataStore;
import com.ixsalia.main.PosActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.pos.settings.InitialSettingsActivity;
import com.ixsalia.pos.settings.ShopInfoActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.server.CloudServer;
import com.ixsalia.util.PayUtil;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 设置 → 其他设置 → 经营: the shop info (owner only) and the initial settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopSettingsTest {
    /**
     * These screens save through the title-bar help button from the app's R.
     */
    static final int SAVE = R.id.ui_titlebar_help_btn;

    Session session;
    PosActivity pos;

    @Before
    public void logIn() throws Exception {
        session = Session.logIn();
        // Every test starts from this till screen; clickEntry opens the settings menu from it.
        pos = session.openPos();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void shopInfoIsEditedSavedLocallyAndReported() throws Exception {
        ShopInfoActivity info = Screens.follow(clickEntry("店铺资料"));
        // The form starts out filled with the stored shop name.
        assertEquals("小林服装店", input(info, R.id.layout_shop_title).getText().toString());
        input(info, R.id.layout_shop_title).setText("");
        info.findViewById(SAVE).performClick();
        assertEquals("请填写店铺名称", ShadowToast.getTextOfLatestToast());

        fillShopInfo(info, "城东小林服装店");
        tick(info, R.id.item_layout_business_category, "女装");
        tick(info, R.id.item_layout_business_category, "童装");
        tick(info, R.id.item_layout_facing_the_crowd, "青年");
        Screens.shot(info, "shop-info");
        info.findViewById(SAVE).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(info.isFinishing());

        ShopDataStore.ShopInfo saved = new ShopDataStore(info).getShopInfo();
        // The address is the province, city and district joined to the typed street, as in
        // 广东省广州市天河区体育西路 1 号, and the two ticked categories are stored as one comma-joined string
        // of codes.
        assertEquals(Arrays.asList("城东小林服装店", "2", "广东省广州市天河区体育西路 1 号", "160050,160052", "2"),
                Arrays.asList(saved.shopName, String.valueOf(saved.shopType), saved.getAddress(), saved.industry, saved.crowdOriented));
        // Saving also updates the shop name that PayUtil holds.
        assertEquals("城东小林服装店", PayUtil.INSTANCE.getShopName());
        // The report is sent asynchronously, so its arrival is waited for; it carries the database
        // helper's shop id.
        waitFor(() -> !session.server.received("/api/shop/report").isEmpty());
        CloudServer.Received report = session.server.received("/api/shop/report").get(0);
        assertEquals(Arrays.asList(RootApplication.getDbHelper().getShopId(), "城东小林服装店", "广东省广州市天河区体育西路 1 号"),
                Arrays.asList(report.get("id"), report.get("name"), report.get("address")));

        // opened again: the saved info
        info = Screens.follow(clickEntry("店铺资料"));
        assertEquals("城东小林服装店", input(info, R.id.layout_shop_title).getText().toString());
        // After the second type was picked, the reopened radio group reports 1 as its checked id.
        assertEquals(1, ((RadioGroup) info.findViewById(R.id.layout_shop_type).findViewById(R.id.ui_row_options)).getCheckedRadioButtonId());
        assertEquals("天河区", ((TextView) info.findViewById(R.id.ui_address_district)).getText().toString());
        assertEquals(Arrays.asList("女装", "童装"), ticked(info, R.id.item_layout_business_category));
    }

    @Test
    public void missingFieldsAreNamedInOrderAndLeavingUnsavedAsksToSave() throws Exception {
        ShopInfoActivity info = Screens.follow(clickEntry("店铺资料"));
        input(info, R.id.layout_shop_title).setText("小林");
        info.findViewById(SAVE).performClick();
        // Each refused save names the first missing field: detailed address, business category,
        // crowd, shop type, then province.
        assertEquals("请填写详细地址", ShadowToast.getTextOfLatestToast());
        input(info, R.id.layout_detailed_address).setText("体育西路");
        info.findViewById(SAVE).performClick();
        assertEquals("请选择经营类别", ShadowToast.getTextOfLatestToast());
        tick(info, R.id.item_layout_business_category, "男装");
        info.findViewById(SAVE).performClick();
        assertEquals("请选择面向人群", ShadowToast.getTextOfLatestToast());
        tick(info, R.id.item_layout_facing_the_crowd, "儿童");
        info.findViewById(SAVE).performClick();
        assertEquals("请选择店铺类型", ShadowToast.getTextOfLatestToast());
        ((RadioGroup) info.findViewById(R.id.layout_shop_type).findViewById(R.id.ui_row_options)).getChildAt(0).performClick();
        info.findViewById(SAVE).performClick();
        assertEquals("请选择省份", ShadowToast.getTextOfLatestToast());
        // None of the attempts saved anything, and the store still holds the original name.
        assertFalse(info.isFinishing());
        assertEquals("小林服装店", new ShopDataStore(info).getShopInfo().shopName);

        // leaving with the edits asks first; 不保存 leaves without saving
        info.findViewById(R.id.ui_titlebar_back_btn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The text is gathered from the dialog's whole decor view because the layout of its
        // message is not known here.
        assertTrue(text(ask.getWindow().getDecorView()).contains("设置已修改，是否保存后退出？"));
        clickText(ask.getWindow().getDecorView(), "不保存");
        assertTrue(info.isFinishing());
        assertEquals("小林服装店", new ShopDataStore(info).getShopInfo().shopName);
    }

    @Test
    public void aCashierIsRefusedTheShopInfo() throws Exception {
        String shopId = RootApplication.getDbHelper().getShopId();
        // a cashier of the shop, signed in on this till
        IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().execSQL(
                "insert into T_USER (_id, nShopID, sUserName, sUserPhone, sUserType) values (?, ?, ?, ?, ?)",
                new Object[]{99, shopId, "收银员小王", "13900002222", "2"});
        // Switching the signed-in user to the inserted row makes the till act as that cashier.
        RootApplication.getDbHelper().setUserId("99");
        MainSetting setting = clickEntry("店铺资料");
        assertEquals("非老板账号，无权限！", ShadowToast.getTextOfLatestToast());
        // No activity was started, so the refusal happens before the shop-info screen opens.
        assertNull(shadowOf(setting).getNextStartedActivity());
    }

    @Test
    public void initialSettingsGoThroughTheirPagesAndStoreTheChoices() throws Exception {
        InitialSettingsActivity init = Screens.follow(clickEntry("初始设置"));
        ViewFlipper flipper = init.findViewById(R.id.flipper);
        View next = init.findViewById(R.id.btn_next);
        View back = init.findViewById(R.id.ui_titlebar_back_btn);
        // On the first page only the shop-info label is enabled, and there is no back button.
        assertTrue(init.findViewById(R.id.tv_label_shop_info).isEnabled() && !init.findViewById(R.id.tv_label_address).isEnabled());
        assertEquals(View.GONE, back.getVisibility());
        assertEquals("小林服装店", input(init, R.id.layout_shop_title).getText().toString());
        input(init, R.id.layout_shop_title).setText("");
        next.performClick();
        assertEquals("请填写店铺名称", ShadowToast.getTextOfLatestToast());

        fillShopInfo(init, "小林童装");
        Screens.shot(init, "initial-settings-1");
        next.performClick();
        // A valid first page moves the flipper to its second child, where the address label
        // becomes enabled and back appears.
        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(init.findViewById(R.id.tv_label_address).isEnabled() && back.getVisibility() == View.VISIBLE);
        next.performClick();
        assertEquals("请选择经营类别", ShadowToast.getTextOfLatestToast());
        tick(init, R.id.item_layout_business_category, "童装");
        tick(init, R.id.item_layout_facing_the_crowd, "儿童");
        next.performClick();
        assertEquals(2, flipper.getDisplayedChild());
        // On the last page the next button reads 完成 and, when pressed, checks the settlement
        // method.
        assertEquals("完成", ((TextView) next).getText().toString());
        next.performClick();
        assertEquals("请选择结算方式", ShadowToast.getTextOfLatestToast());

        // back from the last page lands on the first, and the pages are passed again
        back.performClick();
        assertEquals(0, flipper.getDisplayedChild());
        // Two presses reach the last page again because the entries made earlier are still filled
        // in.
        next.performClick();
        next.performClick();
        // Tapping this row picks the settlement method, which is the only thing the last page was
        // missing.
        init.findViewById(R.id.layout_before_meal).performClick();
        Screens.shot(init, "initial-settings-3");
        next.performClick();
        // Finishing hands over to PosActivity and closes the settings screen.
        assertEquals(PosActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
        assertTrue(init.isFinishing());

        ShopDataStore.ShopInfo saved = new ShopDataStore(init).getShopInfo();
        // Only 童装 was ticked this time, so the category string holds a single code.
        assertEquals(Arrays.asList("小林童装", "2", "广东省广州市天河区体育西路 1 号", "160052", "1"),
                Arrays.asList(saved.shopName, String.valueOf(saved.shopType), saved.getAddress(), saved.industry, saved.crowdOriented));
        waitFor(() -> !session.server.received("/api/shop/report").isEmpty());
        assertEquals("小林童装", session.server.received("/api/shop/report").get(0).get("name"));
    }

    @Test
    public void initialSettingsStartWhereTheStoredInfoStops() throws Exception {
        ShopDataStore store = new ShopDataStore(pos);
        ShopDataStore.ShopInfo info = store.getShopInfo();
        info.shopName = "小林";
        info.shopType = 1;
        // Only the name and type are stored, with no business category yet.
        store.saveShopInfo(info);
        // named and typed, no business category yet: the second page, with no way back
        InitialSettingsActivity init = Screens.follow(clickEntry("初始设置"));
        // The flow opens on the second page, and the back button stays hidden even though a page
        // lies before it.
        assertEquals(1, ((ViewFlipper) init.findViewById(R.id.flipper)).getDisplayedChild());
        assertEquals(View.GONE, init.findViewById(R.id.ui_titlebar_back_btn).getVisibility());
        assertEquals("小林", input(init, R.id.layout_shop_title).getText().toString());

        // set up: one page, finished at once
        info.industry = "160050";
        store.saveShopInfo(info);
        init = Screens.follow(clickEntry("初始设置"));
        assertEquals(0, ((ViewFlipper) init.findViewById(R.id.flipper)).getDisplayedChild());
        // With the category stored as well, the header is hidden and one press of next leads
        // straight to the till.
        assertEquals(View.GONE, init.findViewById(R.id.layout_header).getVisibility());
        ((TextView) init.findViewById(R.id.btn_next)).performClick();
        assertEquals(PosActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
    }

    /** 设置 → 其他设置, then the entry named {@code title}; returns the settings screen. */
    MainSetting clickEntry(String title) throws Exception {
        // The till's settings button opens MainSetting, whose last page tab holds the entries
        // tapped here.
        pos.findViewById(R.id.llSetting).performClick();
        MainSetting setting = Screens.follow(pos);
        ViewGroup pages = setting.findViewById(R.id.ll_main_setting_pages);
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        clickText(setting.findViewById(R.id.ll_main_setting_entries), title);
        // The settings screen is returned rather than followed, so a caller can check that nothing
        // was started, as the cashier test does.
        return setting;
    }

    /** Name, the second shop type, 广东省 / 广州市 / 天河区 and the street, as typed and picked. */
    static void fillShopInfo(Activity screen, String name) {
        input(screen, R.id.layout_shop_title).setText(name);
        ((RadioGroup) screen.findViewById(R.id.layout_shop_type).findViewById(R.id.ui_row_options)).getChildAt(1).performClick();
        screen.findViewById(R.id.ui_address_province).performClick();
        choose("广东省");
        screen.findViewById(R.id.ui_address_district).performClick();
        choose("天河区");
        // The city is never picked here; after the province and the district are chosen, it shows
        // 广州市.
        assertEquals("广州市", ((TextView) screen.findViewById(R.id.ui_address_city)).getText().toString());
        input(screen, R.id.layout_detailed_address).setText("体育西路 1 号");
    }

    static EditText input(Activity screen, int row) {
        // Every row reached this way keeps its text field under ui_row_input.
        return screen.findViewById(row).findViewById(R.id.ui_row_input);
    }

    static void tick(Activity screen, int row, String option) {
        // The option is found by its visible text inside the row's options group.
        clickText(screen.findViewById(row).findViewById(R.id.ui_row_options), option);
    }

    static List<String> ticked(Activity screen, int row) {
        ViewGroup options = screen.findViewById(row).findViewById(R.id.ui_row_options);
        List<String> ticked = new ArrayList<>();
        // Labels are collected in child order, and every child is cast to CheckBox, so a group
        // holding any other view type throws ClassCastException.
        for (int i = 0; i < options.getChildCount(); i++) {
            if (((CheckBox) options.getChildAt(i)).isChecked()) {
                ticked.add(((CheckBox) options.getChildAt(i)).getText().toString());
            }
        }
        return ticked;
    }

    /** Clicks the view under {@code parent} that shows exactly {@code text}. */
    static void clickText(View parent, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT finds every view whose text contains the string, ignoring case, so
        // the loop below keeps only an exact match.
        parent.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (text.contentEquals(((TextView) view).getText())) {
                // Only the first exact match is clicked, and the looper is idled so whatever it
                // opens is ready.
                view.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Failing loudly when nothing matches keeps a missing entry from passing silently.
        throw new AssertionError("no " + text);
    }

    /** Picks the item {@code text} in the picker dialog shown last. */
    static void choose(String text) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.ui_option_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item's view is built through the adapter, since the list may not have laid out
            // its rows.
            View item = list.getAdapter().getView(i, null, list);
            // Any | characters are removed from the item's text before it is compared with the
            // wanted option.
            if (text.equals(com.ixsalia.main.PosScreen.text(item).replace("|", ""))) {
                // The index i is passed as both the position and the id.
                list.performItemClick(item, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // When no item matches, the test fails and names the option it was looking for.
        throw new AssertionError("no option " + text);
    }
}
