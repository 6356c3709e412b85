/*
 * Walks the path after login from the service agreement, through the download of the shop's data,
 * to the POS screen, and also checks the POS screen's customer display and its ticker check. Each
 * test starts from a Session login and closes it afterwards. The download test first builds the
 * shop's cloud data: it saves a clothing product locally and uploads it through SyncSession. It
 * then deletes the local database, so the agreement and the downloader must restore the product
 * and its variants. startAgreement clears the stored signature first, so the agreement always
 * starts unsigned; the static waitFor and upload are also used by ReplenishmentTest.
 */
package com.ixsalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.widget.TextView;

import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.base.DatabaseHelper;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.login.view.AgreementActivity;
import com.ixsalia.pos.PosDownloaderAfterLogin;
import com.ixsalia.print.retailDualscreen.DualScreenPresentation;
import com.ixsalia.print.retailDualscreen.DualScreenService;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.sync.client.SyncSession;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The way in after login (behind the shop-expiry gate): the service agreement's continue path, the
 * download of the shop's data after login, and the POS screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosWayInTest {
    /**
     * Logged in before each test and closed after it; its server holds the cloud tables and
     * records requests.
     */
    Session session;
    /**
     * The application context, which the database, settings and display lookups all use.
     */
    Context context;

    @Before
    public void logIn() throws Exception {
        session = Session.logIn();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void agreeingDownloadsTheShopsDataAndOpensThePos() throws Exception {
        // the shop's data on the cloud: a clothing product saved on a till and uploaded by its sync
        Activity till = Robolectric.buildActivity(Activity.class).setup().get();
        // The type, the size group with S and M, and the colour are created in the local database
        // through the ClothingShop helpers.
        long type = ClothingShop.productType(context, "上衣");
        List<SizeInfo> sizes = ClothingShop.sizes(context, "上衣尺码", "S", "M");
        ColorInfo black = ClothingShop.color(context, "黑色");
        // Black S with 4 and black M with 6. The test later reads entry 0 as the parent holding 4
        // and entry 1 as the variant under it.
        List<ProductDialogEntity> shirt = ClothingShop.product(till, type, "纯棉T恤", "6901234567892", "59", "30",
                Arrays.asList(ClothingShop.variant(black, sizes.get(0), 4), ClothingShop.variant(black, sizes.get(1), 6)));
        // upload() returns true or throws, so every poll uploads again until the server holds both
        // T_PRODUCT_EXT1 rows.
        waitFor(() -> upload() && session.server.rows(Session.PHONE, "T_PRODUCT_EXT1").size() == 2);
        assertEquals(2, session.server.rows(Session.PHONE, "T_PRODUCT").size());

        // another till of the shop, its database still empty, gets past the login
        context.deleteDatabase(DatabaseHelper.DATABASE_NAME);
        // Resets DbCommonMethod's instance after the file is gone; the next check confirms the
        // product is no longer found locally.
        DbCommonMethod.instance.reset();
        assertFalse(productExists(shirt.get(0)));

        // Starts unsigned, because startAgreement deletes the stored signature.
        AgreementActivity agreement = startAgreement();
        Screens.shot(agreement, "wayin-1-agreement");
        // Tick first, then agree; only in this order does the agreement finish and store the
        // signature.
        agreement.findViewById(R.id.ly_agree).performClick();
        agreement.findViewById(R.id.bt_agree).performClick();
        assertTrue(agreement.isFinishing());
        assertTrue(settings().isAgreementSigned());

        PosDownloaderAfterLogin downloader = Screens.follow(agreement);
        Screens.shot(downloader, "wayin-2-download");
        // The downloader starts the next screen only when its download is done, so the test polls
        // for that.
        waitFor(() -> shadowOf(downloader).peekNextStartedActivity() != null);
        // The recorded download request at index 1 carries shop_id 10001.
        assertEquals("10001", session.server.received("/api/backup/download").get(1).get("shop_id"));
        PosActivity pos = Screens.follow(downloader);
        Screens.shot(pos, "wayin-3-pos");

        // the downloaded product, with its colour and sizes
        RetailProductBusinessModel products = new RetailProductBusinessModel(context);
        ProductEntity first = products.queryParentProduct(Long.parseLong(shirt.get(0).getsProductID()));
        ProductEntity second = products.queryParentProduct(Long.parseLong(shirt.get(1).getsProductID()));
        products.close();
        assertEquals("纯棉T恤", first.getName());
        assertEquals(59.0, first.getPrice(), 0);
        // The quantity of 4 comes from black S, which the parent itself holds.
        assertEquals(4.0, first.getQuantity(), 0);
        ClothesSizeInfo variant = second.getClothesSizeInfo();
        // The black/M variant is linked under the parent by its parent ID, and it keeps its colour
        // and size.
        assertEquals(first.getID(), second.getProductParentID());
        assertEquals(black.getId(), variant.getColor().getId());
        assertEquals(sizes.get(1).getCode(), variant.getSize().getCode());
        assertFalse(pos.isFinishing());
        // tile throws when no visible tile has this name, so this call is itself the check that
        // the POS grid lists the product.
        ReplenishmentTest.tile(pos, "纯棉T恤");
    }

    @Test
    public void continueWaitsForTheTickAndAFailedDownloadCanGoOnWithLocalData() throws Exception {
        AgreementActivity agreement = startAgreement();
        // Agree without the tick: nothing finishes and no activity starts.
        agreement.findViewById(R.id.bt_agree).performClick();
        assertFalse(agreement.isFinishing());
        assertNull(shadowOf(agreement).getNextStartedActivity());
        // ticking twice takes the tick back
        agreement.findViewById(R.id.ly_agree).performClick();
        agreement.findViewById(R.id.ly_agree).performClick();
        agreement.findViewById(R.id.bt_agree).performClick();
        assertFalse(agreement.isFinishing());
        assertFalse(settings().isAgreementSigned());

        agreement.findViewById(R.id.ly_agree).performClick();
        agreement.findViewById(R.id.bt_agree).performClick();
        // Stopping the server before the downloader runs makes its download fail.
        session.server.stop();
        PosDownloaderAfterLogin downloader = Screens.follow(agreement);
        TextView message = downloader.findViewById(R.id.tv_download_message);
        // The failure layout appears only after the failed request returns, hence the poll.
        waitFor(() -> downloader.findViewById(R.id.ll_download_failed).isShown());
        assertTrue(message.getText().toString().startsWith("数据下载失败："));
        assertNull(shadowOf(downloader).peekNextStartedActivity());

        // Skip goes on to the POS with whatever is in the local database, and the downloader
        // finishes.
        downloader.findViewById(R.id.btn_download_skip).performClick();
        assertEquals(PosActivity.class.getName(), shadowOf(downloader).getNextStartedActivity().getComponent().getClassName());
        assertTrue(downloader.isFinishing());
    }

    @Test
    public void thePosShowsTheCustomerDisplayOnASecondScreen() throws Exception {
        // A second display of 800×480 dp, marked with FLAG_PRESENTATION so it can host a
        // Presentation.
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp", 2); // an external (HDMI) display
        Display second = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(id);
        shadowOf(second).setFlags(Display.FLAG_PRESENTATION);
        ShadowLooper.idleMainLooper();
        DualScreenService service = Robolectric.buildService(DualScreenService.class).create().get();
        // Makes a bindService call for DualScreenService receive the binder of this service
        // instance, so the test can read its presentation.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DualScreenService.class), service.onBind(new Intent()));

        PosActivity pos = session.openPos();
        List<String> started = new ArrayList<>();
        // Drains every service start recorded by the application and keeps their class names.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(next.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(DualScreenService.class.getName()));
        DualScreenPresentation presentation = service.getPresentation();
        assertTrue(presentation.isShowing());
        // The presentation is shown on the added display, not on the default one.
        assertEquals(second, presentation.getDisplay());
        Screens.shot(presentation, "wayin-4-customer-display");
        assertFalse(pos.isFinishing());
    }

    @Test
    public void thePosScreensTimerCheckRestartsATickerThatStalled() {
        // a ticker that is subscribed but last ticked 30 seconds ago
        TimeIntervalSingle timer = TimeIntervalSingle.INSTANCE;
        // Cancels first, so no ticker left over from another test takes part.
        timer.timerCancel();
        Disposable stalled = Disposables.empty();
        // An empty disposable that is not disposed stands for a ticker that is subscribed but no
        // longer ticks.
        timer.setMDisposable(stalled);
        timer.setTimeIntervalSingleExecutionTime(System.currentTimeMillis() - 30_000);
        timer.checkAllTimer(); // the POS screen comes to the front
        // A last tick 30 seconds ago is left alone; after the next step it is 80 seconds ago and
        // the ticker is replaced. The restart threshold therefore lies between 30 and 80 seconds.
        assertSame(stalled, timer.getMDisposable());

        // 50 seconds on, still no tick: the next check restarts the ticker
        timer.setTimeIntervalSingleExecutionTime(timer.getTimeIntervalSingleExecutionTime() - 50_000);
        timer.checkAllTimer();
        assertNotSame(stalled, timer.getMDisposable());
        // Stops the restarted ticker before the test ends.
        timer.timerCancel();
    }

    /** Starts the agreement as the login hands over to it on a till where it is not yet signed. */
    AgreementActivity startAgreement() {
        // Deletes the stored signature, so the agreement screen opens unsigned whatever an earlier
        // step stored.
        com.ixsalia.db.base.IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection()
                .execSQL("delete from T_SHOP_SETTING where sKey = 'agreement_signed'");
        assertFalse(settings().isAgreementSigned());
        Intent intent = new Intent(context, AgreementActivity.class);
        // This extra makes the agreement continue to PosDownloaderAfterLogin, as the callers
        // expect when they follow it.
        intent.putExtra("jumpType", "posDownloaderAfterLogin");
        return Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
    }

    /**
     * A new settings object on each call, so every check reads the value stored at that moment.
     */
    ClothesAutoSaleSettings settings() {
        return new ClothesAutoSaleSettings(context);
    }

    /**
     * Opens and closes its own model, so the check holds no database handle afterwards.
     */
    boolean productExists(ProductDialogEntity product) {
        RetailProductBusinessModel products = new RetailProductBusinessModel(context);
        boolean exists = products.productExists(Long.parseLong(product.getsProductID()));
        products.close();
        return exists;
    }

    /** The till's sync uploads its pending changes. */
    static boolean upload() {
        try {
            SyncSession.getInstance().uploadNow();
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Checks the condition before idling, so a condition that already holds returns without
     * running the main looper; it gives up after 20 seconds, not after PosScreen's 30.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
