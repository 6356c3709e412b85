/*
 * Adds a payment method named 购物卡 on the all-payment-methods screen, reached from the 支付设置 page
 * opened from the POS screen, and checks that it becomes the last row of the list. It then starts
 * a sync upload and waits until the server's T_STRING rows for the session's account contain the
 * name. Finally it checks nFieldType and sIsActive on each matching row.
 */
package com.ixsalia.models;

import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.setting.AllPaymentActivity;
import com.ixsalia.setting.SettingPages;
import com.ixsalia.sync.client.SyncSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** 设置 → 支付设置 → 全部支付方式: a payment method added there is recorded for the sync and reaches the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PaymentMethodStoreTest {
    Session session;

    @Before
    public void logIn() throws Exception {
        session = Session.logIn();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void anAddedPaymentMethodIsListedAndSynced() throws Exception {
        MainSetting setting = SettingPages.open(session.openPos(), "支付设置");
        setting.findViewById(R.id.fl_main_setting_page).findViewById(R.id.ll_all_payment_methods).performClick();
        AllPaymentActivity payments = Screens.follow(setting);
        ((EditText) payments.findViewById(R.id.et_new_pay_type)).setText("购物卡");
        payments.findViewById(R.id.tv_add_pay_type).performClick();

        ViewGroup list = payments.findViewById(R.id.ll_all_payment_list);
        // A new method is appended, so it is expected as the last child of the list.
        TextView last = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.tv_pay_type_name);
        assertEquals("购物卡", last.getText().toString());

        // Starts the upload right away; the waitFor below polls the server until the row arrives.
        SyncSession.getInstance().uploadNow();
        waitFor(() -> session.server.rows(Session.PHONE, "T_STRING").toString().contains("购物卡"));
        for (JsonElement row : session.server.rows(Session.PHONE, "T_STRING")) {
            if ("购物卡".equals(row.getAsJsonObject().get("sFieldName").getAsString())) {
                // Only rows whose sFieldName is 购物卡 are checked, and the wait above ensures that
                // at least one of them exists.
                assertEquals("10013 Y", row.getAsJsonObject().get("nFieldType").getAsString() + " "
                        + row.getAsJsonObject().get("sIsActive").getAsString());
            }
        }
    }
}
