/*
 * Drives the login screen end to end in Robolectric against a CloudServer started for each test,
 * whose URL is set through the AppPaths system property before the test and removed after it. Each
 * test opens LoginActivity and usually registers an account through the register page. It then
 * presses login and waits for the dialog or error line the attempt ends at. Finally it checks the
 * requests the server recorded, the T_USER rows, the login log, shared preferences and the dialogs
 * shown. The static helpers at the end are shared with LoginRulesTest. waitFor is the loop they
 * all rest on: it keeps idling the main looper so that background replies get posted back.
 */
package com.ixsalia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.cloudservice.check.CloudServiceCheckPresenter;
import com.ixsalia.cloudservicefee.CloudServiceFeeActivity;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.loginlog.LoginLogEntry;
import com.ixsalia.db.loginlog.LoginLogRepository;
import com.ixsalia.login.view.DownloadPromoDialog;
import com.ixsalia.login.view.LoginActivity;
import com.ixsalia.login.view.LoginLogActivity;
import com.ixsalia.login.view.RegisterAccountActivity;
import com.ixsalia.network.service.DownloadApkService;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.server.CloudServer;
import com.ixsalia.setting.dns.ChangeDnsActivity;
import com.ixsalia.setting.dns.DnsSettings;
import com.ixsalia.util.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The login jobs, run from the login screen against the server stand-in: registering, the first
 * login on a fresh install, wrong input, logging in again with the local account, and where each
 * stops for a shop that has no paid service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LoginJobsTest {
    static final String PHONE = "13800001111";
    static final String PASSWORD = "pw1234";
    /**
     * The value the tests expect to be sent to the server and stored in T_USER when PASSWORD is
     * typed.
     */
    static final String MD5 = "da0cc0d2a8e07b7fb902836e5a415c54";
    /** a view of the cloud-service notice (ConfirmDialog) and of the shop expiry notice */
    static final int NOTICE = com.ixsalia.infrastructure.R.id.dialog_message;
    /**
     * Both ids are passed to logIn and waitForDialog as the view that tells which dialog the login
     * stopped at.
     */
    static final int EXPIRY = R.id.seller_value;

    /**
     * Started fresh in each test by startServer. It records every request so tests can count and
     * inspect them by path.
     */
    CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudServer.start("城东服务商", "13912345678");
        // The app is pointed at this server, and reset is called after setting the property so
        // that the new URL takes effect.
        System.setProperty(AppPaths.SERVER_PROPERTY, server.url());
        AppPaths.INSTANCE.reset();
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps the next test from pointing at this stopped server.
        System.clearProperty(AppPaths.SERVER_PROPERTY);
    }

    @Test
    public void registerSendsTheAccountToTheServer() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.tv_register).performClick();
        RegisterAccountActivity register = Screens.follow(login);
        fillRegister(register, PHONE, PASSWORD, "小林服装店");
        register.findViewById(R.id.bt_register).performClick();
        // Registration answers in the background; the page finishing is the sign the server
        // accepted it.
        waitFor(register::isFinishing);

        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
        CloudServer.Received sent = server.received("/api/user/register").get(0);
        assertEquals(PHONE, sent.get("phone"));
        assertEquals(MD5, sent.get("password"));
        assertEquals("小林服装店", sent.get("shop_name"));
        // The first registered shop gets id 10001; the later shop_id checks in these tests rely on
        // that number.
        assertEquals(10001, server.account(PHONE).shop.id);

        // the same phone again: the server's message shows on the register screen
        login.findViewById(R.id.tv_register).performClick();
        RegisterAccountActivity again = Screens.follow(login);
        fillRegister(again, PHONE, "other1", "另一家店");
        again.findViewById(R.id.bt_register).performClick();
        TextView error = again.findViewById(R.id.tv_register_error);
        // The test waits on the error text rather than on finishing, because a failed registration
        // leaves the page open.
        waitFor(() -> error.getText().length() > 0);
        assertEquals("注册失败：手机号 " + PHONE + " 已注册", error.getText().toString());
    }

    @Test
    public void firstLoginDownloadsTheShopKeepsTheAccountAndStopsAtTheShopExpiryNotice() throws Exception {
        LoginActivity login = openLogin();
        register(login, PHONE, PASSWORD);
        // logIn returns once a new dialog holding the expiry view is showing.
        Dialog expiry = logIn(login, PHONE, PASSWORD, EXPIRY);

        // sync login, OSS has no backup of the new shop, so the backup server after a second sync login
        assertEquals(2, server.received("/api/sync/login").size());
        assertEquals(MD5, server.received("/api/sync/login").get(0).get("password"));
        assertEquals("10001", server.received("/api/backup/download").get(0).get("shop_id"));
        try (Cursor user = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                "select _id, nShopID, sUserPassword, sIsActive from T_USER where sUserPhone=?", new String[]{PHONE})) {
            assertEquals(1, user.getCount());
            user.moveToFirst();
            // Exactly one T_USER row, with _id 1: the downloaded account became the first local
            // user.
            assertEquals(1, user.getLong(0));
            assertEquals(10001, user.getLong(1));
            assertEquals(MD5, user.getString(2));
            assertEquals("Y", user.getString(3));
        }
        assertEquals("10001", login.getSharedPreferences("settings", 0).getString("shop_id", ""));
        // No settings value equals the typed password, so the plain password is not kept among the
        // preferences.
        assertFalse(login.getSharedPreferences("settings", 0).getAll().containsValue(PASSWORD));
        // the shop's service has ended: the expiry check stops the login before anything else
        assertEquals("10001", server.received("/api/shop/login-check").get(0).get("shop_id"));
        assertEquals("城东服务商", text(expiry, R.id.seller_value));
        assertTrue(server.received("/api/cloud-service/check").isEmpty());
        // The login screen is still open, because the expiry notice holds the login.
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongOrEmptyInputShowsInTheErrorLine() throws Exception {
        LoginActivity login = openLogin();
        register(login, PHONE, PASSWORD);
        TextView errorLine = login.findViewById(R.id.tvErrorLog);

        // Each call waits until the login button is clickable again, taken as the sign that the
        // attempt ended without a dialog.
        logInExpectingNoDialog(login, PHONE, "wrong1");
        assertEquals("密码错误，请重新输入", errorLine.getText().toString());
        logInExpectingNoDialog(login, "13800002222", PASSWORD);
        assertEquals("该手机号未注册，请核对后重新输入", errorLine.getText().toString());
        // The wrong password and the unknown phone each reached the server as one sync login.
        assertEquals(2, server.received("/api/sync/login").size());

        logInExpectingNoDialog(login, PHONE, "");
        assertEquals("手机号和密码不能为空", errorLine.getText().toString());
        // Still 2: an empty password is turned down on the device before any request.
        assertEquals(2, server.received("/api/sync/login").size());
    }

    @Test
    public void loginWithTheLocalAccountStopsAtTheShopExpiryNotice() throws Exception {
        LoginActivity login = openLogin();
        register(login, PHONE, PASSWORD);
        // The first login creates the local account. The second login, below, goes through
        // /api/user/login with that account instead of the sync login.
        logIn(login, PHONE, PASSWORD, EXPIRY).dismiss();

        Dialog expiry = logIn(login, PHONE, PASSWORD, EXPIRY);
        CloudServer.Received sent = server.received("/api/user/login").get(0);
        assertEquals(PHONE, sent.get("userName"));
        assertEquals("10001", sent.get("shopID"));
        // One expiry check per login, and there were two logins.
        assertEquals(2, server.received("/api/shop/login-check").size());
        // The expected date is built from the same expireAt millis the server holds, formatted as
        // yyyy-MM-dd in the default locale.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(server.account(PHONE).shop.expireAt));
        TextView title = expiry.findViewById(androidx.media.R.id.title);
        assertEquals("您的店铺服务到期时间为" + date + "，到期后将无法登录使用，请联系您的服务商续费。", title.getText().toString());
        Spanned spanned = (Spanned) title.getText();
        // The first foreground colour span must be opaque red and cover exactly the date, so the
        // date stands out in the sentence.
        ForegroundColorSpan red = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xFFFF0000, red.getForegroundColor());
        assertEquals(date, spanned.subSequence(spanned.getSpanStart(red), spanned.getSpanEnd(red)).toString());
        assertEquals("城东服务商", text(expiry, R.id.seller_value));
        // The eleven digits the server was started with are shown grouped 3-4-4.
        assertEquals("139-1234-5678", text(expiry, R.id.phone_value));

        // the service has ended: "got it" leaves the user on the login screen, the attempt failed
        expiry.findViewById(com.ixsalia.db.R.id.sure).performClick();
        // Idling lets the dismissal and the failure logging posted by the click run before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertFalse(expiry.isShowing());
        assertFalse(login.isFinishing());
        List<LoginLogEntry> log = LoginLogRepository.queryLatestSession();
        // The last entry of the latest session marks the attempt as failed.
        assertEquals("LOGIN_FAILED", log.get(log.size() - 1).getEvent());
    }

    @Test
    public void localAccountIsUsedAfterTwoLoginsTheServerTurnsAway() throws Exception {
        LoginActivity login = openLogin();
        register(login, PHONE, PASSWORD);
        logIn(login, PHONE, PASSWORD, EXPIRY).dismiss();
        // From here on the server turns login requests away as busy.
        server.setLoginBusy(true);

        logInExpectingNoDialog(login, PHONE, PASSWORD);
        // After the first refused attempt, the error line points the user to the local account.
        assertEquals("登录服务繁忙，请使用本机账号登录", ((TextView) login.findViewById(R.id.tvErrorLog)).getText().toString());
        // The second attempt still reaches the expiry notice. The log must hold an AUTH_REQUEST
        // entry with status 2 for this path.
        Dialog expiry = logIn(login, PHONE, PASSWORD, EXPIRY);

        // Both attempts were sent to the server, so the local account is used after the second
        // refusal, not the first.
        assertEquals(2, server.received("/api/user/login").size());
        assertEquals("城东服务商", text(expiry, R.id.seller_value));
        assertTrue(LoginLogRepository.queryLatestSession().stream().anyMatch(e -> e.getEvent().equals("AUTH_REQUEST") && e.getStatus() == 2));
    }

    @Test
    public void loginLogListsTheStagesOfTheLastAttempt() throws Exception {
        LoginActivity login = openLogin();
        register(login, PHONE, PASSWORD);
        logIn(login, PHONE, PASSWORD, EXPIRY).dismiss();
        // The second login reaches the expiry notice and is confirmed, which ends that attempt as
        // failed and gives the log a complete session.
        logIn(login, PHONE, PASSWORD, EXPIRY).findViewById(com.ixsalia.db.R.id.sure).performClick();

        pickHelpItem(login, "登录日志");
        LoginLogActivity logPage = Screens.follow(login);
        // The log list is filled in the background, so the test waits until its adapter has rows.
        waitFor(() -> ((RecyclerView) logPage.findViewById(R.id.rv_login_log)).getAdapter().getItemCount() > 0);
        RecyclerView list = logPage.findViewById(R.id.rv_login_log);
        List<LoginLogEntry> rows = LoginLogRepository.queryLatestSession();
        // The page lists every entry of the latest session, no more and no fewer.
        assertEquals(rows.size(), list.getAdapter().getItemCount());
        // oldest first: the start of the attempt, the local account, the password check, the expiry, the failure
        assertEquals("LOGIN_START", rows.get(0).getEvent());
        assertTrue(rows.stream().anyMatch(e -> e.getEvent().equals("LOCAL_ACCOUNT_QUERY") && e.getContent().equals("本地已有该账号")));
        assertTrue(rows.stream().anyMatch(e -> e.getEvent().equals("AUTH_REQUEST") && e.getStatus() == 1));
        assertEquals("LOGIN_FAILED", rows.get(rows.size() - 1).getEvent());
        assertEquals("登录失败", ((TextView) logPage.findViewById(R.id.tv_login_log_status)).getText().toString());
        // The start time shown is the first entry's timestamp in yyyy-MM-dd HH:mm:ss.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(rows.get(0).getTimestamp()));
        assertEquals("开始时间：" + start, ((TextView) logPage.findViewById(R.id.tv_login_log_start_time)).getText().toString());
    }

    @Test
    public void phonesUsedBeforeAreListedPickedAndDeleted() throws Exception {
        // The controller is kept so the activity can be taken through pause, stop and destroy.
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
        register(first.get(), PHONE, PASSWORD);
        register(first.get(), "13800002222", PASSWORD);
        logIn(first.get(), PHONE, PASSWORD, EXPIRY).dismiss();
        logIn(first.get(), "13800002222", PASSWORD, EXPIRY).dismiss();
        // Destroying this screen and building a second one shows that the phone history outlives
        // the activity.
        first.pause().stop().destroy();

        ActivityController<LoginActivity> second = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = second.get();
        AutoCompleteTextView account = login.findViewById(R.id.actv_l_phone);
        ListAdapter phones = account.getAdapter();
        assertEquals(2, phones.getCount());
        // Most recent first: the phone logged in last is listed first and prefilled in the field.
        assertEquals("13800002222", phones.getItem(0));
        assertEquals(PHONE, phones.getItem(1));
        assertEquals("13800002222", account.getText().toString());

        // Clicking a row picks that phone and moves focus to the password field.
        phones.getView(1, null, null).findViewById(R.id.rlUserPhone).performClick();
        assertEquals(PHONE, account.getText().toString());
        assertTrue(login.findViewById(R.id.l_password).isFocused());

        // the list follows what is typed; cleared, it shows both again, and the other one is deleted
        account.setText("");
        // The list follows the typed text asynchronously, so its count is awaited rather than read
        // at once.
        waitFor(() -> phones.getCount() == 2);
        phones.getView(0, null, null).findViewById(R.id.ivDelete).performClick();
        waitFor(() -> phones.getCount() == 1);
        assertEquals(PHONE, phones.getItem(0));
        // Pausing and stopping the screen writes the remaining history to the settings.
        second.pause().stop();
        // With one phone left, the stored history is just that phone.
        assertEquals(PHONE, login.getSharedPreferences("settings", 0).getString("phone_history", ""));
    }

    @Test
    public void loginScreenControlsDoWhatTheySay() throws Exception {
        // A saved DNS server makes the DNS button visible on the login screen.
        DnsSettings.INSTANCE.save(RuntimeEnvironment.getApplication(), "223.5.5.5", Arrays.asList("223.5.5.5"));
        LoginActivity login = openLogin();

        // first start: the password hint pops up under the help button, once
        PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(hint.isShowing());
        assertEquals("登录账号:注册时填写的手机号\n初始密码:123456\n首次登录后请尽快修改密码",
                ((TextView) hint.getContentView()).getText().toString());
        // Showing the hint clears the flag, so the hint does not pop up on the next start.
        assertFalse(RootApplication.getDbHelper().shouldShowPasswordHint());
        hint.dismiss();

        // the service phone types itself out, and goes again on a second press
        TextView calls = login.findViewById(R.id.tvCustomerCalls);
        login.findViewById(R.id.l_info).performClick();
        // Two seconds of simulated time lets the typing-out animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, calls.getVisibility());
        assertEquals("客服热线：请联系您的服务商", calls.getText().toString());
        login.findViewById(R.id.l_info).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, calls.getVisibility());

        // the help menu: network channels, diagnosis, login log; a channel is kept and shown
        ListView menu = openHelpMenu(login);
        // Five items, with network diagnosis at index 3.
        assertEquals(5, menu.getAdapter().getCount());
        assertEquals("网络诊断", menu.getAdapter().getItem(3));
        pickHelpItem(login, "备用线路一");
        // Picking the first backup line stores channel 1 and updates the channel label.
        assertEquals(1, RootApplication.getDbHelper().getNetworkChannel());
        assertEquals("线路：备用一", ((TextView) login.findViewById(R.id.tv_network_channel)).getText().toString());
        // With the test server property removed, AppPaths gives the base URL of the channel just
        // picked.
        System.clearProperty(AppPaths.SERVER_PROPERTY);
        assertEquals("http://interface-b.vendor.example", AppPaths.INSTANCE.getBaseUrl());

        // a DNS server is set: its button shows and opens the DNS page
        View dns = login.findViewById(R.id.btn_dns_setting);
        assertEquals(View.VISIBLE, dns.getVisibility());
        dns.performClick();
        assertEquals(ChangeDnsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cloudServiceAndUpgradeChecksShowTheServersAnswers() throws Exception {
        server.publishRelease(2, "2.0.0", "新增会员积分");
        // Registers block counts for the download directory so that its free space is not zero
        // when the upgrade is offered.
        ShadowStatFs.registerStats(DeviceUtils.getDownloadDir(), 50_000, 50_000, 50_000);
        LoginActivity login = openLogin();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals("V2.0.0版本更新内容：\n新增会员积分", text(upgrade, NOTICE));
        // The shopid is -1 because no shop is logged in yet when the upgrade check runs.
        assertEquals("-1", server.received("/interface/check-apk").get(0).get("shopid"));
        upgrade.findViewById(com.ixsalia.infrastructure.R.id.dialog_positive).performClick();
        ShadowLooper.idleMainLooper();
        // the download service starts (after the message service the login may have started meanwhile)
        android.content.Intent started;
        // Started services are skipped until the download service is found or none are left.
        do {
            started = shadowOf(login).getNextStartedService();
        } while (started != null && !DownloadApkService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(DownloadApkService.class.getName(), started.getComponent().getClassName());

        // the phone button shows the download promotion with its QR code
        login.findViewById(R.id.btn_download).performClick();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo instanceof DownloadPromoDialog && promo.isShowing());
        promo.findViewById(com.ixsalia.vip.R.id.btn_close).performClick();
        assertFalse(promo.isShowing());

        // the cloud service check of a logged-in shop: the notice's buttons lead to paying for the service
        register(login, PHONE, PASSWORD);
        logIn(login, PHONE, PASSWORD, EXPIRY).dismiss();
        // The current dialog is remembered so waitForDialog returns only the new cloud-service
        // notice.
        Dialog before = ShadowDialog.getLatestDialog();
        new CloudServiceCheckPresenter(login).checkCloudService();
        Dialog notice = waitForDialog(before, NOTICE);
        assertEquals("10001", server.received("/api/cloud-service/check").get(0).get("shop_id"));
        assertEquals("您的云服务已到期，续费后才能继续使用云端数据同步与备份。", text(notice, NOTICE));
        // The negative button of this notice opens the fee page.
        notice.findViewById(com.ixsalia.infrastructure.R.id.dialog_negative).performClick();
        assertEquals(CloudServiceFeeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFinishedUpgradeDownloadIsHandedToTheInstallerAsAContentUri() throws Exception {
        LoginActivity login = openLogin();
        // Writes a 3-byte file at the download path, so the served file should report size 3.
        Files.write(new File(DeviceUtils.getApkDownloadPath()).toPath(), "apk".getBytes());
        // the download service's broadcast once pos.apk is complete
        login.sendBroadcast(new Intent("android.intent.action.DOWNLOAD_RECEIVER").putExtra("progress", 100));
        // Idling lets the receiver run and start the installer activity.
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Android 7 and later refuse a file:// URI in an intent; the installer gets one it may read
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor apk = login.getContentResolver().query(install.getData(), null, null, null, null)) {
            apk.moveToFirst();
            // Column 0 holds the file name and column 1 its size, 3 bytes as written above.
            assertEquals("pos.apk", apk.getString(0));
            assertEquals(3, apk.getLong(1));
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the help menu under the help button and returns its list. */
    static ListView openHelpMenu(LoginActivity login) {
        // The popup is shown from a click, so the looper is idled before the popup is read.
        login.findViewById(R.id.btn_hint).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The menu's ListView can sit anywhere inside the popup's layout, so findList searches for
        // it.
        return findList(popup.getContentView());
    }

    static void pickHelpItem(LoginActivity login, String item) {
        ListView menu = openHelpMenu(login);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched with equals on the adapter's item, so the label must match
            // exactly.
            if (item.equals(menu.getAdapter().getItem(i))) {
                // performItemClick needs a row view, so one is made from the adapter, since the
                // list may not have laid out its rows.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails instead of returning, so a test does not go on with nothing picked.
        throw new AssertionError(item + " not in the help menu");
    }

    /**
     * Depth-first search that returns the first ListView found, or null if the tree holds none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    static LoginActivity openLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idling once lets work posted during setup, such as the first-start hint, run before the
        // test reads the screen.
        ShadowLooper.idleMainLooper();
        return login;
    }

    /**
     * The confirm field gets the same password, so registration is not stopped by a mismatch.
     */
    static void fillRegister(RegisterAccountActivity register, String phone, String password, String shop) {
        ((EditText) register.findViewById(R.id.et_register_phone)).setText(phone);
        ((EditText) register.findViewById(R.id.et_register_password)).setText(password);
        ((EditText) register.findViewById(R.id.et_register_confirm)).setText(password);
        ((EditText) register.findViewById(R.id.et_register_shop_name)).setText(shop);
    }

    /** Registers through the login screen's register page. */
    public static void register(LoginActivity login, String phone, String password) throws Exception {
        login.findViewById(R.id.tv_register).performClick();
        RegisterAccountActivity register = Screens.follow(login);
        fillRegister(register, phone, password, "小林服装店");
        register.findViewById(R.id.bt_register).performClick();
        waitFor(register::isFinishing);
    }

    /** Types phone and password, presses login and waits for the dialog (with view viewId) the login stops at. */
    public static Dialog logIn(LoginActivity login, String phone, String password, int viewId) throws Exception {
        // The latest dialog is taken before pressing, so a dialog already showing is not mistaken
        // for the result.
        Dialog before = ShadowDialog.getLatestDialog();
        press(login, phone, password);
        return waitForDialog(before, viewId);
    }

    /** Waits for a dialog other than before, with view viewId, to show. */
    public static Dialog waitForDialog(Dialog before, int viewId) throws Exception {
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // The dialog must be new, showing and contain viewId; a different dialog shown first
            // is waited past.
            return latest != before && latest.isShowing() && latest.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Types phone and password, presses login and waits until the login button is back. */
    static void logInExpectingNoDialog(LoginActivity login, String phone, String password) throws Exception {
        press(login, phone, password);
        // Clickable again is taken as the sign that the attempt has ended.
        waitFor(() -> login.findViewById(R.id.l_login).isClickable());
    }

    static void press(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.actv_l_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.l_password)).setText(password);
        // Sets the fields directly and clicks without waiting; callers choose what to wait for.
        login.findViewById(R.id.l_login).performClick();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Lets the main looper run while background work answers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows 20 seconds of real time for background threads to answer.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // A short real sleep gives background threads time to post results between idles.
            Thread.sleep(20);
        }
    }
}
