/*
 * Drives the 支付设置 page of the settings screen under Robolectric at a 1280×800 landscape size,
 * checking what its rows open and what they save. Each test logs in, opens the POS screen and
 * selects the page through SettingPages.open, so every click lands on a row of that page. The
 * tests write to the shared LQKConfiguration singleton, and tearDown puts back fixed values before
 * the session closes, so the tests see the same Alipay type and broadcast switches whatever their
 * order.
 */
package com.ixsalia.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.main.PosActivity;
import com.ixsalia.pos.BindingAlipayHelp;
import com.ixsalia.pos.PayTypeSelectSpecific;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** 设置 → 支付设置: its rows, the Alipay / WeChat collection type and the arrival broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentSettingsTest {
    /**
     * Created by logging in during setUp and closed in tearDown; it supplies the POS screen that
     * the settings are reached from.
     */
    Session session;
    /**
     * The settings screen with 支付设置 already selected; SettingPages.click looks rows up inside its
     * page container.
     */
    MainSetting setting;

    @Before
    public void setUp() throws Exception {
        session = Session.logIn();
        PosActivity pos = session.openPos();
        // open throws an AssertionError when no tab carries exactly this title, so a renamed tab
        // fails every test here during setup.
        setting = SettingPages.open(pos, "支付设置");
    }

    @After
    public void tearDown() {
        // Each configuration value a test may change is reset to the value written here, because
        // LQKConfiguration.getInstance is shared by all tests in the run.
        LQKConfiguration.getInstance().setAlipayPayType(-1);
        LQKConfiguration.getInstance().setAmountBroadcastEnabled(true);
        LQKConfiguration.getInstance().setAmountBroadcastVoiceEnabled(false);
        session.close();
    }

    @Test
    public void alipayCollectionTypeIsPickedAndSaved() throws Exception {
        Screens.shot(setting, "setting-payment");
        SettingPages.click(setting, R.id.ll_all_payment_methods);
        AllPaymentActivity payments = Screens.follow(setting);
        ViewGroup list = payments.findViewById(R.id.ll_all_payment_list);
        // The first payment method's type-setting link is hidden, while the third entry's link is
        // clicked next, so the list index decides which method gets configured.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_pay_type_setting).getVisibility());
        list.getChildAt(2).findViewById(R.id.tv_pay_type_setting).performClick();
        AlipayWeChatActivity alipay = Screens.follow(payments);
        // A fresh Alipay screen shows 支付宝 as its type and 未绑定 for the account before anything is
        // chosen.
        assertEquals("支付宝", ((TextView) alipay.findViewById(R.id.tv_payType)).getText().toString());
        assertEquals("未绑定", ((TextView) alipay.findViewById(R.id.tv_account)).getText().toString());

        alipay.findViewById(R.id.alipay_account_l).performClick();
        assertEquals(BindingAlipayHelp.class, Screens.follow(alipay).getClass());

        alipay.findViewById(R.id.alipay_type_l).performClick();
        // The type row starts an activity for a result, which Robolectric doesn't run, so the
        // request intent is taken from the shadow to build the picker by hand and feed its answer
        // back.
        Intent request = Shadows.shadowOf(alipay).getNextStartedActivityForResult().intent;
        assertTrue(request.getBooleanExtra("isAlipay", false));
        // The picker is created from the captured intent, carrying isAlipay=true, and taken
        // through setup.
        PayTypeSelectSpecific select = org.robolectric.Robolectric.buildActivity(PayTypeSelectSpecific.class, request).setup().get();
        ViewGroup options = select.findViewById(R.id.ll_pay_type_specific);
        assertEquals("支付宝条码", ((TextView) options.getChildAt(1)).getText().toString());
        options.getChildAt(1).performClick();
        // Choosing the second option, 支付宝条码, finishes the picker at once.
        assertTrue(select.isFinishing());
        // The picker's result intent is delivered to the Alipay screen as RESULT_OK, and that
        // delivery is what changes its type label.
        Shadows.shadowOf(alipay).receiveResult(request, Activity.RESULT_OK, Shadows.shadowOf(select).getResultIntent());
        assertEquals("支付宝条码", ((TextView) alipay.findViewById(R.id.alipay_type)).getText().toString());
        Screens.shot(alipay, "setting-alipay-type");

        // The title bar's right text saves; afterwards the auth status reads 1 and the screen
        // finishes.
        alipay.findViewById(R.id.title_right_text).performClick();
        assertEquals(1, LQKConfiguration.getInstance().getAlipayAuthStatus());
        assertTrue(alipay.isFinishing());
    }

    @Test
    public void arrivalBroadcastIsSavedAndItsVoiceRowFollowsTheSwitch() throws Exception {
        SettingPages.click(setting, R.id.amount_broadcast_setting);
        AmountBroadcastingSettingActivity broadcast = Screens.follow(setting);
        View voiceRow = broadcast.findViewById(R.id.ll_account_voice_switch);
        // tearDown leaves the broadcast switch on, which is why the voice row starts out visible.
        assertEquals(View.VISIBLE, voiceRow.getVisibility());
        // The voice row is toggled while it is still visible; turning the broadcast switch off
        // afterwards hides it.
        voiceRow.performClick();
        broadcast.findViewById(R.id.ll_amount_broadcast_switch).performClick();
        assertEquals(View.GONE, voiceRow.getVisibility());
        broadcast.findViewById(R.id.title_right_text).performClick();
        // Saving stores both switches: voice broadcast reads off and account voice reads on.
        assertFalse(LQKConfiguration.getInstance().isVoiceBroadcastEnabled());
        assertTrue(LQKConfiguration.getInstance().getAccountVoiceEnabled());
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        // Each pair holds a row id on the page and the activity class that tapping it must start;
        // the page stays selected, so the rows are tapped in turn on the same screen.
        Object[][] rows = {
                {R.id.pos_merchant_collection_account_payment_l, MerchantCollectionAccountPaymentActivity.class},
                {R.id.ll_all_payment_methods, AllPaymentActivity.class},
                {R.id.amount_broadcast_setting, AmountBroadcastingSettingActivity.class},
        };
        for (Object[] row : rows) {
            SettingPages.click(setting, (Integer) row[0]);
            // Only the class is compared, not the started screen's contents.
            assertEquals(row[1], Screens.follow(setting).getClass());
        }
        // zero-rating shows only for a shop the cloud enabled it for
        assertEquals(View.GONE, setting.findViewById(R.id.ll_zero_rating).getVisibility());
    }

    @Test
    public void memberRechargeDefaultPaymentIsSetUnderTheOtherSettings() throws Exception {
        // The last tab is chosen by position rather than title; its entries are then searched for
        // 支付方式设置.
        ViewGroup pages = setting.findViewById(R.id.ll_main_setting_pages);
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        ViewGroup entries = setting.findViewById(R.id.ll_main_setting_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            // contentEquals compares the CharSequence from getText directly, and every entry with
            // exactly this text is clicked.
            if ("支付方式设置".contentEquals(((TextView) entries.getChildAt(i)).getText())) {
                entries.getChildAt(i).performClick();
            }
        }
        SettingDefaultPayTypeActivity payType = Screens.follow(setting);
        payType.findViewById(R.id.ll_member_recharge_default_payment).performClick();
        // One tap on the member recharge row makes online payment the default, as read back from
        // the database helper.
        assertTrue(RootApplication.getDbHelper().isMemberRechargeDefaultOnlinePayment());
    }
}
