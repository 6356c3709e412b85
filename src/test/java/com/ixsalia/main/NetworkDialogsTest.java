/*
 * Robolectric tests of the two network dialogs on the POS screen, run against the fake cloud
 * server that each logged-in Session holds. Every test begins on a till in local mode (network
 * mode 0), and teardown resets the configuration singleton. The upgrade tests first have the
 * server allow network mode and the till fetch its shop settings, then find the offer among shown
 * dialogs and click it. The latency tests publish a delay config and slow the server's answers
 * with setDelay. They poll with waitFor until the database flags change, then refocus the POS
 * window so it shows the help entry.
 */
package com.ixsalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.server.CloudServer;
import com.ixsalia.sync.view.Sync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/**
 * The POS screen's network dialogs: the offer to upgrade to network mode (for a shop whose settings
 * on the cloud allow it) and the solutions for a slow network (after requests took longer than the
 * network delay config the tills download allows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkDialogsTest {
    /**
     * Kept with its bold markup: the check at 132 compares the stored hint with this exact string.
     * The check at 152 expects the text without the tags, so the solution dialog renders the
     * markup rather than showing it literally.
     */
    static final String HINT = "请把收银机改用<b>有线网络</b>连接";

    Session session;
    Context context;

    @Before
    public void logIn() throws Exception {
        // Each test gets its own login and fake server, closed again in close().
        session = Session.logIn();
        context = RuntimeEnvironment.getApplication();
        // Precondition the upgrade tests rely on: a fresh login starts in local mode.
        assertEquals(0, LQKConfiguration.getInstance().getNetworkMode());
    }

    @After
    public void close() {
        session.close();
        // the configuration outlives the test's application: leave the next test a till in local mode
        LQKConfiguration.getInstance().setNetworkMode(0);
        // Cleared as well, or a later test that expects no offer would still find the shop
        // allowed.
        LQKConfiguration.getInstance().setNetworkModeSupported(false);
    }

    @Test
    public void thePosOffersTheNetworkModeUpgradeAndTheUpgradeSendsTheStock() throws Exception {
        // Made before the POS opens, so the upgrade has one variant with 5 in stock to send
        // (checked at 99).
        List<ProductDialogEntity> shirt = product();
        allowNetworkMode();

        PosActivity pos = session.openPos();
        Dialog offer = upgradeOffer();
        Screens.shot(offer, "network-1-mode-upgrade");
        assertTrue(((TextView) offer.findViewById(R.id.tvContent)).getText().toString().startsWith("当前为本地模式"));
        offer.findViewById(R.id.tv_switch_to_online_network).performClick();
        // The click starts the next activity from the POS, so the test polls until one is queued
        // and then follows it.
        Activity sync = waitForStarted(pos);

        assertEquals(Sync.class, sync.getClass());
        assertFalse(offer.isShowing());
        assertEquals("网络模式已开启，正在同步数据", ShadowToast.getTextOfLatestToast());
        assertEquals(1, LQKConfiguration.getInstance().getNetworkMode());
        // the last one: the login asked for its own stock upgrade before
        List<CloudServer.Received> upgrades = session.server.received("/api/stock/upgrade");
        // The list keeps every upgrade request in arrival order, so the last one is the request
        // this click sent.
        CloudServer.Received upgrade = upgrades.get(upgrades.size() - 1);
        assertEquals("1", upgrade.get("network_mode"));
        assertEquals("10001", upgrade.get("shop_id"));
        // The stock parameter is a JSON array string; its first item is the only variant the shop
        // has.
        JsonArray stock = JsonParser.parseString(upgrade.get("stock")).getAsJsonArray();
        JsonObject item = stock.get(0).getAsJsonObject();
        assertEquals(shirt.get(0).getsProductID(), item.get("product_id").getAsString());
        assertEquals(5.0, item.get("stock_qty").getAsDouble(), 0);

        // upgraded: the POS offers it no more
        ShadowDialog.reset();
        // The shown-dialog list was just reset, so a null here means this second opening made no
        // offer.
        session.openPos();
        assertNull(findDialog(R.id.tv_switch_to_online_network));
    }

    @Test
    public void noOfferWithoutTheShopsSettingAndAFailedUpgradeStaysInLocalMode() throws Exception {
        // the POS goes online by itself, which is not network mode: no offer for a shop not allowed it
        session.openPos();
        // Online mode and network mode are separate settings: online is true while network mode
        // stays 0.
        assertTrue(LQKConfiguration.getInstance().isOnlineMode());
        assertEquals(0, LQKConfiguration.getInstance().getNetworkMode());
        assertNull(findDialog(R.id.tv_switch_to_online_network));

        allowNetworkMode();
        session.openPos();
        Dialog offer = upgradeOffer();
        // With the server stopped the upgrade request fails; the dialog must stay open with its
        // button, and the mode must stay 0.
        session.server.stop();
        View button = offer.findViewById(R.id.tv_switch_to_online_network);
        button.performClick();
        // The request completes off the main thread, so the toast is polled for.
        waitFor(() -> "开启失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(offer.isShowing());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(0, LQKConfiguration.getInstance().getNetworkMode());
    }

    @Test
    public void aSlowNetworkShowsItsSolutionsOnThePos() throws Exception {
        // A max_delay of 200 that the 300 ms server delay at 138 exceeds.
        session.server.publishNetworkDelayConfig("{\"max_delay\":200,\"hint\":\"" + HINT + "\"}");
        // a POS start downloads the config
        ActivityController<PosActivity> first = Robolectric.buildActivity(PosActivity.class).setup();
        // Waits until the downloaded hint is stored, so the config is in place before the slow
        // start.
        waitFor(() -> RootApplication.getDbHelper().getNetworkLatencyHint().equals(HINT));
        View help = first.get().findViewById(R.id.rl_click_to_view_network_help);
        // Nothing has been slow yet, so the help entry stays hidden.
        assertEquals(View.GONE, help.getVisibility());
        // Destroyed so only the second POS is live while requests are slowed.
        first.pause().stop().destroy();

        // later the network is slow: the POS's requests take longer than the config allows
        session.server.setDelay(300);
        ActivityController<PosActivity> controller = Robolectric.buildActivity(PosActivity.class).setup();
        // Set once some request of this start took longer than the config allows.
        waitFor(() -> RootApplication.getDbHelper().isNetworkHelpVisible());
        // Back to no delay so the remaining requests return quickly.
        session.server.setDelay(0);
        Thread.sleep(1500); // requests still under the delay finish first
        // Runs the results that finished requests posted to the main thread.
        ShadowLooper.idleMainLooper();
        // the POS's window has the focus again (e.g. after a dialog)
        PosActivity pos = controller.windowFocusChanged(false).windowFocusChanged(true).get();
        help = pos.findViewById(R.id.rl_click_to_view_network_help);
        assertEquals(View.VISIBLE, help.getVisibility());

        help.performClick();
        Dialog solution = findDialog(R.id.tvNetworkHint);
        Screens.shot(solution, "network-2-latency");
        assertEquals("请把收银机改用有线网络连接", ((TextView) solution.findViewById(R.id.tvNetworkHint)).getText().toString());
        // Acknowledging must hide the dialog and the help entry and clear the stored flag.
        solution.findViewById(R.id.tv_i_known).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(solution.isShowing());
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(RootApplication.getDbHelper().isNetworkHelpVisible());
    }

    @Test
    public void withoutADelayConfigASlowNetworkShowsNoSolutions() throws Exception {
        // Same 300 ms delay, but no config was published.
        session.server.setDelay(300);
        ActivityController<PosActivity> controller = Robolectric.buildActivity(PosActivity.class).setup();
        // The download request reaching the server shows the POS tried to fetch a config and found
        // none.
        waitFor(() -> !session.server.received("/posinform/networkdelay.txt").isEmpty());
        session.server.setDelay(0);
        PosActivity pos = controller.windowFocusChanged(false).windowFocusChanged(true).get();
        assertEquals(View.GONE, pos.findViewById(R.id.rl_click_to_view_network_help).getVisibility());
        assertFalse(RootApplication.getDbHelper().isNetworkHelpVisible());
    }

    /** A product with stock, so the upgrade has stock to send. */
    List<ProductDialogEntity> product() throws Exception {
        // A plain activity only hosts the product creation.
        Activity till = Robolectric.buildActivity(Activity.class).setup().get();
        long type = ClothingShop.productType(context, "裤子");
        List<SizeInfo> sizes = ClothingShop.sizes(context, "裤子尺码", "30");
        return ClothingShop.product(till, type, "直筒牛仔裤", "6901234567809", "129", "70",
                Collections.singletonList(ClothingShop.variant(ClothingShop.color(context, "藏青"), sizes.get(0), 5)));
    }

    /** The shop may upgrade; the till learns it from the shop settings, which the login requests after the expiry gate. */
    void allowNetworkMode() {
        // Sets the fake server's setting for Session.PHONE. The till learns it only after fetching
        // shop settings.
        session.server.setNetworkModeSupported(Session.PHONE, true);
        // Fetched here directly; the assert checks that the till stored the flag.
        ShopSyncHelper.requestShopSetting(RootApplication.getIxsaliaPreferenceManager().getShopId());
        assertTrue(LQKConfiguration.getInstance().isNetworkModeSupported());
    }

    Dialog upgradeOffer() {
        Dialog offer = findDialog(R.id.tv_switch_to_online_network);
        assertTrue(offer != null && offer.isShowing());
        return offer;
    }

    /**
     * Returns the first dialog, among those shown since the last reset, that is still showing and
     * contains viewId. It returns null when there is none, and callers read null as not offered.
     */
    static Dialog findDialog(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Waits until the activity has queued a started activity, then lets Screens.follow pick it up.
     */
    static Activity waitForStarted(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Screens.follow(from);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        PosWayInTest.waitFor(condition);
    }
}
