package com.ixsalia.rhodolite;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.login.LoginJobsTest;
import com.ixsalia.login.view.LoginActivity;
import com.ixsalia.main.PosActivity;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.server.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Test helper: a logged-in shop behind the expiry gate. Starts the server stand-in, points the app
 * at it, registers an account and logs in through the login screen (which keeps the local account
 * and the shop in the database and preferences, then stops at the expiry dialog), so screens behind
 * login can be started directly.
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
        CloudServer server = CloudServer.start();
        System.setProperty(AppPaths.SERVER_PROPERTY, server.url());
        AppPaths.INSTANCE.reset();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginJobsTest.register(login.get(), PHONE, PASSWORD);
        LoginJobsTest.logIn(login.get(), PHONE, PASSWORD, R.id.seller_value).dismiss();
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
