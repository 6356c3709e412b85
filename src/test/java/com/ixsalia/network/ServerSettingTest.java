package com.ixsalia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.storage.oss.OssClient;

import com.ixsalia.oss.OssUploader;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.util.network.ApiClient;
import com.ixsalia.util.network.NetworkConfigurator;
import com.ixsalia.util.network.NetworkRequest;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The server setting (system property ixsalia.server) points every address at a local server,
 * and the network layer really talks to it: JSON and form posts, host failover, OSS objects.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {

    private HttpServer server;
    private String base;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            // OSS requests come as "//<object key>", which URI.getPath would read as an authority
            String objectKey = exchange.getRequestURI().toString().replaceAll("^/+", "");
            String host = exchange.getRequestHeaders().getFirst("Host");
            requests.add(exchange.getRequestMethod() + " " + path + " " + new String(body, StandardCharsets.UTF_8));
            byte[] answer;
            if (path.equals("/api/oss/sts-token")) {
                answer = ("{\"StatusCode\":200,\"AccessKeyId\":\"STS.test\",\"AccessKeySecret\":\"secret\","
                        + "\"SecurityToken\":\"token\",\"Expiration\":\"2099-01-01T00:00:00Z\"}").getBytes(StandardCharsets.UTF_8);
            } else if (exchange.getRequestMethod().equals("PUT")) {
                // OSS: the bucket is the first label of Host, the object key is the path
                objects.put(host.substring(0, host.indexOf('.')) + "/" + objectKey, body);
                exchange.getResponseHeaders().add("ETag", "\"e\"");
                answer = new byte[0];
            } else if (exchange.getRequestMethod().equals("GET") && host.contains("aliyuncs")) {
                answer = objects.get(host.substring(0, host.indexOf('.')) + "/" + objectKey);
            } else {
                answer = ("{\"result\":true,\"path\":" + JSONObject.quote(path)
                        + ",\"body\":" + JSONObject.quote(new String(body, StandardCharsets.UTF_8)) + "}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(AppPaths.SERVER_PROPERTY, base + "/");
        AppPaths.INSTANCE.reset();
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(AppPaths.SERVER_PROPERTY);
        AppPaths.INSTANCE.setEnabled(true);
    }

    @Test
    public void everyAddressPointsAtTheSetServerKeepingItsPath() {
        assertEquals(base + "/api/user/login", ServerConfig.ApiUrls.getLoginUrl());
        assertEquals(base + "/api/sync/login", ApiUrls.INSTANCE.getSyncLoginUrl());
        assertEquals(base + "/", AppPaths.instance.getRetrofitBaseUrl());
        assertEquals(base + "/", AppPaths.instance.getFileServerUrl());
        assertEquals(base, ServerConfig.ApiUrls.getDownloadHost());
        assertEquals(base + "/posinform/networkdelay.txt", AppPaths.resolve("https://cdn.example/posinform/networkdelay.txt"));
        System.clearProperty(AppPaths.SERVER_PROPERTY);
        assertEquals("http://interface.vendor.example/api/user/login", ServerConfig.ApiUrls.getLoginUrl());
    }

    @Test
    public void jsonAndFormPostsReachTheServer() throws Exception {
        NetworkResponse3 login = NetworkRequest.INSTANCE.post("{\"userName\":\"13800000000\"}", ServerConfig.ApiUrls.getLoginUrl(), 1);
        assertTrue(login.toString(), login.isSuccess());
        JSONObject echoed = new JSONObject(login.getBody());
        assertEquals("/api/user/login", echoed.getString("path"));
        assertEquals("{\"userName\":\"13800000000\"}", echoed.getString("body"));

        HashMap<String, String> form = new HashMap<>();
        form.put("brand", "3");
        NetworkResponse3 posted = ApiClient.INSTANCE.post(form, ApiUrls.INSTANCE.getOnlinePayStatusUrl(), 0);
        assertTrue(posted.isSuccess());
        assertEquals("brand=3", new JSONObject(posted.getBody()).getString("body"));
    }

    @Test
    public void failsOverToTheNextHostOnlyWhenEnabled() throws Exception {
        // without the server setting, so that the dead host is not redirected
        System.clearProperty(AppPaths.SERVER_PROPERTY);
        String dead = "http://127.0.0.1:1";
        NetworkConfigurator.instance.init(RuntimeEnvironment.getApplication(), base + "/", Logger.getLogger("test"),
                builder -> RequestInterceptor.instance.intercept(builder, Arrays.asList(dead, base), "7"));
        NetworkResponse3 response = ApiClient.INSTANCE.requestResponse("{}", dead + "/api/shop/setting", 0);
        assertTrue(response.toString(), response.isSuccess());
        assertEquals("/api/shop/setting", new JSONObject(response.getBody()).getString("path"));

        AppPaths.INSTANCE.setEnabled(false);
        NetworkResponse3 refused = ApiClient.INSTANCE.requestResponse("{}", dead + "/api/shop/setting", 0);
        assertFalse(refused.isSuccess());
        assertEquals(0, refused.getCode());
    }

    @Test
    public void ossObjectsGoUpAndComeBack() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        OssUploader.upload("vendor-log", "login/a.txt", file);
        assertEquals(requests.toString(), "hello", new String(objects.get("vendor-log/login/a.txt"), StandardCharsets.UTF_8));

        OssClient client = new OssClient(RuntimeEnvironment.getApplication());
        assertTrue(client.upload(OssClient.BUCKET, "tagTemplate/prod/1/2.zip", file.getPath()) != null);
        File copy = new File(file.getPath() + ".copy");
        assertTrue(client.download(OssClient.BUCKET, "tagTemplate/prod/1/2.zip", copy.getPath()));
        assertEquals("hello", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }
}
