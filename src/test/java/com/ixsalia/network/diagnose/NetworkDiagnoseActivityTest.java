/*
 * Starts a local HTTP server on a free port that answers every request with 404 and counts the
 * requests, then points AppPaths.SERVER_PROPERTY at it so the addresses the diagnose screen checks
 * lead there. The test runs the screen, polls until its result text shows the finished message,
 * and then checks the TCP line, the HTTP line and the request count. After each test the property
 * is cleared and the server stopped.
 */
package com.ixsalia.network.diagnose;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;

/**
 * The diagnose screen checks name resolution, the TCP port and an HTTP request against the app's
 * server addresses, here all pointed at a local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkDiagnoseActivityTest {

    private HttpServer server;
    /**
     * Incremented by the server's handler once for every request it receives.
     */
    private int requests;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            // A length of -1 sends the 404 with no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(AppPaths.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty(AppPaths.SERVER_PROPERTY);
        server.stop(0);
    }

    @Test
    public void diagnosesEachServerAddress() throws Exception {
        NetworkDiagnoseActivity activity = Robolectric.buildActivity(NetworkDiagnoseActivity.class).setup().get();
        TextView result = activity.findViewById(R.id.tv_diagnose_result);
        String finished = activity.getString(R.string.diagnose_finished);

        // Idling the main looper every 20 ms delivers the screen's posted updates to the result
        // view, for at most 20 seconds.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!result.getText().toString().contains(finished) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        String text = result.getText().toString();
        int port = server.getAddress().getPort();
        // The expected TCP line is cut at the full-width parenthesis, so only the part with the
        // port is compared and not what is formatted after it from the 0 passed here.
        assertTrue(text, text.contains(activity.getString(R.string.diagnose_tcp_ok, port, 0L).split("（")[0]));
        assertTrue(text, text.contains("HTTP访问成功，状态码404"));
        // three interface lines, the file server and the download server
        assertTrue(String.valueOf(requests), requests == 5);
        Screens.shot(activity, "network_diagnose");
    }
}
