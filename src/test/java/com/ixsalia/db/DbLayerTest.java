package com.ixsalia.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.ixsalia.db.base.BaseModel;
import com.ixsalia.db.base.UserLoginDb;
import com.ixsalia.db.chaininventory.BpartnerChargeDocModel;
import com.ixsalia.db.chaininventory.ProductModel;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.loginlog.LoginLogEntry;
import com.ixsalia.db.loginlog.LoginLogRepository;
import com.ixsalia.db.loginlog.LoginTraceSession;
import com.ixsalia.db.model.ProductTableModel;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.sync.OnlineSyncRespond;
import com.ixsalia.db.sync.SyncResponse;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.sync.client.SyncManager;
import com.ixsalia.util.message.request.MessageRequest;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local data layer on a real SQLite file: the schema, the account kept by sync login, merging a
 * downloaded backup, the login log, the preference keys the login screen uses, and two table models.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DbLayerTest.TestApplication.class)
public class DbLayerTest {

    /** The data layer's application with the callbacks these tests reach. */
    public static class TestApplication extends DbApplication {
        @Override public void setOldDbVersion(int oldDbVersion) { }
        @Override public boolean checkAndClearBackup() { return false; }
        @Override public boolean isDbFeatureEnabled() { return false; }
        @Override public boolean isCustomVersion() { return false; }
        @Override public int getVersionCode() { return 1; }
        @NonNull @Override public String getVersionName() { return "1.0"; }
        @NonNull @Override public String getFileReceiverUrl() { return ""; }
        @NonNull @Override public String getUploadUrl() { return ApiUrls.INSTANCE.getUploadUrl(); }
        @NonNull @Override public String getFileSenderUrl() { return ""; }
        @NonNull @Override public String getAppKey() { return "key"; }
        @NonNull @Override public String getAppSecret() { return "secret"; }
        @NonNull @Override public String getAppId() { return "id"; }
        @NonNull @Override public String encodeString(@NonNull String username) { return username; }
        @NonNull @Override public String getSettingText() { return ""; }
        @Override public boolean isSettingEnabled() { return false; }
        @Override public boolean isOptionEnabled() { return false; }
        @NonNull @Override public MessageRequest getMessageRequest() { throw new UnsupportedOperationException(); }
        @NonNull @Override public String getSyncUrl() { return ApiUrls.INSTANCE.getSyncUrl(); }
        @NonNull @Override public String getBackupPath() { return ""; }
        @Override public boolean checkTable(@NonNull String tableName) { return true; }
        @Override public void uploadFile(@NonNull String bucket, @NonNull String fileName, @NonNull File file) { throw new UnsupportedOperationException(); }
        @Override public void uploadObject(@NonNull String bucket, @NonNull String fileName, @NonNull File file) { throw new UnsupportedOperationException(); }
        @NonNull @Override public String getDownloadUrl() { return ApiUrls.INSTANCE.getDownloadUrl(); }
        @Override public OnlineSyncRespond syncOnline(@NonNull String data, boolean bReTryAgain) { return new OnlineSyncRespond(false, 0, "offline"); }
        @NonNull @Override public NetworkResponse3 queryTables(@NonNull JSONArray uuids) { return new NetworkResponse3(false, 0, ""); }
    }

