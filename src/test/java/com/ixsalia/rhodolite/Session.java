package com.ixsalia.rhodolite;

import android.app.Dialog;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.login.LoginJobsTest;
import com.ixsalia.login.view.AgreementActivity;
import com.ixsalia.login.view.LoginActivity;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.RealTimeSync;
import com.ixsalia.pos.PosDownloaderAfterLogin;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.server.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test helper: a logged-in shop behind the expiry gate. Starts the server stand-in, points the app
 * at it, registers an account and logs in through the login screen (which keeps the local account
 * and the shop in the database and preferences, then stops at the expiry dialog), then runs the
 * login's steps after that gate as for a paid shop, accepts the service agreement and lets the
 * shop's data download, so screens behind login can be started directly.
 */
public final class Session {
    public static final String PHONE = "13800001111";
    public static final String PASSWORD = "pw1234";

    public final CloudServer server;

    private Session(CloudServer server) {
        this.server = server;
    }

    public static Session logIn() throws Exception {
        // each test is a fresh install, but the app keeps its configuration for the life of the process
        Field configuration = LQKConfiguration.class.getDeclaredField("instance");
        configuration.setAccessible(true);
        configuration.set(null, null);
        RealTimeSync.INSTANCE.cancelUpload();
        CloudServer server = CloudServer.start();
        System.setProperty(AppPaths.SERVER_PROPERTY, server.url());
        AppPaths.INSTANCE.reset();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginJobsTest.register(login.get(), PHONE, PASSWORD);
        Dialog expiry = LoginJobsTest.logIn(login.get(), PHONE, PASSWORD, R.id.seller_value);
        expiry.dismiss();
        // past the expiry gate as a paid shop would be: the login's own steps after it, and its
        // cloud service check passed where the stand-in answers that service as unpaid
        Method goNextPage = LoginActivity.class.getDeclaredMethod("goNextPage");
        goNextPage.setAccessible(true);
        goNextPage.invoke(login.get());
        Dialog fee = LoginJobsTest.waitForDialog(expiry, com.ixsalia.infrastructure.R.id.dialog_message);
        fee.dismiss();
        login.get().cloudServiceCheckPass();
        LoginJobsTest.waitFor(login.get()::isFinishing);
        // the service agreement, accepted, then the shop's data downloaded before the till opens
        AgreementActivity agreement = Screens.follow(login.get());
        agreement.findViewById(R.id.ly_agree).performClick();
        agreement.findViewById(R.id.bt_agree).performClick();
        PosDownloaderAfterLogin download = Screens.follow(agreement);
        LoginJobsTest.waitFor(download::isFinishing);
        Shadows.shadowOf(download).getNextStartedActivity();
        login.pause().stop().destroy();
        return new Session(server);
    }

    public PosActivity openPos() {
        PosActivity pos = Robolectric.buildActivity(PosActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return pos;
    }

    public void close() {
        server.stop();
        System.clearProperty(AppPaths.SERVER_PROPERTY);
    }
}
