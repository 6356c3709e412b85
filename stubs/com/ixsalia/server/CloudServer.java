/*
 * Stands in for the vendor's cloud server, which can't be had: account registration and sign-in,
 * the sync service's login, real-time upload and backup download, shop settings and dealer info,
 * the shop's info (its shop info screen's query and upload, and the report of its name and address),
 * the cloud-service check, upgrade checks, device and message registration, shift records,
 * feedback, network-mode stock queries, details and checks, stock warnings and queries (SQL run on
 * the shop's tables with sqlite-jdbc), backup uploads, download of past orders, the orders a till may
 * reprint, the weshop's and mall's settings, customers' take-out orders (placed by a test) until a till
 * settles them, and the object storage (OSS) the app backs up to, whose
 * objects the image host also serves. One small HTTP server (com.sun.net.httpserver) on a localhost port, one handler per
 * path, answering from an in-memory store of what it was sent: registered accounts, their shops,
 * the shops' tables and stored objects. It grants no paid service: a shop's service ends the moment
 * it is registered, so the app's shop-expiry check stays in force; nothing is ever paid for.
 * Requests are answered one at a time, under the server's lock.
 *
 * Tests and the start runner start it in-process (start()); alone:
 *   java -cp target/classes:GSON_JAR com.ixsalia.server.CloudServer [port [dealer-name dealer-phone]]
 * (gson is one of the app's own dependencies).
 */
package com.ixsalia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.UUID;

public class CloudServer {

    /** A registered account: the shop's owner, who signs in with phone and password (kept as MD5). */
    public static class Account {
        public final String phone;
        public final String password;
        public final long userId;
        public final Shop shop;

        Account(String phone, String password, long userId, Shop shop) {
            this.phone = phone;
            this.password = password;
            this.userId = userId;
            this.shop = shop;
        }
    }

    /** A shop, the end of its service (its registration: nothing is paid) and its tables. */
    public static class Shop {
        public final long id;
        public final String name;
        public final long expireAt;
        /** whether the vendor lets this shop upgrade to network mode (data kept on the cloud) */
        public boolean networkModeSupported;
        /** table name -> rows, in the form the app downloads them */
        public final Map<String, JsonArray> tables = new LinkedHashMap<>();
        /** the shop's next automatic product code */
        public long autoCode = 1000;
        /** feedback sent from the shop's devices: {version_id, content, contact, time, reply} */
        public final List<JsonObject> feedback = new ArrayList<>();
        /** backup files its devices uploaded, by "yyyyMMddHHmmss_file name" */
        public final Map<String, byte[]> backups = new LinkedHashMap<>();
        /** groups of settings saved from its devices (weshop info, payment, marketing; mall products; shop info and its report), by path */
        public final Map<String, JsonObject> settings = new LinkedHashMap<>();
        /** the member settings the shop settings carry (SMS notice switches as saved) */
        public final JsonObject member = new JsonObject();
        /** SMS the shop has left: only a paid package adds any, and none is ever paid */
        public int smsLeft;
        /** member notice SMS sent or tried, as the SMS detail lists them */
        public final List<JsonObject> sms = new ArrayList<>();
        /** SMS purchases ordered through a QR code: {out_trade_no, total_amount, quantity, paid} */
        public final List<JsonObject> smsOrders = new ArrayList<>();
        /** ids of the members whose cards were activated */
        public final List<String> activatedCards = new ArrayList<>();
        /** collection account orders: order number -> whether the owner signed the account up */
        public final Map<String, Boolean> accountOrders = new LinkedHashMap<>();
        /** whether the shop has a collection account, which barcode payments need */
        public boolean collectionAccount;
        /** barcode payments by out_trade_no: {total_amount, auth_code, pay_type, state: 0 open, 1 paid} */
        public final Map<String, JsonObject> payments = new LinkedHashMap<>();
        /** take-out orders its customers paid on the take-out platform, as the till reads them, each "settled" once a till reported it */
        public final List<JsonObject> takeoutOrders = new ArrayList<>();

        Shop(long id, String name, long expireAt) {
            this.id = id;
            this.name = name;
            this.expireAt = expireAt;
        }
    }

    /** One request as it arrived: method, path and its parameters (JSON body, form or query). */
    public static class Received {
        public final String method;
        public final String path;
        public final JsonObject params;

