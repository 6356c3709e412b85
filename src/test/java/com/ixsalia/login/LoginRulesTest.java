/*
 * Tests the rules under the login jobs, using a per-test CloudServer and the helpers of
 * LoginJobsTest. The rules cover where a first login gets the shop's data, a server that answers
 * slowly, full storage, and a refused login that meets a deactivated local account. Each test
 * drives LoginActivity the same way and then checks the server's recorded requests, the local
 * database and the latest login log session.
 */
package com.ixsalia.login;

import static com.ixsalia.login.LoginJobsTest.MD5;
import static com.ixsalia.login.LoginJobsTest.EXPIRY;
import static com.ixsalia.login.LoginJobsTest.NOTICE;
import static com.ixsalia.login.LoginJobsTest.PASSWORD;
import static com.ixsalia.login.LoginJobsTest.PHONE;
import static com.ixsalia.login.LoginJobsTest.logIn;
import static com.ixsalia.login.LoginJobsTest.logInExpectingNoDialog;
import static com.ixsalia.login.LoginJobsTest.openLogin;
import static com.ixsalia.login.LoginJobsTest.press;
import static com.ixsalia.login.LoginJobsTest.register;
import static com.ixsalia.login.LoginJobsTest.text;
import static com.ixsalia.login.LoginJobsTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import cloud.storage.oss.OssClient;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.loginlog.LoginLogEntry;
import com.ixsalia.db.loginlog.LoginLogRepository;
import com.ixsalia.db.sync.MonthDbSync;
import com.ixsalia.login.view.LoginActivity;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.rhodolite.R;
import com.ixsalia.server.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/** The rules and error paths the login jobs rest on: where the data comes from, slow and refused logins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LoginRulesTest {
    /**
     * Started in each test. Setting its URL in the AppPaths property and resetting AppPaths points
     * the app at it.
     */
    CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudServer.start("城东服务商", "13912345678");
        System.setProperty(AppPaths.SERVER_PROPERTY, server.url());
        AppPaths.INSTANCE.reset();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(AppPaths.SERVER_PROPERTY);
    }

    @Test
    public void firstLoginTakesTheShopFromStorageWhenItHoldsAMonthlyBackup() throws Exception {
        LoginActivity login = openLogin();
        register(login, PHONE, PASSWORD);
        File backup = File.createTempFile("backup", ".json");
        // A monthly backup in the form the restore reads: the shop id plus tables of rows, here a
        // single product.
        Files.write(backup.toPath(), ("{\"shop_id\":\"10001\",\"tables\":{\"T_PRODUCT\":"
                + "[{\"_id\":7,\"nShopID\":10001,\"sProductName\":\"棉麻衬衫\",\"fSalePrice\":129.0}]}}").getBytes(StandardCharsets.UTF_8));
        // Uploaded under the object name for shop 10001 and month 202612, so the first login finds
        // a backup in storage.
        new OssClient(RuntimeEnvironment.getApplication()).upload(MonthDbSync.BUCKET, MonthDbSync.objectName("10001", "202612"), backup.getPath());

        logIn(login, PHONE, PASSWORD, EXPIRY);
        // One sync login and no backup-server download: the shop came from storage, unlike the
        // second sync login in LoginJobsTest.
        assertEquals(1, server.received("/api/sync/login").size());
        assertEquals(0, server.received("/api/backup/download").size());
        try (Cursor product = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                "select sProductName, fSalePrice from T_PRODUCT where _id=7 and nShopID=10001", null)) {
            assertTrue(product.moveToFirst());
            assertEquals("棉麻衬衫", product.getString(0));
            assertEquals(129.0, product.getDouble(1), 0);
        }
    }

    @Test
    public void aLoginStillRunningAfterThirtySecondsPromptsTheHelpMenu() throws Exception {
        LoginActivity login = openLogin();
        register(login, PHONE, PASSWORD);
        // the stand-in answers under its own lock: while it is held, the login waits for the server
        Dialog before = ShadowDialog.getLatestDialog();
        synchronized (server) {
            press(login, PHONE, PASSWORD);
            // Moves the main looper on 30 simulated seconds while the server is blocked, so the
            // slow-login timer fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals("登录时间较长，可切换网络线路或查看登录日志", ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        }
        // Once the lock is released the login completes and reaches the expiry notice.
        waitForDialog(before, EXPIRY);
        assertTrue(LoginLogRepository.queryLatestSession().stream()
                .anyMatch(e -> e.getEvent().equals("SLOW_LOGIN_WARNING") && e.getStatus() == 2));
    }

    @Test
    public void aFullStorageStopsTheLoginBeforeAnyRequest() throws Exception {
        // /proc has no free space: the device's storage is full
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/proc"));
        LoginActivity login = openLogin();
        press(login, PHONE, PASSWORD);

        // The warning is read right after the press, without waiting, because the check runs on
        // the device before any request.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("设备存储空间不足100MB，登录后可能无法保存数据。请清理数据后重试登录。", text(warning, NOTICE));
        assertTrue(login.findViewById(R.id.l_login).isClickable());
        assertEquals(0, server.received("/api/sync/login").size());
        List<LoginLogEntry> log = LoginLogRepository.queryLatestSession();
        // Entry 0 is the start of the attempt, entry 1 the storage check with status 3, and entry
        // 2 the failure.
        assertEquals("STORAGE_CHECK", log.get(1).getEvent());
        assertEquals(3, log.get(1).getStatus());
        assertEquals("LOGIN_FAILED", log.get(2).getEvent());
    }

    @Test
    public void aDeactivatedLocalAccountIsNotUsedWhenTheServerTurnsTheLoginAway() throws Exception {
        LoginActivity login = openLogin();
        register(login, PHONE, PASSWORD);
        logIn(login, PHONE, PASSWORD, EXPIRY).dismiss();
        // Marks the stored account inactive, matching it by phone and by the password value the
        // first login stored.
        IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().execSQL(
                "update T_USER set sIsActive='N' where sUserPhone=? and sUserPassword=?", new Object[]{PHONE, MD5});
        server.setLoginBusy(true);

        logInExpectingNoDialog(login, PHONE, PASSWORD);
        // Two refused logins. In LoginJobsTest the second one falls back to the local account,
        // which is now inactive.
        logInExpectingNoDialog(login, PHONE, PASSWORD);
        assertEquals(2, server.received("/api/user/login").size());
        assertEquals("本地账号验证失败，请联网后重新登录", ((TextView) login.findViewById(R.id.tvErrorLog)).getText().toString());
        // The one expiry check comes from the first login; the refused attempts never got that
        // far.
        assertEquals(1, server.received("/api/shop/login-check").size());
    }
}