    private HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + body);
            String answer;
            try {
                if (path.equals("/api/sync/login")) {
                    JSONObject request = new JSONObject(body);
                    boolean known = "13800000000".equals(request.getString("phone"));
                    answer = known
                            ? "{\"result\":true,\"msg_no\":0,\"message\":\"\",\"data\":{\"shop_id\":\"8001\","
                            + "\"user_id\":\"90\",\"user_name\":\"店长\",\"token\":\"t1\",\"expire_time\":0,"
                            + "\"need_download\":true,\"backup\":{\"file\":\"8001.json\"}}}"
                            : "{\"result\":false,\"msg_no\":-1,\"message\":\"手机号不存在\"}";
                } else if (path.equals("/api/backup/download")) {
                    answer = "{\"shop_id\":\"8001\",\"tables\":{\"T_PRODUCT\":[{\"_id\":5,\"nShopID\":8001,"
                            + "\"sProductName\":\"可乐\",\"sBarcode\":\"690\",\"nProductStatus\":600001,\"nStockQty\":12.5,"
                            + "\"fSalePrice\":3.5,\"sNotAColumn\":\"x\"}],\"T_NOT_A_TABLE\":[{\"a\":1}]}}";
                } else {
                    answer = "{\"result\":false,\"msg_no\":-404,\"message\":\"\"}";
                }
            } catch (Exception e) {
                answer = "{\"result\":false,\"msg_no\":-500,\"message\":\"\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty(AppPaths.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        AppPaths.INSTANCE.reset();
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(AppPaths.SERVER_PROPERTY);
    }

    @Test
    public void schemaHoldsEveryTable() {
        String[] tables = {"T_PRODUCT", "T_PRODUCT_EXT1", "T_PRODUCT_EXT2", "T_PRODUCT_SPECIAL", "T_STRING",
                "T_PRODUCTDOC", "T_PRODUCTDOC_EXT1", "T_PRODUCTDOC_HEADER", "T_ACCOUNTDOC", "T_BPARTNER",
                "T_BPARTNER_RANK", "T_BPARTNER_CHARGEDOC", "T_USER", "T_USER_PERMISSION", "T_TAX", "T_ORDER",
                "T_PROMOTION_GIFT", "T_ATTRIBUTE_RULE", "T_SHOP_SETTING", "T_SYNC_RECORD", "T_UNSYNCED_ORDER",
                "T_LOGIN_LOG"};
        for (String table : tables) {
            try (Cursor cursor = BaseModel.database.rawQuery(
                    "select 1 from sqlite_master where type='table' and name=?", new String[]{table})) {
                assertTrue(table, cursor.moveToFirst());
            }
        }
    }

    @Test
    public void syncLoginKeepsTheAccountAndMergesTheDownloadedBackup() throws Exception {
        SyncManager manager = new SyncManager(RuntimeEnvironment.getApplication());
        SyncResponse unknown = manager.syncLogin("13900000000", "123456", ApiUrls.INSTANCE.getSyncLoginUrl());
        assertFalse(unknown.isSuccess());
        assertEquals(-1, unknown.getCode());

        SyncResponse response = manager.syncLogin("13800000000", "123456", ApiUrls.INSTANCE.getSyncLoginUrl());
        assertTrue(response.toString(), response.isSuccess());
        assertTrue(response.needDownload());
        assertEquals("90", response.getUserId());
        JSONObject sent = new JSONObject(requests.get(1).substring("/api/sync/login ".length()));
        assertEquals(UserLoginDb.digestPassword("123456"), sent.getString("password"));

        UserLoginDb userLoginDb = new UserLoginDb(RuntimeEnvironment.getApplication());
        assertArrayEquals(new long[]{8001, 90}, userLoginDb.queryAccount("13800000000", "123456"));
        assertArrayEquals(new long[]{8001, 90}, userLoginDb.queryAccountStatus("13800000000", "123456"));
        assertArrayEquals(new long[]{0, 0}, userLoginDb.queryAccount("13800000000", "654321"));
        assertEquals(UserLoginDb.ACCOUNT_UNAVAILABLE, userLoginDb.queryAccountStatus("13800000000", "654321")[0]);

        // the login screen stores the shop of the account, then the models read it
        IxsaliaPreferenceManager preferences = new IxsaliaPreferenceManager(RuntimeEnvironment.getApplication());
        preferences.setServerShopId("8001");
        preferences.setUserId("90");
        DbApplication.reloadUserInfo();

        final int[] finished = {0};
        manager.setCallback(() -> finished[0]++);
        assertTrue(manager.downloadBackup(true));
        assertTrue(manager.mergeData(response));
        assertEquals(1, finished[0]);
        ProductTableModel products = new ProductTableModel(RuntimeEnvironment.getApplication());
        assertEquals(12.5, products.getStockQuantity(5), 0.0001);
        assertTrue(products.updateProductStatus("600004", "5"));
        try (Cursor cursor = products.queryProduct(5, true)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(600004, cursor.getInt(cursor.getColumnIndex("nProductStatus")));
            assertEquals(0, cursor.getInt(cursor.getColumnIndex("nIsUpdated")));
        }
        products.close();
    }

    @Test
    public void loginTraceListsTheLatestAttemptInOrder() {
        LoginTraceSession first = LoginTraceSession.create("first");
        first.success("ok");
        LoginTraceSession session = LoginTraceSession.create("登录 " + LoginLogRepository.maskPhone("13800001234"));
        session.start("NETWORK_CHECK", "CHECK", 0, "checking");
        session.finish("NETWORK_CHECK", "RESULT", 1, "ok");
        session.startStageDetailed("POST_LOGIN_INITIALIZATION", "LOGIN_INITIALIZATION", "PROCESS", 0, "init");
        assertEquals("LOGIN_INITIALIZATION", session.getCurrentStage());
        assertTrue(session.hasStage("NETWORK_CHECK"));
        session.fail("LOGIN_INITIALIZATION", "  failed\n at init ");
        assertFalse(session.isActive());
        session.trace("SLOW_LOGIN_WARNING", "WARNING", 2, "ignored after the end");

        List<LoginLogEntry> rows = LoginLogRepository.observeLogs().blockingFirst();
        assertEquals(5, rows.size());
        assertEquals("登录 138****1234", rows.get(0).getContent());
        assertEquals("START", rows.get(0).getStage());
        assertEquals("NETWORK_CHECK", rows.get(2).getEvent());
        LoginLogEntry last = rows.get(4);
        assertEquals(LoginTraceSession.EVENT_FAILED, last.getEvent());
        assertEquals(3, last.getStatus());
        assertEquals("failed at init", last.getContent());
        assertTrue(last.getElapsed().endsWith("s"));
        assertEquals("--", LoginLogRepository.normalizeMessage(null));
    }

    @Test
    public void loginScreenKeysKeepTheLastAccount() {
        IxsaliaPreferenceManager preferences = DbApplication.getIxsaliaPreferenceManager();
        assertEquals("-1", preferences.getShopId());
        assertEquals("-1", preferences.getLastShopId());
        assertTrue(preferences.isLoginRequired());

        preferences.setServerShopId("8001");
        preferences.setUserId("90");
        preferences.setServerUserId("8001");
        preferences.setServerShopIdRaw("90");
        preferences.setLocalPhone("13800000000");
        preferences.setPhoneHistory("13800000000,13900000000");
        preferences.setLoginFlag(true);
        assertEquals("8001", preferences.getShopId());
        assertEquals("90", preferences.getUserId());
        assertEquals("8001", preferences.getLastShopId());
        assertEquals("90", preferences.getLastUserId());
        assertEquals("13800000000", preferences.getLastPhone());
        assertFalse(preferences.isLoginRequired());

        // the login screen clears the current login but keeps what it needs to restore it
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .remove("shop_id").remove("user_id").commit();
        assertEquals("-1", preferences.getShopId());
        assertEquals("8001", preferences.getLastShopId());
        assertEquals("13800000000,13900000000", preferences.getPhoneHistory());
    }

    @Test
    public void tableModelsWriteAndReadRows() throws Exception {
        IxsaliaPreferenceManager preferences = DbApplication.getIxsaliaPreferenceManager();
        preferences.setServerShopId("8001");
        preferences.setUserId("90");
        DbApplication.reloadUserInfo();

        ProductModel productModel = new ProductModel(RuntimeEnvironment.getApplication());
        productModel.putValue("_id", "7");
        productModel.putValue("sProductName", "雪碧");
        productModel.putValue("sBarcode", "691");
        productModel.putValue("nProductStatus", "600001");
        productModel.putValue("nStockQty", "3");
        assertTrue(productModel.save());
        productModel.putValue("_id", "8");
        productModel.putValue("sProductName", "雪碧");
        productModel.putValue("sBarcode", "691");
        assertFalse("same barcode and name", productModel.save());
        productModel.close();
        productModel = new ProductModel(RuntimeEnvironment.getApplication());
        assertTrue(productModel.updateStockQty(9.0, 7));
        assertEquals(9.0, productModel.getStockQtyById(7), 0.0001);
        productModel.close();

        BpartnerChargeDocModel chargeDocModel = new BpartnerChargeDocModel(RuntimeEnvironment.getApplication());
        VipEntity vip = new VipEntity(3, "V001", "张三", "13700000000", 50.0, 10);
        assertTrue(chargeDocModel.addChargeDoc(3, 100.0, 370004, 100.0, "ORDER1", "123", 5, 10001, 0, vip));
        List<BpartnerChargeDocModel.ChargeDocRecord> records = chargeDocModel.findById("123");
        assertEquals(1, records.size());
        BpartnerChargeDocModel.ChargeDocRecord record = records.get(0);
        assertEquals(Double.valueOf(150.0), record.entry(BpartnerChargeDocModel.newAmount).getValue());
        assertEquals(Long.valueOf(8001), record.entry(BpartnerChargeDocModel.shopId).getValue());
        assertEquals(1, chargeDocModel.findUnsyncedByText("ORDER1").size());
        assertNotNull(chargeDocModel.buildChargeListSql(new com.ixsalia.db.entity.ChargeDocParams(
                new String[]{"0", String.valueOf(System.currentTimeMillis())}, null, null, null, null, null,
                null, null, null, null, "张", null)));
        chargeDocModel.close();
    }
}