        Received(String method, String path, JsonObject params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        /** A parameter as text, "" when absent. */
        public String get(String key) {
            JsonElement value = params.get(key);
            return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    /** What a handler answers: status, body, content type. */
    private static class Answer {
        final int status;
        final byte[] body;
        final String type;

        Answer(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private interface Handler {
        Answer handle(Received request);
    }

    private static final String DEALER_NAME = "本地服务商";
    private static final String DEALER_PHONE = "4000000000";
    private static final String OSS_HOST = ".oss-cn-qingdao.aliyuncs.com";
    /** where the app keeps its monthly backups: backup/SHOP/yyyyMM.json (MonthDbSync) */
    private static final String BACKUP_BUCKET = "vendor-pos";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final String dealerName;
    private final String dealerPhone;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** stored objects, by "bucket/key" */
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    /** published app releases: version code -> the upgrade check's info */
    private final Map<Integer, Map<String, Object>> releases = new LinkedHashMap<>();
    private final List<Received> received = new ArrayList<>();
    private long nextShopId = 10001;
    private long nextUserId = 1;
    private boolean loginBusy;
    /** the network delay config the vendor published on its CDN, or null */
    private String networkDelayConfig;
    /** how long every answer is held back, as on a slow network */
    private volatile long delayMillis;

    /**
     * @param port        0 for a free port
     * @param dealerName  the dealer that serves this server's shops, named when a shop's service has ended
     * @param dealerPhone the dealer's phone
     */
    public CloudServer(int port, String dealerName, String dealerPhone) throws IOException {
        this.dealerName = dealerName;
        this.dealerPhone = dealerPhone;
        handlers.put("/api/user/register", this::register);
        handlers.put("/api/sync/login", this::syncLogin);
        handlers.put("/api/backup/download", this::backupDownload);
        handlers.put("/api/sync/online", this::syncOnline);
        handlers.put("/api/user/login", this::login);
        handlers.put("/api/shop/login-check", this::loginCheck);
        handlers.put("/api/shop/setting", this::shopSetting);
        handlers.put("/api/shop/report", this::shopReport);
        handlers.put("/api/shop/info", this::shopInfo);
        handlers.put("/api/shop/info/upload", this::shopInfo);
        handlers.put("/api/cloud-service/check", this::cloudServiceCheck);
        handlers.put("/api/account/check-info", this::accountInfo);
        handlers.put("/api/onlinepay/status", this::onlinePayStatus);
        handlers.put("/api/onlinepay/certification", this::certification);
        handlers.put("/api/collection-account/packages", this::accountPackages);
        handlers.put("/api/collection-account/order", this::accountOrder);
        handlers.put("/api/collection-account/sign", this::accountSign);
        handlers.put("/api/collection-account/order-status", this::accountOrderStatus);
        handlers.put("/api/pay/barcode", this::barcodePay);
        handlers.put("/api/pay/query", this::payState);
        handlers.put("/api/onlinepay/query-state", this::payState);
        handlers.put("/api/setting/open-log", this::openLog);
        handlers.put("/api/stock/upgrade", this::accepted);
        handlers.put("/api/device/upload", this::accepted);
        handlers.put("/api/report/clothes-event", this::accepted);
        handlers.put("/api/message/register", this::accepted);
        handlers.put("/api/message/ack", this::accepted);
        handlers.put("/api/message/query", this::noMessages);
        handlers.put("/interface/check-apk", this::checkApk);
        handlers.put("/interface/check-ota", this::noUpgrade);
        handlers.put("/interface/check-patch", this::noUpgrade);
        handlers.put("/api/oss/sts-token", this::stsToken);
        handlers.put("/posinform/networkdelay.txt", this::networkDelayConfig);
        handlers.put("/api/shift/upload", this::signedInRecord);
        handlers.put("/api/hold-order/remind", this::signedInRecord);
        handlers.put("/api/stock/clothing-query", this::stockQuery);
        handlers.put("/api/stock/detail", this::stockDetail);
        handlers.put("/api/report/commission", this::commissionReport);
        handlers.put("/api/stock/query", this::onlineStock);
        handlers.put("/api/product-type/list", this::productTypes);
        handlers.put("/api/color/list", this::colors);
        handlers.put("/api/inventory/order-id", this::inventoryOrderId);
        handlers.put("/api/inventory/create", this::inventoryCreate);
        handlers.put("/api/inventory/checked-list", r -> inventoryProducts(r, true));
        handlers.put("/api/inventory/unchecked-list", r -> inventoryProducts(r, false));
        handlers.put("/api/inventory/checked-count", r -> inventoryCount(r, true));
        handlers.put("/api/inventory/unchecked-count", r -> inventoryCount(r, false));
        handlers.put("/api/inventory/search", this::inventorySearch);
        handlers.put("/api/inventory/update", this::inventoryAdd);
        handlers.put("/api/inventory/insert", this::inventoryChange);
        handlers.put("/api/inventory/delete", this::inventoryChange);
        handlers.put("/api/inventory/product-stock", this::inventoryProductStock);
        handlers.put("/api/inventory/submit", this::inventorySubmit);
        handlers.put("/api/feedback/state", this::feedbackState);
        handlers.put("/api/feedback/list", this::feedbackList);
        handlers.put("/api/feedback/submit", this::feedbackSubmit);
        handlers.put("/api/product/barcode", this::autoCode);
        handlers.put("/api/backup/upload", this::backupUpload);
        handlers.put("/api/sync/transactions", this::transactions);
        handlers.put("/api/order/reprint", this::reprintOrders);
        for (String path : new String[]{"/api/weshop/info", "/api/weshop/payment", "/api/weshop/marketing", "/api/mall/products"}) {
            handlers.put(path, this::shopSettings);
        }
        handlers.put("/api/weshop/settings", this::weshopOpened);
        handlers.put("/api/takeaway/account", this::takeawayAccount);
        handlers.put("/api/takeaway/paid-orders", this::takeawayPaidOrders);
        handlers.put("/api/takeaway/order/settled", this::takeawayOrderSettled);
        handlers.put("/api/sms/setting", this::smsSetting);
        handlers.put("/api/sms/packages", this::smsPackages);
        handlers.put("/api/sms/qrcode-pay", this::smsQrCodePay);
        handlers.put("/api/sms/send", this::smsSend);
        handlers.put("/api/sms/resend", this::smsSend);
        handlers.put("/api/sms/detail", this::smsDetail);
        handlers.put("/api/member/activate", this::memberActivate);
        handlers.put("/member/bill", this::memberBill);
        handlers.put("/api/product-pair/list", this::productPairs);
        handlers.put("/api/product-pair/unpair-current", this::signedInRecord);
        handlers.put("/api/product-pair/update", this::productPairUpdate);
        handlers.put("/api/product-pair/unpair", this::productPairUpdate);
        handlers.put("/api/product-pair/check", this::signedInRecord);
        handlers.put("/api/report/query", this::query);
        handlers.put("/api/stock/warning-status", this::stockWarningStatus);
        handlers.put("/api/stock/clear-warning", this::clearStockWarning);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts on a free localhost port. */
    public static CloudServer start(String dealerName, String dealerPhone) throws IOException {
        return new CloudServer(0, dealerName, dealerPhone);
    }

    /** Starts on a free localhost port, its shops served by a local dealer. */
    public static CloudServer start() throws IOException {
        return start(DEALER_NAME, DEALER_PHONE);
    }

    /** Usage: CloudServer [port [dealer-name dealer-phone]] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CloudServer server = args.length > 2 ? new CloudServer(port, args[1], args[2])
                : new CloudServer(port, DEALER_NAME, DEALER_PHONE);
        System.out.println("cloud stand-in at " + server.url() + "  (-Dixsalia.server=" + server.url() + ")");
    }

    /** The address to give the app's server setting, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** While set, password login answers that the login service is busy (msg_no -10004). */
    public synchronized void setLoginBusy(boolean busy) {
        loginBusy = busy;
    }

    /** Publishes the network delay config (JSON: max_delay in ms, hint as HTML) that tills download. */
    public synchronized void publishNetworkDelayConfig(String json) {
        networkDelayConfig = json;
    }

    /** Holds every answer back by this many milliseconds (0: answers at once), as a slow network would. */
    public void setDelay(long millis) {
        delayMillis = millis;
    }

    /** Lets the account's shop upgrade to network mode or not; its shop settings say so. */
    public synchronized void setNetworkModeSupported(String phone, boolean supported) {
        accounts.get(phone).shop.networkModeSupported = supported;
    }

    /** Publishes an app release, which the upgrade check then offers to older versions. */
    public synchronized void publishRelease(int versionCode, String versionName, String description) {
        Map<String, Object> info = map("fVersion", versionName, "sUpgradeDesc", description,
                "sFileName", "pos_" + versionName + ".apk",
                "downloadUrl", url() + versionName + "/pos_" + versionName + ".apk",
                "sClientSettingsInJson", "{\"bIsAlertInPopUp\":\"TRUE\",\"bIsForcedUpgrade\":\"FALSE\"}");
        releases.put(versionCode, info);
    }

    /**
     * A customer's take-out order, paid in full by WeChat on the take-out platform, which the stand-in can't be: only a
     * test's own call places one. lines: the shop's products ordered, {ID, name, price, quantity}. Returns its
     * order number.
     */
    public synchronized String placeTakeoutOrder(String phone, String customer, JsonArray lines) {
        Shop shop = accounts.get(phone).shop;
        JsonArray products = new JsonArray();
        double amount = 0;
        for (JsonElement element : lines) {
            JsonObject line = element.getAsJsonObject();
            products.add(line.deepCopy());
            amount += line.get("price").getAsDouble() * line.get("quantity").getAsDouble();
        }
        long now = System.currentTimeMillis();
        String orderNo = String.format(Locale.US, "WM%d%04d", shop.id, shop.takeoutOrders.size() + 1);
        shop.takeoutOrders.add(GSON.toJsonTree(map("orderNo", orderNo, "id", orderNo, "shopid", String.valueOf(shop.id),
                "name", customer, "createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)),
                "timestamp", now, "productList", products, "productAmount", amount, "amount", amount, "received", amount,
                "payStatus", "paid", "firstPayType", 10009, "firstPayValue", amount, "settled", false)).getAsJsonObject());
        return orderNo;
    }

    public synchronized Account account(String phone) {
        return accounts.get(phone);
    }

    /** A copy of the rows the server holds in a table of the account's shop (empty when none). */
    public synchronized JsonArray rows(String phone, String table) {
        JsonArray rows = accounts.get(phone).shop.tables.get(table);
        return rows == null ? new JsonArray() : rows.deepCopy();
    }

    /** All requests received, oldest first. */
    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** Requests received on a path, oldest first. */
    public synchronized List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        for (Received request : received) {
            if (request.path.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- dispatch

    private void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            Answer answer;
            synchronized (this) {
                if (host.endsWith(OSS_HOST)) {
                    answer = oss(exchange, host.substring(0, host.indexOf('.')), body);
                } else {
                    Received request = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                            params(exchange.getRequestURI().getRawQuery(), body));
                    received.add(request);
                    Handler handler = handlers.get(request.path);
                    answer = handler != null ? handler.handle(request) : image(request);
                }
            }
            if (delayMillis > 0) {
                Thread.sleep(delayMillis);
            }
            exchange.getResponseHeaders().add("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            exchange.getResponseBody().write(answer.body);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** A JSON body, or the form body and query string, as one JSON object. */
    private static JsonObject params(String query, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            return JsonParser.parseString(text).getAsJsonObject();
        }
        JsonObject params = new JsonObject();
        for (String source : new String[]{query, text}) {
            if (source == null || source.isEmpty()) {
                continue;
            }
            for (String pair : source.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.addProperty(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    // ---------------------------------------------------------------- accounts

    /** {phone, password (MD5), shop_name, device_id}: a new account with its own shop. */
    private Answer register(Received r) {
        String phone = r.get("phone");
        if (phone.isEmpty() || r.get("password").isEmpty() || r.get("shop_name").isEmpty()) {
            return json(map("result", false, "msg_no", -3, "message", "手机号、密码和店铺名不能为空"));
        }
        if (accounts.containsKey(phone)) {
            return json(map("result", false, "msg_no", -3, "message", "手机号 " + phone + " 已注册"));
        }
        long now = System.currentTimeMillis();
        Shop shop = new Shop(nextShopId++, r.get("shop_name"), now);
        Account account = new Account(phone, md5(r.get("password")), nextUserId++, shop);
        // the shop's data starts with its owner
        JsonArray users = new JsonArray();
        users.add(GSON.toJsonTree(map("_id", account.userId, "nShopID", shop.id, "sUserName", phone,
                "sUserPhone", phone, "sUserPassword", account.password, "sUserType", "", "sIsActive", "Y",
                "nDateTime", now)));
        shop.tables.put("T_USER", users);
        // and with its name among its settings (T_SHOP_SETTING, a key a row), as its shop info keeps it
        JsonArray settings = new JsonArray();
        settings.add(GSON.toJsonTree(map("nShopID", shop.id, "sKey", "shop_name", "sValue", shop.name, "nOperationTime", now)));
        shop.tables.put("T_SHOP_SETTING", settings);
        accounts.put(phone, account);
        return json(map("result", true, "msg_no", 0, "message", "", "data", map("shop_id", shop.id, "user_id", account.userId)));
    }

    /** The account whose phone (phone/username/userName/user_name) and password the request carries, or null. */
    private Account signedIn(Received r) {
        for (String key : new String[]{"phone", "username", "userName", "user_name"}) {
            Account account = accounts.get(r.get(key));
            if (account != null) {
                return account.password.equals(md5(r.get("password"))) ? account : null;
            }
        }
        return null;
    }

    private static Answer denied() {
        return json(map("result", false, "msg_no", -2, "message", "账号或密码错误"));
    }

    /** Sync service login: the account, when its shop's service ends, and where the shop's data is. */
    private Answer syncLogin(Received r) {
        Account account = accounts.get(r.get("phone"));
        if (account == null) {
            return json(map("result", false, "msg_no", -1, "message", "手机号未注册"));
        }
        if (signedIn(r) == null) {
            return json(map("result", false, "msg_no", -2, "message", "密码错误"));
        }
        Shop shop = account.shop;
        String object = latestBackupObject(shop);
        return json(map("result", true, "msg_no", 0, "message", "", "data", map(
                "shop_id", String.valueOf(shop.id), "user_id", String.valueOf(account.userId),
                "user_name", account.phone, "token", UUID.randomUUID().toString(), "expire_time", shop.expireAt,
                "need_download", !shop.tables.isEmpty(),
                "backup", map("bucket", object.isEmpty() ? "" : BACKUP_BUCKET, "object", object,
                        "file", "backup_" + shop.id + ".json"))));
    }

    /** The shop's tables, as {"shop_id", "tables"}. */
    private Answer backupDownload(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return new Answer(403, bytes("账号或密码错误"), "text/plain; charset=utf-8");
        }
        return json(map("shop_id", String.valueOf(account.shop.id), "tables", account.shop.tables));
    }

    /**
     * Real-time sync of the shop's changes into its tables, in the three forms the app sends: changed
     * records with their rows ({table, key_column, key, operate, rows}), order records
     * ({tableName, id, data}) and whole order tables ({tables: {TABLE: [rows]}}). A row replaces the
     * stored row with the same key; a deleted record (operate 3) removes it.
     */
    private Answer syncOnline(Received r) {
        Shop shop = shop(r.get("shop_id"));
        if (shop == null) {
            return json(map("result", false, "msg_no", -1, "message", "店铺不存在"));
        }
        JsonElement records = r.params.get("records");
        if (records != null && records.isJsonArray()) {
            for (JsonElement element : records.getAsJsonArray()) {
                JsonObject record = element.getAsJsonObject();
                if (record.has("table")) {
                    String table = record.get("table").getAsString();
                    String column = record.get("key_column").getAsString();
                    removeRows(shop, table, column, record.get("key").getAsString());
                    if (record.get("operate").getAsInt() != 3) {
                        record.getAsJsonArray("rows").forEach(row -> putRow(shop, table, column, row.getAsJsonObject()));
                    }
                } else {
                    putRow(shop, record.get("tableName").getAsString(), "_id", record.getAsJsonObject("data"));
                }
            }
        }
        JsonElement tables = r.params.get("tables");
        if (tables != null && tables.isJsonObject()) {
            for (Map.Entry<String, JsonElement> table : tables.getAsJsonObject().entrySet()) {
                table.getValue().getAsJsonArray().forEach(row -> putRow(shop, table.getKey(), "_id", row.getAsJsonObject()));
            }
        }
        return json(map("result", true, "msg_no", 0, "message", ""));
    }

    private Shop shop(String id) {
        for (Account account : accounts.values()) {
            if (String.valueOf(account.shop.id).equals(id)) {
                return account.shop;
            }
        }
        return null;
    }

    /** Stores a row of a shop's table, replacing the row with the same value in column. */
    private static void putRow(Shop shop, String table, String column, JsonObject row) {
        if (row.has(column)) {
            removeRows(shop, table, column, row.get(column).getAsString());
        }
        shop.tables.computeIfAbsent(table, name -> new JsonArray()).add(row);
        if (table.equals("T_PRODUCTDOC")) {
            moveStock(shop, row, 1);
        }
    }

    private static void removeRows(Shop shop, String table, String column, String value) {
        JsonArray rows = shop.tables.get(table);
        if (rows == null) {
            return;
        }
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonElement key = rows.get(i).getAsJsonObject().get(column);
            if (key != null && key.getAsString().equals(value)) {
                if (table.equals("T_PRODUCTDOC")) {
                    moveStock(shop, rows.get(i).getAsJsonObject(), -1);
                }
                rows.remove(i);
            }
        }
    }

    /**
     * A sale or return line the server keeps (T_PRODUCTDOC, 100001 or 100015, not deleted) moves its
     * product's stock as the till's settlement moved it: out (300002) lowers it. direction -1 takes a
     * line that is replaced or removed back out, so an order sent again counts once.
     */
    private static void moveStock(Shop shop, JsonObject line, int direction) {
        JsonObject product = product(shop, text(line, "nProductID"));
        String type = text(line, "nProductTransacType");
        if (product == null || !(type.equals("100001") || type.equals("100015")) || text(line, "nDeletionFlag").equals("1")
                || text(line, "nProductQty").isEmpty()) {
            return;
        }
        double quantity = Math.max(0, Double.parseDouble(text(line, "nProductQty")));
        double stock = text(product, "nStockQty").isEmpty() ? 0 : Double.parseDouble(text(product, "nStockQty"));
        product.addProperty("nStockQty", stock + direction * (text(line, "nStcokDirection").equals("300002") ? -quantity : quantity));
    }

    /** Password login of a device that keeps the account locally. */
    private Answer login(Received r) {
        if (loginBusy) {
            return json(map("result", false, "msg_no", "-10004", "message", "登录服务繁忙，请使用本机账号登录", "data", map()));
        }
        if (!accounts.containsKey(r.get("userName"))) {
            return json(map("result", false, "msg_no", "-1", "message", "手机号未注册", "data", map()));
        }
        if (signedIn(r) == null) {
            return json(map("result", false, "msg_no", "-2", "message", "密码错误", "data", map()));
        }
        return json(map("result", true, "msg_no", "0", "message", ""));
    }

    /** The dealer of the signed-in shop, whom the expiry notice names. */
    private Answer loginCheck(Received r) {
        if (signedIn(r) == null) {
            return denied();
        }
        return json(map("result", true, "msg_no", 0, "message", "", "data",
                map("name", dealerName, "phone", dealerPhone, "wechatCode", "")));
    }

    // ---------------------------------------------------------------- shop services

    /**
     * Settings of the signed-in shop: its member service ended with its service, default delays,
     * and whether it may upgrade to network mode.
     */
    private Answer shopSetting(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        return json(map("base", map("vip_expire_time", account.shop.expireAt,
                "current_timestamp", System.currentTimeMillis(), "delay_time", map("minDelay", 1, "maxDelay", 10),
                "network_mode_supported", account.shop.networkModeSupported),
                "member", account.shop.member));
    }

    /** A shop's name and address as its devices report them ({id, name, address}), kept with its settings. */
    private Answer shopReport(Received r) {
        Shop shop = shop(r.get("id"));
        if (shop == null) {
            return json(map("result", false, "msg_no", -1, "message", "店铺不存在"));
        }
        shop.settings.put(r.path, r.params.deepCopy());
        return json(map("result", true, "msg_no", 0, "message", ""));
    }

    /**
     * The signed-in shop's info as its shop info screen edits it (shop_name, shop_type, cursine,
     * crowd_oriented, country, city, area, address): an upload (data: a JSON object) replaces it, and
     * both the upload and the query answer it as kept. Before any upload it is the registered name alone.
     */
    private Answer shopInfo(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        if (r.path.endsWith("/upload")) {
            account.shop.settings.put("/api/shop/info", JsonParser.parseString(r.get("data")).getAsJsonObject());
        }
        JsonObject saved = account.shop.settings.get("/api/shop/info");
        if (saved == null) {
            saved = new JsonObject();
            saved.addProperty("shop_name", account.shop.name);
        }
        return json(map("result", true, "msg_no", 0, "message", "", "data", saved));
    }

    /** The cloud service of the signed-in shop: never paid, so ended (status 0), bound to the owner's phone. */
    private Answer cloudServiceCheck(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return new Answer(403, bytes("账号或密码错误"), "text/plain; charset=utf-8");
        }
        return json(map("shopName", account.shop.name, "phone", account.phone, "status", 0,
                "expireTime", account.shop.expireAt, "currentTime", System.currentTimeMillis(), "renewFee", 0));
    }

    /** Account info: not paid, no upgrade of the account pending. */
    private Answer accountInfo(Received r) {
        if (signedIn(r) == null) {
            return denied();
        }
        return json(map("needUpgrade", false, "merchantType", 0, "isPaid", false, "upgradeInfo", map()));
    }

    /** A shop with a collection account has online payment opened (status 1); else none was applied for (-1). */
    private Answer onlinePayStatus(Received r) {
        Account account = signedIn(r);
        int status = account != null && account.shop.collectionAccount ? 1 : -1;
        return json(map("result", true, "message", map("status", status, "canChangeCdn", 0, "bindUrl", "")));
    }

    // ---------------------------------------------------------------- online payment provider

    /** The collection account is one free package. */
    private Answer accountPackages(Received r) {
        if (signedIn(r) == null) {
            return denied();
        }
        return json(map("result", true, "msg_no", 0, "message", "", "data", map("packages", List.of(
                map("id", "account", "name", "商户收款账户", "price", 0.0)))));
    }

    /** An order for the account, whose QR code opens the page where the owner signs the account up. */
    private Answer accountOrder(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        String orderNo = "CA" + account.shop.id + "-" + (account.shop.accountOrders.size() + 1);
        account.shop.accountOrders.put(orderNo, false);
        return json(map("result", true, "msg_no", 0, "message", "", "data", map("order_no", orderNo,
                "pay_url", url() + "api/collection-account/sign?order_no=" + orderNo)));
    }

    /** The owner's phone on the order's page (only a test opens it): the shop's collection account is opened. */
    private Answer accountSign(Received r) {
        for (Account account : accounts.values()) {
            if (account.shop.accountOrders.containsKey(r.get("order_no"))) {
                account.shop.accountOrders.put(r.get("order_no"), true);
                account.shop.collectionAccount = true;
                return new Answer(200, bytes("收款账户已开通"), "text/plain; charset=utf-8");
            }
        }
        return new Answer(404, bytes("订单不存在"), "text/plain; charset=utf-8");
    }

    private Answer accountOrderStatus(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        return json(map("result", true, "msg_no", 0, "message", "", "data",
                map("paid", account.shop.accountOrders.getOrDefault(r.get("order_no"), false))));
    }

    /** A customer's payment code: recorded with its result open (data "0") until a status query settles it. */
    private Answer barcodePay(Received r) {
        Shop shop = shop(r.get("shop_id"));
        if (shop == null || !shop.collectionAccount) {
            return json(map("result", false, "msg_no", -1, "message", "未开通收款账户"));
        }
        JsonObject payment = new JsonObject();
        for (String key : new String[]{"total_amount", "auth_code", "pay_type"}) {
            payment.addProperty(key, r.get(key));
        }
        payment.addProperty("state", 0);
        shop.payments.put(r.get("out_trade_no"), payment);
        return json(map("result", true, "msg_no", 0, "message", "", "data", "0"));
    }

    /** A payment's result (order_no or out_trade_no): an open one is settled as paid (data "1"); unknown is failed ("-1"). */
    private Answer payState(Received r) {
        Shop shop = shop(r.get("shop_id"));
        String orderNo = r.get("out_trade_no").isEmpty() ? r.get("order_no") : r.get("out_trade_no");
        JsonObject payment = shop == null ? null : shop.payments.get(orderNo);
        if (payment == null) {
            return json(map("result", true, "msg_no", 0, "message", "", "data", "-1"));
        }
        payment.addProperty("state", 1);
        return json(map("result", true, "msg_no", 0, "message", "", "data", "1"));
    }

    /** With no collection account there is no merchant to verify. */
    private Answer certification(Received r) {
        if (signedIn(r) == null) {
            return denied();
        }
        return json(map("result", true, "data", map("certified", true, "verify_url", "", "message", "")));
    }

    /** The published network delay config, or 404 when none is published. */
    private Answer networkDelayConfig(Received r) {
        return networkDelayConfig == null ? new Answer(404, bytes("not found"), "text/plain")
                : new Answer(200, bytes(networkDelayConfig), "text/plain; charset=utf-8");
    }

    /** Upload of the app's log stays off. */
    private Answer openLog(Received r) {
        return json(map("open_log", 0, "min_number", 0));
    }

    /** The message service holds no messages for devices. */
    private Answer noMessages(Received r) {
        return json(map("result", true, "msg_no", 0, "message", "", "data", new ArrayList<>()));
    }

    /** Taken in (the request is kept in what the server received). */
    private Answer accepted(Received r) {
        return json(map("result", true, "msg_no", 0, "message", "", "data", ""));
    }

    /**
     * Network-mode stock query: the shop's products (T_PRODUCT as its devices uploaded them, not
     * deleted) whose name or barcode holds filter1, page by page (page from 0, limit rows).
     */
    private Answer stockQuery(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        String filter = r.get("filter1");
        int limit = r.get("limit").isEmpty() ? 10 : Integer.parseInt(r.get("limit"));
        int skip = (r.get("page").isEmpty() ? 0 : Integer.parseInt(r.get("page"))) * limit;
        List<Map<String, Object>> page = new ArrayList<>();
        JsonArray products = account.shop.tables.getOrDefault("T_PRODUCT", new JsonArray());
        for (JsonElement element : products) {
            JsonObject product = element.getAsJsonObject();
            if (text(product, "nProductStatus").equals("600003")
                    || !(text(product, "sProductName").contains(filter) || text(product, "sBarcode").contains(filter))) {
                continue;
            }
            if (skip-- > 0) {
                continue;
            }
            if (page.size() == limit) {
                break;
            }
            page.add(map("_id", text(product, "_id"), "sProductName", text(product, "sProductName"),
                    "sBarcode", text(product, "sBarcode"), "nProductType", text(product, "nProductType"),
                    "fSalePrice", text(product, "fSalePrice"), "fDiscountSalePrice", text(product, "fDiscountSalePrice"),
                    "fStockPrice", text(product, "fStockPrice"), "nStockQty", text(product, "nStockQty"),
                    "colorID", "", "colorName", "", "sizeID", "", "size", ""));
        }
        return json(map("result", true, "msg_no", 0, "message", "", "data", page));
    }

    /**
     * Online stock query: the shop's products of the given statuses and types, whose name or barcode
     * holds search_text (its % signs dropped), with stock_status 1 in stock, 2 none, 3 negative; a page
     * of them (page from 0, size rows) with their stock value, and the summary of all that match.
     */
    private Answer onlineStock(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        String filter = r.get("search_text").replace("%", "");
        String statuses = r.get("product_status").isEmpty() ? "[600001,600002,600004]" : r.get("product_status");
        List<Map<String, Object>> rows = new ArrayList<>();
        double stock = 0;
        double stockValue = 0;
        double saleValue = 0;
        for (JsonElement element : table(account.shop, "T_PRODUCT")) {
            JsonObject product = element.getAsJsonObject();
            double quantity = text(product, "nStockQty").isEmpty() ? 0 : Double.parseDouble(text(product, "nStockQty"));
            int stockStatus = r.get("stock_status").isEmpty() ? 0 : Integer.parseInt(r.get("stock_status"));
            if (!JsonParser.parseString(statuses).getAsJsonArray().contains(new com.google.gson.JsonPrimitive(Integer.parseInt(text(product, "nProductStatus"))))
                    || !(r.get("type_ids").isEmpty() || r.get("type_ids").contains(text(product, "nProductType")))
                    || !matches(product, filter)
                    || (stockStatus == 1 && quantity <= 0) || (stockStatus == 2 && quantity != 0) || (stockStatus == 3 && quantity >= 0)) {
                continue;
            }
            double stockPrice = text(product, "fStockPrice").isEmpty() ? 0 : Double.parseDouble(text(product, "fStockPrice"));
            double salePrice = text(product, "fSalePrice").isEmpty() ? 0 : Double.parseDouble(text(product, "fSalePrice"));
            stock += quantity;
            stockValue += quantity * stockPrice;
            saleValue += quantity * salePrice;
            rows.add(map("id", text(product, "_id"), "barcode", text(product, "sBarcode"), "name", text(product, "sProductName"),
                    "stockQty", String.valueOf(quantity), "totalStockPrice", String.valueOf(quantity * stockPrice),
                    "totalSalePrice", String.valueOf(quantity * salePrice), "stockPrice", String.valueOf(stockPrice),
                    "salePrice", String.valueOf(salePrice), "memberPrice", text(product, "fDiscountSalePrice"),
                    "type", text(product, "nProductType"), "nProductStatus", text(product, "nProductStatus")));
        }
        int size = Integer.parseInt(r.get("size"));
        int from = Math.min(rows.size(), Integer.parseInt(r.get("page")) * size);
        return json(map("data", rows.subList(from, Math.min(rows.size(), from + size)),
                "summary", map("stock", String.valueOf(stock), "totalStockPrice", String.valueOf(stockValue), "totalSalePrice", String.valueOf(saleValue))));
    }

    /** The shop's product types (its T_STRING rows of field type 1), as {"data": [{_id, sFieldName, ...}]}. */
    private Answer productTypes(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        List<JsonObject> types = new ArrayList<>();
        for (JsonElement element : table(account.shop, "T_STRING")) {
            if (text(element.getAsJsonObject(), "nFieldType").equals("1")) {
                types.add(element.getAsJsonObject());
            }
        }
        return json(map("data", types));
    }

    /** The shop's clothing colours (its T_STRING rows of field type 2), as {"data": [{id, colorName, colorValue}]}. */
    private Answer colors(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        List<Map<String, Object>> colors = new ArrayList<>();
        for (JsonElement element : table(account.shop, "T_STRING")) {
            JsonObject row = element.getAsJsonObject();
            if (text(row, "nFieldType").equals("2") && !text(row, "sIsActive").equals("N")) {
                colors.add(map("id", text(row, "_id"), "colorName", text(row, "sFieldName"), "colorValue", text(row, "sSpareField1")));
            }
        }
        return json(map("data", colors));
    }

    /**
     * A product's stock changes as the server holds them (its T_PRODUCTDOC rows of sales, returns,
     * stock-ins, -outs and checks), oldest first: {"data": [{nDateTime, sStockQty (signed), sStockPrice,
     * nStatus, pStockQty, pStockPrice}]}, the last two the product's stock and stock price now.
     */
    private Answer stockDetail(Received r) {
        Account account = signedIn(r);
        JsonObject product = account == null ? null : product(account.shop, r.get("productID"));
        if (product == null) {
            return denied();
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement element : table(account.shop, "T_PRODUCTDOC")) {
            JsonObject doc = element.getAsJsonObject();
            String type = text(doc, "nProductTransacType");
            if (text(doc, "nProductID").equals(r.get("productID")) && java.util.Arrays.asList("100001", "100015", "100004", "100005").contains(type)) {
                String quantity = text(doc, "nProductQty");
                rows.add(map("nDateTime", text(doc, "nDateTime"),
                        "sStockQty", type.equals("100004") || type.equals("100015") ? quantity : "-" + quantity,
                        "sStockPrice", text(doc, "fPrice"), "nStatus", text(doc, "nDeletionFlag").isEmpty() ? "0" : text(doc, "nDeletionFlag"),
                        "pStockQty", text(product, "nStockQty"), "pStockPrice", text(product, "fStockPrice")));
            }
        }
        rows.sort((a, b) -> Long.compare(Long.parseLong((String) a.get("nDateTime")), Long.parseLong((String) b.get("nDateTime"))));
        return json(map("data", rows));
    }

    /*
     * Network-mode stock checks: the shop's check orders (T_CHAIN_INVENTORY_ORDER, one open at a time,
     * nOrderStatus 0) and their lines (T_CHAIN_INVENTORY_ORDER_DETAIL: the product, the stock when
     * counted, the counted quantity and reason; nStatus 1 once taken out). Lists and counts are plain
     * JSON, as the app reads them; submitting moves each product's stock by its counted difference and
     * records it in T_PRODUCTDOC.
     */

    /** The open check orders' ids, as a JSON array. */
    private Answer inventoryOrderId(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        List<String> ids = new ArrayList<>();
        for (JsonElement order : table(account.shop, "T_CHAIN_INVENTORY_ORDER")) {
            if (text(order.getAsJsonObject(), "nOrderStatus").equals(r.get("orderStatus"))) {
                ids.add(text(order.getAsJsonObject(), "_id"));
            }
        }
        return json(ids);
    }

    private Answer inventoryCreate(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        for (JsonElement order : table(account.shop, "T_CHAIN_INVENTORY_ORDER")) {
            if (text(order.getAsJsonObject(), "nOrderStatus").equals("0")) {
                return new Answer(409, bytes("已有进行中的盘点单"), "text/plain; charset=utf-8");
            }
        }
        JsonObject order = new JsonObject();
        order.addProperty("_id", r.get("orderID"));
        order.addProperty("sOrderNo", r.get("orderNo"));
        order.addProperty("nOrderStatus", "0");
        table(account.shop, "T_CHAIN_INVENTORY_ORDER").add(order);
        return json(map());
    }

    /** The order's lines (checked) or the products without a line in it, a page of them. */
    private Answer inventoryProducts(Received r, boolean checked) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        List<Map<String, Object>> rows = checked ? inventoryLines(account.shop, r.get("relatedID"), "")
                : uncheckedProducts(account.shop, r.get("relatedID"), "");
        int limit = Integer.parseInt(r.get("limit"));
        int from = Math.min(rows.size(), Integer.parseInt(r.get("page")) * limit);
        return json(rows.subList(from, Math.min(rows.size(), from + limit)));
    }

    private Answer inventoryCount(Received r, boolean checked) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        return json(map("count", (checked ? inventoryLines(account.shop, r.get("relatedID"), "")
                : uncheckedProducts(account.shop, r.get("relatedID"), "")).size()));
    }

    /** The order's lines, then the other products, whose name or barcode holds the filter. */
    private Answer inventorySearch(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        List<Map<String, Object>> rows = inventoryLines(account.shop, r.get("relatedID"), r.get("filter"));
        rows.addAll(uncheckedProducts(account.shop, r.get("relatedID"), r.get("filter")));
        return json(rows);
    }

    /** A product counted: a new line of the order. */
    private Answer inventoryAdd(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        JsonObject line = new JsonObject();
        line.addProperty("_id", String.valueOf(System.nanoTime()));
        line.addProperty("nRelatedID", r.get("nRelatedID"));
        line.addProperty("nStatus", "0");
        table(account.shop, "T_CHAIN_INVENTORY_ORDER_DETAIL").add(line);
        setLine(line, r);
        return json(map());
    }

    /** A line counted again (insert) or taken out of the order (delete). */
    private Answer inventoryChange(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        for (JsonElement element : table(account.shop, "T_CHAIN_INVENTORY_ORDER_DETAIL")) {
            JsonObject line = element.getAsJsonObject();
            if (text(line, "_id").equals(r.get("id"))) {
                if (r.path.endsWith("delete")) {
                    line.addProperty("nStatus", "1");
                } else {
                    setLine(line, r);
                }
                return json(map());
            }
        }
        return new Answer(404, bytes("没有这个盘点商品"), "text/plain; charset=utf-8");
    }

    private static void setLine(JsonObject line, Received r) {
        line.addProperty("nProductID", r.get("nProductID"));
        line.addProperty("sProductName", r.get("sProductName"));
        line.addProperty("fQuantity", r.get("quantity"));
        line.addProperty("fStockQuantity", r.get("fStockQuantity"));
        line.addProperty("nInventoryReason", r.get("nInventoryReason"));
    }

    private Answer inventoryProductStock(Received r) {
        Account account = signedIn(r);
        JsonObject product = account == null ? null : product(account.shop, r.get("productID"));
        return product == null ? denied() : json(map("nStockQty", text(product, "nStockQty")));
    }

    /** The order takes effect: each counted product's stock moves by its difference, recorded as a stock change. */
    private Answer inventorySubmit(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        JsonObject order = null;
        for (JsonElement element : table(account.shop, "T_CHAIN_INVENTORY_ORDER")) {
            if (text(element.getAsJsonObject(), "_id").equals(r.get("inventoryOrderID"))) {
                order = element.getAsJsonObject();
            }
        }
        if (order == null || !text(order, "nOrderStatus").equals("0")) {
            return new Answer(409, bytes("盘点单已提交"), "text/plain; charset=utf-8");
        }
        long time = System.currentTimeMillis();
        for (Map<String, Object> line : inventoryLines(account.shop, r.get("inventoryOrderID"), "")) {
            JsonObject product = product(account.shop, (String) line.get("productID"));
            double stock = Double.parseDouble(text(product, "nStockQty"));
            double difference = Double.parseDouble((String) line.get("fQuantity")) - Double.parseDouble((String) line.get("oldStockQuantity"));
            product.addProperty("nStockQty", String.valueOf(stock + difference));
            JsonObject change = new JsonObject();
            change.addProperty("_id", String.valueOf(time++));
            change.addProperty("sOrderNo", text(order, "sOrderNo"));
            change.addProperty("nProductTransacType", difference > 0 ? "100004" : "100005");
            change.addProperty("nProductID", text(product, "_id"));
            change.addProperty("sProductName", text(product, "sProductName"));
            change.addProperty("nProductQty", String.valueOf(Math.abs(difference)));
            change.addProperty("nStockQty", String.valueOf(stock));
            change.addProperty("nPhysicalInventoryID", (String) line.get("nInventoryReason"));
            change.addProperty("nDateTime", String.valueOf(time));
            table(account.shop, "T_PRODUCTDOC").add(change);
        }
        order.addProperty("nOrderStatus", "1");
        return json(map());
    }

    /** The order's lines in the app's row form, for products whose name or barcode holds filter. */
    private static List<Map<String, Object>> inventoryLines(Shop shop, String orderId, String filter) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement element : table(shop, "T_CHAIN_INVENTORY_ORDER_DETAIL")) {
            JsonObject line = element.getAsJsonObject();
            JsonObject product = product(shop, text(line, "nProductID"));
            if (text(line, "nRelatedID").equals(orderId) && text(line, "nStatus").equals("0") && matches(product, filter)) {
                rows.add(map("productID", text(line, "nProductID"), "productName", text(product, "sProductName"),
                        "productBarcode", text(product, "sBarcode"), "oldStockQuantity", text(line, "fStockQuantity"),
                        "_id", text(line, "_id"), "orderDetailID", text(line, "_id"), "fQuantity", text(line, "fQuantity"),
                        "nInventoryReason", text(line, "nInventoryReason"), "nRelatedID", orderId));
            }
        }
        return rows;
    }

    /** The shop's products without a line in the order, whose name or barcode holds filter. */
    private static List<Map<String, Object>> uncheckedProducts(Shop shop, String orderId, String filter) {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Object> checked = new ArrayList<>();
        inventoryLines(shop, orderId, "").forEach(line -> checked.add(line.get("productID")));
        for (JsonElement element : table(shop, "T_PRODUCT")) {
            JsonObject product = element.getAsJsonObject();
            if (!text(product, "nProductStatus").equals("600003") && !checked.contains(text(product, "_id")) && matches(product, filter)) {
                rows.add(map("productID", text(product, "_id"), "productName", text(product, "sProductName"),
                        "productBarcode", text(product, "sBarcode"), "oldStockQuantity", text(product, "nStockQty"),
                        "orderDetailID", "0", "fQuantity", "0", "nInventoryReason", "0", "nRelatedID", "0"));
            }
        }
        return rows;
    }

    private static boolean matches(JsonObject product, String filter) {
        return product != null && (text(product, "sProductName").contains(filter) || text(product, "sBarcode").contains(filter));
    }

    private static JsonObject product(Shop shop, String id) {
        for (JsonElement element : table(shop, "T_PRODUCT")) {
            if (text(element.getAsJsonObject(), "_id").equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray table(Shop shop, String name) {
        return shop.tables.computeIfAbsent(name, key -> new JsonArray());
    }

    /**
     * Network-mode product pairs (big package, its small package and how many): the shop's active products
     * whose nSpareField5 names an active small product, matching the keyword (the first of "paras", with its
     * % wildcards) in either name or barcode. The body is the list itself.
     */
    private Answer productPairs(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        String keyword = r.get("paras").split(",", -1)[0].replace("%", "");
        List<Map<String, Object>> pairs = new ArrayList<>();
        for (JsonElement element : account.shop.tables.getOrDefault("T_PRODUCT", new JsonArray())) {
            JsonObject big = element.getAsJsonObject();
            JsonObject small = product(account.shop, text(big, "nSpareField5"));
            if (small == null || !text(big, "nProductStatus").matches("60000[12]") || !text(small, "nProductStatus").matches("60000[12]")
                    || !(text(big, "sProductName") + text(big, "sBarcode") + text(small, "sProductName") + text(small, "sBarcode")).contains(keyword)) {
                continue;
            }
            pairs.add(map("bigId", text(big, "_id"), "bigName", text(big, "sProductName"), "smallId", text(small, "_id"),
                    "smallName", text(small, "sProductName"), "num", text(big, "fSpareField2")));
        }
        return new Answer(200, bytes(GSON.toJson(pairs)), "application/json; charset=utf-8");
    }

    /** Pairs a big product with its small one (or, without a small one, unpairs it), dropping an old big product's pair. */
    private Answer productPairUpdate(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        JsonObject old = product(account.shop, r.get("oldBigProductId"));
        if (old != null) {
            old.addProperty("nSpareField5", "0");
            old.addProperty("fSpareField2", "0");
        }
        JsonObject big = product(account.shop, r.get("nBigProductID"));
        if (big == null) {
            return json(map("result", false, "msg_no", -1, "message", "商品不存在"));
        }
        big.addProperty("nSpareField5", r.get("nSmallProductID").isEmpty() ? "0" : r.get("nSmallProductID"));
        big.addProperty("fSpareField2", r.get("num").isEmpty() ? "0" : r.get("num"));
        return accepted(r);
    }

    /**
     * Network-mode query: the statement the app sends (sql, in SQLite as the app writes it) run on the
     * signed-in shop's tables; the body is the rows, each as {column: text}.
     */
    private Answer query(Received r) {
        Account account = signedIn(r);
        return account == null ? denied() : json(select(account.shop, r.get("sql")));
    }

    /**
     * The rows a statement selects from a shop's tables, which are loaded for it into an in-memory SQLite
     * database (sqlite-jdbc). A column named s... holds text, any other column numbers where its values are.
     */
    private static List<Map<String, String>> select(Shop shop, String sql) {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            for (Map.Entry<String, JsonArray> table : shop.tables.entrySet()) {
                Set<String> columns = new LinkedHashSet<>();
                table.getValue().forEach(row -> columns.addAll(row.getAsJsonObject().keySet()));
                if (columns.isEmpty()) {
                    continue;
                }
                StringJoiner definition = new StringJoiner(", ", "CREATE TABLE " + table.getKey() + " (", ")");
                columns.forEach(column -> definition.add("\"" + column + "\" " + (column.startsWith("s") ? "TEXT" : "NUMERIC")));
                db.createStatement().execute(definition.toString());
                try (PreparedStatement insert = db.prepareStatement("INSERT INTO " + table.getKey()
                        + " VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")")) {
                    for (JsonElement row : table.getValue()) {
                        int index = 1;
                        for (String column : columns) {
                            JsonElement value = row.getAsJsonObject().get(column);
                            insert.setString(index++, value == null || value.isJsonNull() ? null : value.getAsString());
                        }
                        insert.executeUpdate();
                    }
                }
            }
            List<Map<String, String>> rows = new ArrayList<>();
            try (ResultSet result = db.createStatement().executeQuery(sql)) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), result.getString(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Network-mode stock warnings, flagged as the till flags its own (StockWarningModel): the app's statement
     * gives each active product's stock (nStockQty) and last week's sales (qty); a product whose stock lasts
     * two days or less at that rate gets fSpareField1 1. Answers whether any product is flagged.
     */
    private Answer stockWarningStatus(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        boolean flagged = false;
        for (Map<String, String> sales : select(account.shop, r.get("sql"))) {
            double stock = sales.get("nStockQty") == null ? 0 : Double.parseDouble(sales.get("nStockQty"));
            if (Math.floor(stock / (Double.parseDouble(sales.get("qty")) / 7.0)) <= 2) {
                product(account.shop, sales.get("id")).addProperty("fSpareField1", "1");
                flagged = true;
            }
        }
        return json(map("hasStockWarning", flagged));
    }

    /** Clears the stock warning of a product (productId) or, without one, of all the shop's products. */
    private Answer clearStockWarning(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        for (JsonElement row : table(account.shop, "T_PRODUCT")) {
            if (r.get("productId").isEmpty() || text(row.getAsJsonObject(), "_id").equals(r.get("productId"))) {
                row.getAsJsonObject().addProperty("fSpareField1", "0");
            }
        }
        return accepted(r);
    }

    /**
     * Network-mode staff sales for the commission report: the shop's uploaded sales (100001) less
     * returns (100015) between start and end, by staff (the sale's guide, else its cashier; one when
     * employeeID is above 0): [{EMPLOYEE_ID, sUserName, ORDER_COUNT, SALE_AMOUNT}].
     */
    private Answer commissionReport(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        long start = Long.parseLong(r.get("start")), end = Long.parseLong(r.get("end"));
        Map<String, java.util.Set<String>> orders = new LinkedHashMap<>();
        Map<String, Double> amounts = new HashMap<>();
        for (JsonElement element : table(account.shop, "T_PRODUCTDOC")) {
            JsonObject doc = element.getAsJsonObject();
            String type = text(doc, "nProductTransacType");
            String staff = text(doc, "sSpareField5").isEmpty() ? text(doc, "nUserID") : text(doc, "sSpareField5");
            long time = Long.parseLong(text(doc, "nDateTime"));
            if ((type.equals("100001") || type.equals("100015")) && time >= start && time <= end && !text(doc, "nDeletionFlag").equals("1")
                    && (Long.parseLong(r.get("employeeID")) <= 0 || staff.equals(r.get("employeeID")))) {
                java.util.Set<String> staffOrders = orders.computeIfAbsent(staff, key -> new java.util.HashSet<>());
                if (type.equals("100001")) {
                    staffOrders.add(text(doc, "sOrderNo"));
                }
                amounts.merge(staff, (type.equals("100001") ? 1 : -1) * doc.get("fAmount").getAsDouble(), Double::sum);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String staff : orders.keySet()) {
            String name = "";
            for (JsonElement user : table(account.shop, "T_USER")) {
                if (text(user.getAsJsonObject(), "_id").equals(staff)) {
                    name = text(user.getAsJsonObject(), "sUserName");
                }
            }
            rows.add(map("EMPLOYEE_ID", staff, "sUserName", name, "ORDER_COUNT", String.valueOf(orders.get(staff).size()),
                    "SALE_AMOUNT", String.valueOf(amounts.get(staff))));
        }
        return json(rows);
    }

    /** A row's value as text, "" when absent. */
    private static String text(JsonObject row, String column) {
        JsonElement value = row.get(column);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** A record of the signed-in shop (a shift's hand-over, its held orders), kept in what the server received. */
    private Answer signedInRecord(Received r) {
        return signedIn(r) == null ? denied() : accepted(r);
    }

    /**
     * The shop's automatic product code, as {"barcode"}: only_view reads it, startBarcode raises it
     * (a lower one is refused), and a plain request hands it out and moves on to the next.
     */
    private Answer autoCode(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return new Answer(403, bytes("账号或密码错误"), "text/plain; charset=utf-8");
        }
        Shop shop = account.shop;
        long code = shop.autoCode;
        if (!r.get("startBarcode").isEmpty()) {
            long start = Long.parseLong(r.get("startBarcode"));
            if (start < code) {
                return new Answer(400, bytes("编码起始值不能小于当前值 " + code), "text/plain; charset=utf-8");
            }
            shop.autoCode = code = start;
        } else if (!"true".equals(r.get("only_view"))) {
            shop.autoCode++;
        }
        return json(map("barcode", code));
    }

    /** Feedback on a version: msg_no 0 when the shop has sent some, -6 when not yet. */
    private Answer feedbackState(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        return json(map("result", true, "msg_no", feedbackOn(account.shop, r.get("version_id")).isEmpty() ? -6 : 0, "message", ""));
    }

    /** The shop's feedback on a version, with the replies (none are written here). */
    private Answer feedbackList(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        return json(map("result", true, "msg_no", 0, "message", "", "data", feedbackOn(account.shop, r.get("version_id"))));
    }

    private Answer feedbackSubmit(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        if (r.get("content").isEmpty()) {
            return json(map("result", false, "msg_no", -3, "message", "反馈内容不能为空"));
        }
        JsonObject item = new JsonObject();
        item.addProperty("version_id", r.get("version_id"));
        item.addProperty("content", r.get("content"));
        item.addProperty("contact", r.get("contact"));
        item.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
        item.addProperty("reply", "");
        account.shop.feedback.add(item);
        return json(map("result", true, "msg_no", 0, "message", ""));
    }

    private static List<JsonObject> feedbackOn(Shop shop, String versionId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : shop.feedback) {
            if (item.get("version_id").getAsString().equals(versionId)) {
                list.add(item);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- backups, past orders, shop settings

    /** A backup file (data: Base64) of the signed-in shop, kept under the upload time and its file name. */
    private Answer backupUpload(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        if (r.get("data").isEmpty() || r.get("file_name").isEmpty()) {
            return json(map("result", false, "msg_no", -3, "message", "备份文件不能为空"));
        }
        String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + "_" + r.get("file_name");
        account.shop.backups.put(name, Base64.getDecoder().decode(r.get("data")));
        return json(map("result", true, "msg_no", 0, "message", "", "data", map("name", name)));
    }

    /** The shop's order tables' rows whose nDateTime lies in [start_time, end_time), as {"shop_id", "tables"}. */
    private Answer transactions(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        long start = Long.parseLong(r.get("start_time"));
        long end = Long.parseLong(r.get("end_time"));
        Map<String, JsonArray> tables = new LinkedHashMap<>();
        for (String table : new String[]{"T_PRODUCTDOC_HEADER", "T_PRODUCTDOC", "T_PRODUCTDOC_EXT1", "T_ACCOUNTDOC"}) {
            JsonArray rows = new JsonArray();
            for (JsonElement row : account.shop.tables.getOrDefault(table, new JsonArray())) {
                String time = text(row.getAsJsonObject(), "nDateTime");
                if (!time.isEmpty() && Long.parseLong(time) >= start && Long.parseLong(time) < end) {
                    rows.add(row);
                }
            }
            tables.put(table, rows);
        }
        return json(map("shop_id", String.valueOf(account.shop.id), "tables", tables));
    }

    /**
     * The signed-in shop's orders a till may reprint: its sales in T_PRODUCTDOC (type 100001, not deleted)
     * whose nDateTime lies in [startTime, endTime] and whose order number contains filter, one
     * {sOrderNo, nDateTime, fReceived} per order, newest first, as a bare array.
     */
    private Answer reprintOrders(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return new Answer(403, bytes("账号或密码错误"), "text/plain; charset=utf-8");
        }
        long start = Long.parseLong(r.get("startTime"));
        long end = Long.parseLong(r.get("endTime"));
        Map<String, JsonObject> orders = new LinkedHashMap<>();
        for (JsonElement element : account.shop.tables.getOrDefault("T_PRODUCTDOC", new JsonArray())) {
            JsonObject row = element.getAsJsonObject();
            String orderNo = text(row, "sOrderNo");
            String time = text(row, "nDateTime");
            if (orderNo.isEmpty() || time.isEmpty() || !orderNo.contains(r.get("filter"))
                    || !text(row, "nProductTransacType").matches("100001(\\.0)?") || text(row, "nDeletionFlag").matches("1(\\.0)?")
                    || (long) Double.parseDouble(time) < start || (long) Double.parseDouble(time) > end) {
                continue;
            }
            JsonObject order = orders.computeIfAbsent(orderNo, no -> GSON.toJsonTree(map("sOrderNo", no, "nDateTime", 0L, "fReceived", 0d)).getAsJsonObject());
            order.addProperty("nDateTime", Math.max(order.get("nDateTime").getAsLong(), (long) Double.parseDouble(time)));
            order.addProperty("fReceived", order.get("fReceived").getAsDouble() + (text(row, "fReceived").isEmpty() ? 0 : Double.parseDouble(text(row, "fReceived"))));
        }
        List<JsonObject> list = new ArrayList<>(orders.values());
        list.sort((a, b) -> Long.compare(b.get("nDateTime").getAsLong(), a.get("nDateTime").getAsLong()));
        return json(list);
    }

    /**
     * A group of the signed-in shop's settings, one per path: saved when the request carries data (a JSON
     * object), then answered as saved. Before any save the weshop's info is the shop's name and owner's phone,
     * and the other groups are empty.
     */
    private Answer shopSettings(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        if (!r.get("data").isEmpty()) {
            account.shop.settings.put(r.path, JsonParser.parseString(r.get("data")).getAsJsonObject());
        }
        JsonObject saved = account.shop.settings.get(r.path);
        if (saved == null) {
            saved = new JsonObject();
            if (r.path.equals("/api/weshop/info")) {
                saved.addProperty("shop_name", account.shop.name);
                saved.addProperty("address", "");
                saved.addProperty("contact", account.phone);
            }
        }
        return json(map("result", true, "msg_no", 0, "message", "", "data", saved));
    }

    /**
     * Whether the signed-in shop has opened its weshop: it has once it saved the weshop's shop info (the
     * take-out screen's 店铺设置, /api/weshop/info); no weshop page is served here, so it has no address.
     */
    private Answer weshopOpened(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        return json(map("result", true, "msg_no", 0, "message", "", "data",
                map("enabled", account.shop.settings.containsKey("/api/weshop/info"), "shop_url", "")));
    }

    /** The take-out platform (Meituan, Eleme) account bound to the signed-in shop: the app binds none, so none is. */
    private Answer takeawayAccount(Received r) {
        return signedIn(r) == null ? denied() : json(map("result", true, "msg_no", 0, "message", "", "data", map("bound", false)));
    }

    /** The shop's take-out orders paid in [start_time, end_time] (ms) and not settled yet, newest first. */
    private Answer takeawayPaidOrders(Received r) {
        Shop shop = shop(r.get("shop_id"));
        if (shop == null) {
            return json(map("result", false, "msg_no", -1, "message", "店铺不存在"));
        }
        List<JsonObject> orders = new ArrayList<>();
        for (JsonObject order : shop.takeoutOrders) {
            long time = order.get("timestamp").getAsLong();
            if (!order.get("settled").getAsBoolean() && time >= Long.parseLong(r.get("start_time")) && time <= Long.parseLong(r.get("end_time"))) {
                orders.add(0, order);
            }
        }
        return json(map("result", true, "msg_no", 0, "message", "", "data", orders));
    }

    /** A till settled one of the signed-in shop's take-out orders (order_no): it is settled. */
    private Answer takeawayOrderSettled(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        for (JsonObject order : account.shop.takeoutOrders) {
            if (order.get("orderNo").getAsString().equals(r.get("order_no"))) {
                order.addProperty("settled", true);
                return json(map("result", true, "msg_no", 0, "message", ""));
            }
        }
        return json(map("result", false, "msg_no", -1, "message", "外卖单不存在"));
    }

    /** The image host: a GET of an object's name gives the stored object (product pictures). */
    private Answer image(Received r) {
        byte[] object = objects.get(BACKUP_BUCKET + r.path);
        return object == null || !r.method.equals("GET") ? new Answer(404, bytes("not found"), "text/plain")
                : new Answer(200, object, "image/jpeg");
    }

    // ---------------------------------------------------------------- upgrades

    /** The newest published release above the asking version code, or -1 when there is none. */
    private Answer checkApk(Received r) {
        int asking = r.get("version").isEmpty() ? 0 : Integer.parseInt(r.get("version"));
        int newest = -1;
        for (int code : releases.keySet()) {
            if (code > asking && code > newest) {
                newest = code;
            }
        }
        if (newest < 0) {
            return new Answer(200, bytes("-1"), "text/plain");
        }
        return json(map("bIsUpgradeNeeded", "TRUE", "info", GSON.toJson(releases.get(newest))));
    }

    /** No system (OTA) update or patch is published. */
    private Answer noUpgrade(Received r) {
        return json(map("bIsUpgradeNeeded", "FALSE"));
    }

    // ---------------------------------------------------------------- object storage

    /** Temporary credentials for the OSS SDK (checked by nothing here). */
    private Answer stsToken(Received r) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return json(map("StatusCode", 200, "AccessKeyId", "STS." + UUID.randomUUID(),
                "AccessKeySecret", UUID.randomUUID().toString(), "SecurityToken", UUID.randomUUID().toString(),
                "Expiration", iso.format(new Date(System.currentTimeMillis() + 3600_000L))));
    }

    /** PUT keeps the object, GET gives it back. The key is the raw request target ("//key"). */
    private Answer oss(HttpExchange exchange, String bucket, byte[] body) {
        String key = bucket + "/" + exchange.getRequestURI().toString().replaceAll("^/+", "");
        received.add(new Received(exchange.getRequestMethod(), "oss:" + key, new JsonObject()));
        if (exchange.getRequestMethod().equals("PUT")) {
            objects.put(key, body);
            exchange.getResponseHeaders().add("ETag", "\"" + md5Hex(body).toUpperCase(Locale.US) + "\"");
            return new Answer(200, new byte[0], "text/plain");
        }
        byte[] object = objects.get(key);
        if (object == null) {
            return new Answer(404, bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message></Error>"), "application/xml");
        }
        return new Answer(200, object, "application/octet-stream");
    }

    /** The shop's newest monthly backup in storage, or "". */
    private String latestBackupObject(Shop shop) {
        String prefix = BACKUP_BUCKET + "/backup/" + shop.id + "/";
        String latest = "";
        for (String key : objects.keySet()) {
            if (key.startsWith(prefix) && key.compareTo(BACKUP_BUCKET + "/" + latest) > 0) {
                latest = key.substring(BACKUP_BUCKET.length() + 1);
            }
        }
        return latest;
    }

    // ---------------------------------------------------------------- members and SMS

    private static final String[] SMS_SWITCHES = {"isOpenSMSNotice", "isMemberConsumeNoticed", "isMemberRechargeNoticed", "isMemberCreateNoticed"};

    /** The signed-in shop's SMS notice switches (saved first when the request carries them) and the SMS it has left. */
    private Answer smsSetting(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        for (String key : SMS_SWITCHES) {
            if (r.params.has(key)) {
                account.shop.member.addProperty(key, Boolean.parseBoolean(r.get(key)));
            }
        }
        JsonObject data = account.shop.member.deepCopy();
        data.addProperty("nSMSQuantityLeft", account.shop.smsLeft);
        return json(map("result", true, "msg_no", 0, "message", "", "data", data));
    }

    /** The vendor's SMS packages, as its price list has them. */
    private Answer smsPackages(Received r) {
        if (signedIn(r) == null) {
            return denied();
        }
        return json(map("result", true, "msg_no", 0, "message", "", "data", map("packages", List.of(
                map("id", "1", "name", "1000条", "price", 100.0, "count", 1000, "discount", 0.0),
                map("id", "2", "name", "5000条", "price", 450.0, "count", 5000, "discount", 50.0)))));
    }

    /** An SMS purchase: the order is kept unpaid and its QR code answered; no SMS are added. */
    private Answer smsQrCodePay(Received r) {
        Shop shop = shop(r.get("shop_id"));
        if (shop == null) {
            return json(map("code", "40004", "sub_code", "SHOP_NOT_EXIST", "sub_msg", "店铺不存在"));
        }
        JsonObject order = new JsonObject();
        order.addProperty("out_trade_no", r.get("out_trade_no"));
        order.addProperty("total_amount", r.get("total_amount"));
        order.addProperty("quantity", r.get("quantity"));
        order.addProperty("paid", false);
        shop.smsOrders.add(order);
        return json(map("code", "10000", "out_trade_no", r.get("out_trade_no"), "qr_code", url() + "pay/" + r.get("out_trade_no")));
    }

    /**
     * A member notice SMS (form from the till: mobile, service_type, amounts; or a resend: phone,
     * templateId, smsParam): kept in the shop's SMS list, sent only while the shop has SMS left.
     */
    private Answer smsSend(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        Shop shop = account.shop;
        String phone = r.get("mobile").isEmpty() ? r.get("phone") : r.get("mobile");
        String template = r.get("service_type").isEmpty() ? r.get("templateId") : r.get("service_type");
        JsonObject params = r.params.has("smsParam") ? JsonParser.parseString(r.get("smsParam")).getAsJsonObject() : new JsonObject();
        for (String key : new String[]{"pay_amount", "balance_amount", "gift_amount"}) {
            if (r.params.has(key)) {
                params.addProperty(key, r.get(key));
            }
        }
        boolean sent = shop.smsLeft > 0;
        if (sent) {
            shop.smsLeft--;
        }
        JsonObject record = new JsonObject();
        record.addProperty("content", "【" + shop.name + "】您本次消费" + text(params, "pay_amount") + "元，余额" + text(params, "balance_amount") + "元");
        record.addProperty("sendStatus", sent ? 1 : 0);
        record.addProperty("errCode", sent ? "" : "NO_SMS_LEFT");
        record.addProperty("errorDesc", sent ? "" : "短信条数不足");
        record.addProperty("phoneNum", phone);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        record.addProperty("sendDate", now);
        record.addProperty("receiveDate", sent ? now : "");
        record.addProperty("templateCode", template);
        record.addProperty("type", 2);
        record.add("params", params);
        shop.sms.add(record);
        return json(map("result", sent, "msg_no", sent ? 0 : 40005, "message", sent ? "" : "短信条数不足", "nSMSQuantityLeft", shop.smsLeft));
    }

    /** The notice SMS a phone got on a day (send_date yyyyMMdd), page by page: {total, list}. */
    private Answer smsDetail(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return denied();
        }
        String day = r.get("send_date");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : account.shop.sms) {
            if (record.get("phoneNum").getAsString().equals(r.get("phone_number"))
                    && record.get("sendDate").getAsString().replace("-", "").startsWith(day)) {
                found.add(record);
            }
        }
        int size = Integer.parseInt(r.get("page_size"));
        int from = Math.min(found.size(), (Integer.parseInt(r.get("page")) - 1) * size);
        return json(map("result", true, "msg_no", 0, "message", map("total", found.size(),
                "list", found.subList(from, Math.min(found.size(), from + size)))));
    }

    /** Activates a member's card, once: a card already activated is refused. */
    private Answer memberActivate(Received r) {
        Account account = signedIn(r);
        if (account == null) {
            return json(map("result", "FALSE", "message", "账号或密码错误"));
        }
        if (account.shop.activatedCards.contains(r.get("id"))) {
            return json(map("result", "FALSE", "message", "会员卡已激活"));
        }
        account.shop.activatedCards.add(r.get("id"));
        return json(map("result", "TRUE", "message", ""));
    }

    /** A member's bill, a web page: the member's orders the shop's tills uploaded, and their total. */
    private Answer memberBill(Received r) {
        Shop shop = shop(r.get("shop_id"));
        if (shop == null) {
            return new Answer(404, bytes("店铺不存在"), "text/plain; charset=utf-8");
        }
        StringBuilder html = new StringBuilder("<html><body><table>");
        double total = 0;
        for (JsonElement row : shop.tables.getOrDefault("T_PRODUCTDOC_HEADER", new JsonArray())) {
            JsonObject order = row.getAsJsonObject();
            if (r.get("bpartner_id").equals(text(order, "nBPartnerID"))) {
                html.append("<tr><td>").append(text(order, "sOrderNo")).append("</td><td>").append(text(order, "fReceived")).append("</td></tr>");
                total += order.get("fReceived").getAsDouble();
            }
        }
        html.append("</table><p>").append(String.format(Locale.US, "%.2f", total)).append("</p></body></html>");
        return new Answer(200, bytes(html.toString()), "text/html; charset=utf-8");
    }

    // ---------------------------------------------------------------- helpers

    private static Answer json(Object value) {
        return new Answer(200, bytes(GSON.toJson(value)), "application/json; charset=utf-8");
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Passwords are compared as the app sends them at sign-in: MD5 hex; a 32-character one already is. */
    private static String md5(String password) {
        return password.length() == 32 ? password.toLowerCase(Locale.US) : md5Hex(bytes(password));
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
