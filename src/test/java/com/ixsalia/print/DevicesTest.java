/*
 * Robolectric tests that drive the device rows of the printing settings page and several device
 * services. Each test logs in through its own Session before it runs and closes it afterwards, and
 * the PrinterPage helpers open the page, tap a row and follow to the screen it started. A shadow
 * UsbDevice registered with the shadow UsbManager simulates USB hardware, and a temp file
 * simulates a serial port. Services are created and destroyed through Robolectric's service
 * controllers. Assertions check stored settings, written bytes, sent broadcasts and registered
 * receivers.
 */
package com.ixsalia.print;

import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.main.scale.ScaleModel;
import com.ixsalia.main.scale.ScaleService;
import com.ixsalia.main.scale.UsbService;
import com.ixsalia.opentable.common.connect.ConnectMsgReceiver;
import com.ixsalia.print.dualscreen.ImageDialog;
import com.ixsalia.pos.hardware.CustomerDisplaySettingActivity;
import com.ixsalia.print.cardreader.CardReaderManager;
import com.ixsalia.print.cardreader.CardReaderSearchActivity;
import com.ixsalia.print.retailDualscreen.DualScreenSettingsActivity;
import com.ixsalia.print.retailDualscreen.QrCodeInfo;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;
import com.ixsalia.usbdevice.UsbDeviceListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** The page's device rows: card reader search, USB devices, customer display and dual screen settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicesTest {
    /**
     * JUnit makes a new instance for each test, so each test uses the session from its own logIn
     * call.
     */
    Session session;

    @Before
    public void logIn() throws Exception {
        session = Session.logIn();
    }

    @After
    public void close() {
        session.close();
    }

    // a CH340 USB serial adapter, as a card reader is attached
    private static void attachUsbSerial() {
        // Shadow.newInstanceOf builds the UsbDevice without running its constructor, so the fields
        // it needs are set by reflection below.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        // 0x1A86 and 0x7523 are 6790 and 29987 in decimal, the pair that the device list text and
        // the reader identifier show in the test below.
        ReflectionHelpers.setField(device, "mVendorId", 0x1A86);
        ReflectionHelpers.setField(device, "mProductId", 0x7523);
        ReflectionHelpers.setField(device, "mProductName", "CH340");
        // Gives the device zero interfaces rather than leaving the array null.
        ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[0]);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument registers the device with permission already granted.
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    @Test
    public void aUsbCardReaderIsFoundListedAndChosen() throws Exception {
        // Attached before either screen is opened, so the device is already registered when they
        // start.
        attachUsbSerial();
        UsbDeviceListActivity usb = PrinterPage.row(PrinterPage.open(session), R.id.usbDevices);
        ListView devices = usb.findViewById(R.id.lv_devices);
        // The first row is the product name, then the vendor and product ids in decimal, then a
        // fixed suffix.
        assertEquals("CH340 (6790:29987) 串口设备", devices.getAdapter().getItem(0));

        CardReaderSearchActivity readers = PrinterPage.row(PrinterPage.open(session), R.id.card_reader);
        ListView found = readers.findViewById(R.id.lv_devices);
        // performItemClick gets a freshly built row view and position 0, the only device attached.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        // The identifier joins USB with the decimal vendor and product ids.
        assertEquals("USB:6790:29987", CardReaderManager.getInstance(readers).getSelections().get(0).getReader().getIdentifier());
        // Rebuilding the row through getView shows whether the adapter now reads the stored
        // selection.
        assertEquals("USB:6790:29987 已选用", ((TextView) found.getAdapter().getView(0, null, found).findViewById(android.R.id.text2)).getText().toString());
        Screens.shot(readers, "card-reader-search");
        // A second click on the same row toggles the selection off, so the selection list ends up
        // empty.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertTrue(CardReaderManager.getInstance(readers).getSelections().isEmpty());
    }

    @Test
    public void theCustomerDisplayTestShowsAnAmountOnItsPort() throws Exception {
        // A temp file takes the serial device path, so the bytes the test command writes can be
        // read back.
        File port = File.createTempFile("ttyS", null);
        CustomerDisplaySettingActivity display = PrinterPage.row(PrinterPage.open(session), R.id.display_settings);
        ((EditText) display.findViewById(R.id.et_display_port)).setText(port.getPath());
        // The click also stores the typed port, as the next assertion checks.
        display.findViewById(R.id.btn_display_test).performClick();
        assertEquals(port.getPath(), RootApplication.getDbHelper().getCustomerDisplayPort());
        // Polled because the bytes may arrive after performClick returns.
        waitFor(() -> port.length() > 0);
        // The whole file must equal this exact sequence, so any extra or missing byte fails the
        // test.
        assertArrayEquals(new byte[]{0x1B, 's', '2', 0x1B, 'Q', 'A', '8', '.', '8', '8', 0x0D}, Files.readAllBytes(port.toPath()));
    }

    @Test
    public void dualScreenSettingsKeepTheTitleAndTheImagesTheSecondScreenShows() throws Exception {
        DualScreenSettingsActivity screen = PrinterPage.row(PrinterPage.open(session), R.id.screen_settings);
        ((EditText) screen.findViewById(R.id.et_dual_screen_title)).setText("欢迎光临小林服装店");
        // titleRight also idles the main looper, so the typed title is saved before the assertions
        // run.
        PrinterPage.titleRight(screen);
        // Toggles the second-name option; isShowProductName2 is expected to be true afterwards.
        screen.findViewById(R.id.cbl_dual_screen_name2).performClick();
        assertEquals("欢迎光临小林服装店", RootApplication.getDbHelper().getDualScreenTitle());
        assertTrue(RootApplication.getDbHelper().isShowProductName2());

        // A real 64 by 48 PNG on disk, so the picked file can be read as an image.
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.findViewById(R.id.btn_dual_screen_add_image).performClick();
        // The add button starts a picker for a result; the test takes that request instead of
        // running a picker.
        Intent pick = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // receiveResult delivers RESULT_OK with the picture's file uri as the returned data.
        Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Reads the second screen's stored setup from the dualscreen folder under the app's files,
        // where the one picked image must now be counted.
        QrCodeInfo shown = QrCodeInfo.fromPath(new File(screen.getFilesDir(), "dualscreen").getPath());
        assertEquals(1, shown.getSecondaryCount());
        GridView images = screen.findViewById(R.id.gv_dual_screen_images);
        assertEquals(1, images.getAdapter().getCount());
        // Clicking the only tile opens an ImageDialog preview.
        images.performItemClick(images.getAdapter().getView(0, null, images), 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
        Screens.shot(screen, "dual-screen-settings");
    }

    // no serial port here: each poll of the serial scale reports an error
    @Test
    public void aPausedScaleStopsPolling() throws Exception {
        // The error count is kept in an AtomicInteger, so increments made on another thread are
        // seen by the test thread.
        AtomicInteger errors = new AtomicInteger();
        ScaleModel scale = new ScaleModel(RuntimeEnvironment.getApplication());
        scale.setListener(new ScaleModel.ScaleModelListener() {
            public void onWeightChanged(double weight) {
            }

            public void onScaleError(int errcode) {
                errors.incrementAndGet();
            }
        });
        scale.start();
        // At least one error proves that polling has started before the pause.
        waitFor(() -> errors.get() > 0);
        scale.pause();
        // This first wait lets a poll already under way report its error before the snapshot is
        // taken.
        Thread.sleep(300);
        int paused = errors.get();
        // A second 300 ms window: if polling went on after pause, the final count would be higher
        // than paused.
        Thread.sleep(300);
        scale.stop();
        assertEquals(paused, errors.get());
    }

    @Test
    public void theScaleServiceWithNoClientOutlivesAScaleError() throws Exception {
        // Enables the serial scale setting; commit writes it synchronously, so it is in place
        // before the service starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("lqk_configuration", Context.MODE_PRIVATE)
                .edit().putBoolean("serial_scale_enabled", true).commit();
        // Starts the service with no flags and start id 1, and no client binds to it.
        ServiceController<ScaleService> service = Robolectric.buildService(ScaleService.class).create().startCommand(0, 1);
        Thread.sleep(300);
        // Runs what was posted to the main thread during the wait; the test passes if nothing
        // throws up to destroy.
        ShadowLooper.idleMainLooper();
        service.destroy();
    }

    @Test
    public void theUsbServiceFindingADeviceDoesNotReportNoUsb() {
        attachUsbSerial();
        Robolectric.buildService(UsbService.class).create();
        ShadowLooper.idleMainLooper();
        // Every broadcast the application has sent is checked, so a NO_USB action sent at any
        // point fails the test.
        for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertNotEquals("com.felhr.usbservice.NO_USB", sent.getAction());
        }
    }

    @Test
    public void theScaleAndUsbServicesStopListeningForUsbWhenDestroyed() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Counted before the services exist, so receivers registered elsewhere cancel out in the
        // comparison.
        int before = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(attached).size();
        Robolectric.buildService(ScaleService.class).create().destroy();
        Robolectric.buildService(UsbService.class).create().destroy();
        // Equal counts mean that the receivers the services registered for this action were
        // removed on destroy.
        assertEquals(before, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(attached).size());
    }

    @Test
    public void aConnectResultWithNoCallbackIsDropped() {
        Context context = RuntimeEnvironment.getApplication();
        // Two explicit broadcasts for method codes 1004 and 1005; the test passes as long as
        // handling them throws nothing.
        context.sendBroadcast(new Intent(context, ConnectMsgReceiver.class).putExtra("method", 1004));
        context.sendBroadcast(new Intent(context, ConnectMsgReceiver.class).putExtra("method", 1005));
        // Idling the main looper delivers the queued broadcasts to the receiver.
        ShadowLooper.idleMainLooper();
    }
}
