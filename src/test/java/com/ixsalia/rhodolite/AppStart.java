package com.ixsalia.rhodolite;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.ixsalia.login.view.LoginActivity;
import com.ixsalia.login.view.RegisterAccountActivity;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.pos.intro.IntroActivity;
import com.ixsalia.server.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Starts the program as a user would, against the server stand-in: the launcher (IntroActivity),
 * through the intro to the login screen; registers an account and logs in: the first login
 * downloads the shop, keeps the account and stops at the shop-expiry dialog (the stand-in grants no
 * paid service). Prints each visible activity or dialog and saves its screenshot under
 * target/screens/.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        CloudServer server = CloudServer.start();
        System.setProperty(AppPaths.SERVER_PROPERTY, server.url());
        AppPaths.INSTANCE.reset();
        System.out.println("server stand-in: " + server.url());
        try {
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            show(intro, "1-intro");
            // The user pages through the slides; the last press is "done".
            while (!intro.isFinishing()) {
                intro.findViewById(R.id.intro_next).performClick();
            }
            LoginActivity login = Screens.follow(intro);
            show(login, "2-login");

            login.findViewById(R.id.tv_register).performClick();
            RegisterAccountActivity register = Screens.follow(login);
            type(register, R.id.et_register_phone, "13800001111");
            type(register, R.id.et_register_password, "pw1234");
            type(register, R.id.et_register_confirm, "pw1234");
            type(register, R.id.et_register_shop_name, "小林服装店");
            show(register, "3-register");
            register.findViewById(R.id.bt_register).performClick();
            waitFor(register::isFinishing);

            show(logIn(login), "4-shop-expiry");
            System.out.println("stand-in received:");
            for (CloudServer.Received request : server.received()) {
                System.out.println("  " + request.method + " " + request.path);
            }
        } finally {
            server.stop();
            System.clearProperty(AppPaths.SERVER_PROPERTY);
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses login with the phone and password typed before, and waits for the dialog it stops at. */
    private static Dialog logIn(LoginActivity login) throws Exception {
        type(login, R.id.actv_l_phone, "13800001111");
        type(login, R.id.l_password, "pw1234");
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.l_login).performClick();
        // the login ends at the shop-expiry dialog with the dealer's name and phone
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != before && latest.isShowing() && latest.findViewById(R.id.seller_value) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("visible: " + activity.getClass().getName() + "  screenshot: " + Screens.shot(activity, name));
    }

    private static void show(Dialog dialog, String name) throws Exception {
        System.out.println("visible: dialog " + dialog.getClass().getName() + " over the login screen  screenshot: "
                + Screens.shot(dialog, name));
    }
}
