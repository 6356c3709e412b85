/*
 * Robolectric test of the cloud service renewal screen against a local HTTP server run in the same
 * JVM. The server answers every request with the same envelope and picks the inner data by path: a
 * one-package list, an order whose number comes from the posted package id, or, for any other
 * path, an unpaid state. The test opens the screen for an expired check and waits for the package
 * list. It then pays to get the QR image, asks for the payment state and expects the unpaid
 * message with the screen still open.
 */
package com.ixsalia.cloudservicefee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixsalia.cloudservicefee.entity.CloudServiceCheck;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The fee screen shows the expired state, lists the renewal packages from the server, creates an
 * order with a payment QR code, and reports the order unpaid while the server says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudServiceFeeActivityTest {

    private HttpServer server;
    /**
     * Paths are added on the server's threads and read on the test thread, hence the synchronized
     * list.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server address
        // when the property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            paths.add(path);
            byte[] body;
            try {
                String data;
                if (path.endsWith("/api/cloud-service/packages")) {
                    data = "{\"packages\":[{\"id\":\"year\",\"name\":\"一年\",\"price\":365.0,\"months\":12}]}";
                } else if (path.endsWith("/api/cloud-service/order")) {
                    // Example: a posted {"package_id":"year"} yields order number "CS-year".
                    data = "{\"order_no\":\"CS-" + new JSONObject(request).optString("package_id")
                            + "\",\"pay_url\":\"https://pay.example/CS\"}";
                } else {
                    // no payment was made: the order stays unpaid
                    data = "{\"paid\":false}";
                }
                // The chosen data string is nested as a string under "data", inside an envelope
                // with result true and msg_no 0.
                body = new JSONObject().put("result", true).put("msg_no", 0).put("message", "")
                        .put("data", data).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                // The handler may only throw IOException, so JSON errors are wrapped in one.
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Sets the property named by AppPaths.SERVER_PROPERTY to this server's address; stopServer
        // clears it again after each test.
        System.setProperty(AppPaths.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty(AppPaths.SERVER_PROPERTY);
        server.stop(0);
    }

    @Test
    public void renewalStaysUnpaidUntilTheServerConfirms() throws Exception {
        long now = System.currentTimeMillis();
        // The activity is started through the application. The recorded intent is then handed to
        // Robolectric, whose setup drives the screen to resumed.
        CloudServiceFeeActivity.Companion.start(RuntimeEnvironment.getApplication(),
                new CloudServiceCheck("shop", "13800000000", 0, now - 86_400_000L, now, 36500));
        CloudServiceFeeActivity activity = Robolectric.buildActivity(CloudServiceFeeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();

        assertEquals(activity.getString(R.string.cloud_fee_status_expired),
                ((TextView) activity.findViewById(R.id.tv_cloud_status)).getText().toString());
        RadioGroup packages = activity.findViewById(R.id.rg_cloud_packages);
        waitFor(() -> packages.getChildCount() == 1);

        activity.findViewById(R.id.btn_cloud_pay).performClick();
        View qr = activity.findViewById(R.id.iv_cloud_pay_qr);
        waitFor(() -> qr.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.btn_cloud_check_paid).performClick();
        TextView result = activity.findViewById(R.id.tv_cloud_pay_result);
        waitFor(() -> result.getText().length() > 0);
        assertEquals(activity.getString(R.string.cloud_fee_unpaid), result.getText().toString());
        assertFalse(activity.isFinishing());
        // The last request must be the order-status one, showing the check button reached the
        // server; on failure the message lists every recorded path.
        assertTrue(paths.toString(), paths.get(paths.size() - 1).endsWith("/api/cloud-service/order-status"));
        Screens.shot(activity, "cloud_service_fee");
    }

    /**
     * Polls for up to 10 s. Each round runs queued main-looper work so callbacks posted from
     * network threads can update the views, then sleeps 20 ms. The final assert fails the test on
     * timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
