/*
 * Each test logs in afresh and keeps the logged-in account's shop from the session's server. The
 * shop's fields (activated cards, member settings, SMS orders, SMS left, sent SMS) are what the
 * asserts read back, alongside toasts and list rows. Background work is awaited by polling with
 * PosScreen.waitFor on a toast, a visibility or a list count. The card test seeds two members, the
 * SMS setting test toggles two options and starts a purchase, and the notice test queues 21 failed
 * notices before opening their detail list.
 */
package com.ixsalia.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.main.PosScreen;
import com.ixsalia.member.setting.MemberRankDiscountManager;
import com.ixsalia.member.setting.VipCardsSettingsActivity;
import com.ixsalia.member.setting.VipSmsSettingActivity;
import com.ixsalia.member.setting.notice.NoticeSmsDetailActivity;
import com.ixsalia.member.setting.sms.AlipayQrCodeDialog;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.server.CloudServer;
import com.ixsalia.sms.send.SmsHelper;
import com.ixsalia.sms.send.SmsParams;
import com.ixsalia.ui.container.LayoutLeftTextRightCheckbox;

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

/**
 * Member cards and member SMS. Their rows on the member page show only once the shop has opened the
 * member function, which the cloud stand-in never grants: their screens are started behind it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MemberCardsSmsTest {
    private Session session;
    private CloudServer.Shop shop;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        // Server-side state of the shop behind Session.PHONE, which all three tests assert on.
        shop = session.server.account(Session.PHONE).shop;
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void cardIsActivatedOnceAndAReturnedCardNot() throws Exception {
        MemberTest.addMember("5001", "王芳", "0012345678");
        MemberTest.addMember("5002", "李雷", "0087654321");
        // After this update the list is expected to show 5002's card as 会员卡已退卡, which decides the
        // outcome of the third click below.
        IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().execSQL("update T_BPARTNER set nSpareField1 = 380004 where _id = 5002");
        VipCardsSettingsActivity cards = Robolectric.buildActivity(VipCardsSettingsActivity.class).setup().get();
        ListView list = cards.findViewById(R.id.vip_cards_list);
        // Rows read as card number, name and card state, in the order the members were added.
        assertEquals("0012345678 王芳 正常", MemberPages.text(list.getAdapter().getView(0, null, list)));
        assertEquals("0087654321 李雷 会员卡已退卡", MemberPages.text(list.getAdapter().getView(1, null, list)));
        Screens.shot(cards, "member-5-cards");

        // The first click on 5001 sends one activate request carrying its id and succeeds.
        list.performItemClick(null, 0, 0);
        PosScreen.waitFor(() -> "会员卡激活成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("5001", session.server.received("/api/member/activate").get(0).get("id"));
        // Clicking it again still sends a request, the second one counted below, but the answer is
        // that the card is already active.
        list.performItemClick(null, 0, 0);
        PosScreen.waitFor(() -> "会员卡已激活".equals(ShadowToast.getTextOfLatestToast()));
        // a returned card isn't sent
        list.performItemClick(null, 1, 1);
        // No wait is needed here because the toast shows at once; the request count stays at 2, so
        // nothing reached the server.
        assertEquals("会员卡已退卡", ShadowToast.getTextOfLatestToast());
        assertEquals(2, session.server.received("/api/member/activate").size());
        // Only 5001 is kept as activated, despite its two requests.
        assertEquals(1, shop.activatedCards.size());
    }

    @Test
    public void smsNoticesAreSwitchedOnAndAPurchaseStaysUnpaid() throws Exception {
        VipSmsSettingActivity sms = Robolectric.buildActivity(VipSmsSettingActivity.class).setup().get();
        // sms_content turns visible once the settings are loaded; clicking the options earlier
        // could act on a page that is not filled yet.
        PosScreen.waitFor(() -> sms.findViewById(R.id.sms_content).getVisibility() == View.VISIBLE);
        assertEquals("剩余短信：0 条", MemberPages.text(sms.findViewById(R.id.sms_count)));
        ((LayoutLeftTextRightCheckbox) sms.findViewById(R.id.sms_option_a)).performClick();
        ((LayoutLeftTextRightCheckbox) sms.findViewById(R.id.sms_option_b)).performClick();
        // title_right_text saves, and the toast marks the save as done.
        sms.findViewById(R.id.title_right_text).performClick();
        PosScreen.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // kept by the cloud, and by the till, whose settlement reads them to send the notice
        assertTrue(shop.member.get("isOpenSMSNotice").getAsBoolean() && shop.member.get("isMemberConsumeNoticed").getAsBoolean());
        assertFalse(shop.member.get("isMemberRechargeNoticed").getAsBoolean());
        // The till's own copy is checked too, read through MemberRankDiscountManager.
        assertTrue(MemberRankDiscountManager.getInstance().getBoolean("isMemberConsumeNoticed"));
        Screens.shot(sms, "member-6-sms");

        // buying 1000 SMS: the QR code shows, the order stays unpaid and no SMS are added
        sms.findViewById(R.id.sms_buy).performClick();
        PosScreen.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The package list sits in the dialog that sms_buy opened; row 0 is 1000 SMS at ¥100.00.
        ListView packages = ShadowDialog.getLatestDialog().findViewById(R.id.ui_option_list);
        assertEquals("1000 条 ¥100.00", MemberPages.text(packages.getAdapter().getView(0, null, packages)));
        packages.performItemClick(null, 0, 0);
        Dialog pay = ShadowDialog.getLatestDialog();
        // Picking the package makes the Alipay QR code dialog the latest dialog.
        assertTrue(pay instanceof AlipayQrCodeDialog);
        PosScreen.waitFor(() -> pay.findViewById(R.id.iv_qrcode).getVisibility() == View.VISIBLE);
        assertEquals(1, shop.smsOrders.size());
        assertEquals("100.00", shop.smsOrders.get(0).get("total_amount").getAsString());
        assertFalse(shop.smsOrders.get(0).get("paid").getAsBoolean());
        // The shop's SMS count stays 0 because the order is never paid.
        assertEquals(0, shop.smsLeft);
    }

    @Test
    public void noticeSmsAreListedPageByPageAndAFailedOneResentInVain() throws Exception {
        // 21 payment notices to one member today, none sent: the shop has no SMS
        SmsParams params = new SmsParams();
        // The same number is passed to the detail screen below as extra_member_phone.
        params.mobilenum = "13912345678";
        params.payamount = "7.0";
        params.balanceamount = "43.0";
        params.giftamount = "0";
        params.service_type = "15";
        // Each of the 21 sends fails, since the shop has 0 SMS, yet the server's sms list counts
        // every one.
        for (int i = 0; i < 21; i++) {
            new SmsHelper(RuntimeEnvironment.getApplication()).sendSms(RuntimeEnvironment.getApplication(), params, false);
        }
        // extra_send_date is the current time, matching the notices just queued today.
        NoticeSmsDetailActivity detail = Robolectric.buildActivity(NoticeSmsDetailActivity.class, new Intent()
                .putExtra("extra_member_phone", "13912345678").putExtra("extra_send_date", System.currentTimeMillis())).setup().get();
        ListView list = detail.findViewById(R.id.notice_sms_list);
        // A count of 21 means 20 notices plus the 加载更多 row at index 20.
        PosScreen.waitFor(() -> list.getAdapter().getCount() == 21);
        // A row shows the type, two fields, the failure and its reason, then the message text and
        // the resend button.
        assertTrue(MemberPages.text(list.getAdapter().getView(0, null, list)), MemberPages.text(list.getAdapter().getView(0, null, list)).matches(
                "通知短信 \\S+ \\S+ 发送失败 短信条数不足 \\| 【小林服装店】您本次消费7.0元，余额43.0元 \\| 重发"));
        // 20 a page: the 21st comes with 加载更多 at the end of the list
        View more = list.getAdapter().getView(20, null, list);
        assertEquals("加载更多", MemberPages.text(more));
        more.performClick();
        // After the second page loads the count is 22: 21 notices plus the load-more row, which is
        // now hidden.
        PosScreen.waitFor(() -> list.getAdapter().getCount() == 22);
        assertEquals(View.GONE, more.getVisibility());
        Screens.shot(detail, "member-7-notice-sms");

        // Resending the first notice fails again for lack of SMS.
        list.getAdapter().getView(0, null, list).findViewById(R.id.notice_sms_item_resend).performClick();
        PosScreen.waitFor(() -> "短信条数不足".equals(ShadowToast.getTextOfLatestToast()));
        // 22 is the 21 first sends plus the one resend.
        assertEquals(22, shop.sms.size());
    }
}
