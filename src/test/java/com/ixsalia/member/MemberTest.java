/*
 * Tests the member pages reached from the settings page against both the screen and the database.
 * Members are either inserted straight through VipDao by addMember or created in the member list's
 * dialog. One test covers creating and searching members and the detail text. Another records a
 * recharge and a POS sale for a member, reads the member report rows, and fetches the bill page
 * from the session's server. A third checks the English settings fragment. Each test runs against
 * a fresh logged-in Session that is closed afterwards.
 */
package com.ixsalia.member;

import static com.ixsalia.main.PosScreen.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.db.chaininventory.BpartnerChargeDocModel;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.PosScreen;
import com.ixsalia.main.SettlementDialog;
import com.ixsalia.member.bill.MemberBillActivity;
import com.ixsalia.member.report.VipReportActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.setting.SettingMemberEnFragment;
import com.ixsalia.ui.view.RowLayoutView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The member page of the settings (设置 → 会员设置) and what its rows open: the member list with
 * adding and searching members and a member's bill, and the member report.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MemberTest {
    /**
     * Logged-in session used by each test; it is created before the test and closed after it.
     */
    private Session session;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void membersAreAddedWithAPhoneAndFoundByNameOrPhone() throws Exception {
        // 李雷 is inserted directly, so the list holds one member before the dialog adds a second.
        addMember("5002", "李雷", "13700000000");
        Activity setting = MemberPages.openSettings(session);
        // the member function isn't opened for this shop: no card, SMS or mode rows
        View page = setting.findViewById(R.id.member_list_l);
        // Because the member function isn't opened for this shop, the card, SMS and mode rows are
        // all hidden.
        for (int row : new int[]{R.id.ll_member_card_setting, R.id.ll_sms_setting, R.id.ll_member_mode_setting}) {
            assertEquals(View.GONE, page.findViewById(row).getVisibility());
        }
        Screens.shot(setting, "member-0-page");
        page.findViewById(R.id.ll_member_search).performClick();
        MemberListActivity list = Screens.follow(setting);

        list.findViewById(R.id.title_right_text).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        // The dialog's rows by position: 0 is the name, 1 the phone and 2 the card number.
        ViewGroup rows = create.findViewById(R.id.vip_create_rows);
        ((RowLayoutView) rows.getChildAt(0)).getEditText().setText("王芳");
        ((RowLayoutView) rows.getChildAt(2)).getEditText().setText("0012345678");
        // no phone: refused
        View save = create.findViewById(R.id.vip_create_confirm);
        // With no phone the save button is disabled, and clicking it anyway adds no row:
        // T_BPARTNER still holds only 李雷.
        assertFalse(save.isEnabled());
        save.performClick();
        assertEquals(1, rows("select 1 from T_BPARTNER").size());
        ((RowLayoutView) rows.getChildAt(1)).getEditText().setText("13912345678");
        assertTrue(save.isEnabled());
        save.performClick();
        // Idling lets the save finish and the dialog close before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(create.isShowing());
        // addMember writes the phone into sNumber as well, so 李雷's card number equals his phone,
        // while 王芳 keeps the number typed into the dialog.
        assertEquals(Arrays.asList("李雷 13700000000 13700000000", "王芳 13912345678 0012345678"),
                rows("select sName, sContactMobilePhone, sNumber from T_BPARTNER order by _id"));

        ListView members = list.findViewById(R.id.member_list_view);
        assertEquals(2, members.getAdapter().getCount());
        // The phone prefix "1391" finds 王芳 and the name "李" finds 李雷; only 王芳's row shows a level.
        search(list, "1391");
        assertEquals(Arrays.asList("王芳 13912345678 普通会员"), shown(members));
        search(list, "李");
        assertEquals(Arrays.asList("李雷 13700000000"), shown(members));
        search(list, "赵");
        assertEquals(0, members.getAdapter().getCount());
        // A search with no match empties the adapter and shows the empty view instead.
        assertEquals(View.VISIBLE, list.findViewById(R.id.member_list_empty).getVisibility());
        search(list, "");
        // An empty search lists both members again, and position 1 opens 王芳's details, as the text
        // below shows.
        members.performItemClick(null, 1, 1);
        assertEquals("姓名：王芳\n手机号：13912345678\n会员卡号：0012345678\n会员等级：普通会员\n余额：0.00\n积分：0",
                ((TextView) list.findViewById(R.id.member_detail_text)).getText().toString());
        Screens.shot(list, "member-1-list");
    }

    @Test
    public void memberBillAndReportShowTheMembersSaleAndRecharge() throws Exception {
        // Fixed ids let the recharge, the sale and the bill URL all refer to 5001.
        addMember("5001", "王芳", "13912345678");
        addMember("5002", "李雷", "13700000000");
        // a recharge of 100 for 王芳, as the recharge records it
        BpartnerChargeDocModel charges = new BpartnerChargeDocModel(RuntimeEnvironment.getApplication());
        VipDao dao = new VipDao(RuntimeEnvironment.getApplication());
        assertTrue(charges.addChargeDoc(5001, 100, 370004, 100, "", "9001", 0, 0, 0, dao.findById("5001")));
        dao.close();
        charges.close();
        // 王芳 buys 2 可乐 on the POS screen
        PosScreen.addProduct(1001, "可乐", "3.5", "20");
        PosActivity pos = session.openPos();
        // The card-read broadcast carries 王芳's phone, which is also her sNumber; it selects her on
        // the POS screen, so the order below is filed under 5001.
        pos.sendBroadcast(new Intent(MemberHelper.ACTION_CARD_READ).putExtra(MemberHelper.EXTRA_CARD_NUMBER, "13912345678"));
        ShadowLooper.idleMainLooper();
        PosScreen.tapProduct(pos, "可乐");
        // Two 可乐 at 3.5 make the 7 paid in cash.
        PosScreen.tapProduct(pos, "可乐");
        SettlementDialog settlement = PosScreen.openSettlement(pos);
        PosScreen.pay(settlement, "现金", "7");
        PosScreen.confirm(settlement);
        // The wait holds until the order has reached the server account, because the bill page
        // checked at the end is served from there.
        PosScreen.waitFor(() -> session.server.account(Session.PHONE).shop.tables.containsKey("T_PRODUCTDOC_HEADER"));
        // The local order number, looked for later in the bill page.
        String orderNo = rows("select sOrderNo from T_PRODUCTDOC_HEADER where nBPartnerID=5001").get(0);

        Activity setting = MemberPages.openSettings(session);
        setting.findViewById(R.id.member_report).performClick();
        VipReportActivity report = Screens.follow(setting);
        List<String> lines = new ArrayList<>();
        ViewGroup reportRows = report.findViewById(R.id.vip_report_rows);
        for (int i = 0; i < reportRows.getChildCount(); i++) {
            lines.add(MemberPages.text(reportRows.getChildAt(i)));
        }
        // The report has one row per member and a 合计 row. 李雷 shows zeros, and 王芳 carries the 7.00
        // sale and the 100.00 recharge.
        assertEquals(Arrays.asList("王芳 | 13912345678 | 1 | 7.00 | 100.00 | 0.00 | 7",
                "李雷 | 13700000000 | 0 | 0.00 | 0.00 | 0.00 | 0", "合计 | 1 | 7.00 | 100.00"), lines);
        Screens.shot(report, "member-2-report");

        // the bill: the page the cloud serves lists the member's order
        setting.findViewById(R.id.ll_member_search).performClick();
        MemberListActivity list = Screens.follow(setting);
        ((ListView) list.findViewById(R.id.member_list_view)).performItemClick(null, 0, 0);
        list.findViewById(R.id.member_detail_bill).performClick();
        MemberBillActivity bill = Screens.follow(list);
        // Under Robolectric the bill screen's WebView only records the URL it loads. The test
        // therefore checks that the URL points at the session server for bpartner_id=5001, and
        // then fetches the page itself.
        String url = Shadows.shadowOf((WebView) bill.findViewById(R.id.ui_web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(session.server.url() + "member/bill?") && url.contains("bpartner_id=5001"));
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains(orderNo) && page.contains("<p>7.00</p>"));
        }
    }

    @Test
    public void englishChosenAtLoginHostsTheShorterMemberPage() throws Exception {
        // The language has to be set before the settings page opens; the page then hosts
        // SettingMemberEnFragment, whose member_list row opens the same MemberListActivity.
        new com.ixsalia.db.prefs.IxsaliaPreferenceManager(RuntimeEnvironment.getApplication()).setLanguage("en");
        Activity setting = MemberPages.openSettings(session);
        assertTrue(((androidx.fragment.app.FragmentActivity) setting).getSupportFragmentManager()
                .findFragmentById(R.id.fl_main_setting_page) instanceof SettingMemberEnFragment);
        setting.findViewById(R.id.member_list).performClick();
        assertEquals(MemberListActivity.class, Screens.follow(setting).getClass());
    }

    // ------------------------------------------------------------------ helpers

    static void addMember(String id, String name, String phone) {
        // Inserts a member row straight into the database with the given _id and the current shop,
        // using the phone as both card number and mobile; a failed save fails the calling test.
        VipDao members = new VipDao(RuntimeEnvironment.getApplication());
        members.putValue("_id", id);
        members.putValue("nShopID", members.getShopId());
        members.putValue("sName", name);
        members.putValue("sNumber", phone);
        members.putValue("sContactMobilePhone", phone);
        assertTrue(members.save());
        members.close();
    }

    /**
     * Types the text into the search field and presses the search button.
     */
    private static void search(Activity list, String text) {
        ((EditText) list.findViewById(R.id.member_list_search_input)).setText(text);
        list.findViewById(R.id.member_list_search).performClick();
    }

    private static List<String> shown(ListView list) {
        // Builds each adapter row through getView and reads its text, so the result is what the
        // list would display.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(MemberPages.text(list.getAdapter().getView(i, null, list)));
        }
        return shown;
    }
}
