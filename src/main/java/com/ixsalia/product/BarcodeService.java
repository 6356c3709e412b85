/*
 * Looks up product names for a barcode and shares barcode data with a remote store.
 * queryBarcodeAsync starts a QueryThread that runs queryBarcode, which checks a local barcode
 * database first and then an HTTP lookup whose body is decrypted with StringCipher. The result
 * list is posted to the main thread for the single listener field. uploadProductBarcode fetches
 * the same URL on its own thread and, unless an identical name and barcode pair is already there,
 * uploadBarcodeToOss writes an encrypted JSON file and uploads it. getInstance hands out one
 * shared instance, so every caller shares that listener.
 */
package com.ixsalia.product;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.network.HttpClients;
import com.ixsalia.product.barcode.BarcodeDbHelper;
import com.ixsalia.product.barcode.BarcodeDbPath;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.BarcodeUtil;
import com.ixsalia.util.TemplateFileCopier;
import com.ixsalia.util.encrypt.StringCipher;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.logger.LogMessage;
import com.ixsalia.util.logger.LqkLogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cloud.storage.oss.OssClient;

public class BarcodeService {
    private Context appContext;
    private static BarcodeService instance;

    public interface ResultListener {
        void onResult(List<Map<String, Object>> result);
    }

    /**
     * Only one listener is kept and each setListener call replaces the previous one; results go to
     * whatever listener is set when the main-thread task runs.
     */
    private ResultListener listener;

    public BarcodeService(Context context) {
        // Keeps the application context rather than the caller's, so the shared instance does not
        // hold on to an Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Worker thread that carries one barcode into queryBarcode.
     */
    private class QueryThread extends Thread {
        private String barcode;

        public QueryThread(String barcode) {
            this.barcode = barcode;
        }

        @Override
        public void run() {
            super.run();
            queryBarcode(barcode);
        }
    }

    // 先查本地条码库，查不到再请求服务器
    private synchronized void queryBarcode(String barcode) {
        // Because the method is synchronized on the instance, concurrent QueryThreads run their
        // lookups one at a time. The helper is opened on barcode.db in the app data directory with
        // the raw barcode resource, and it is closed right after the single lookup.
        final BarcodeDbHelper helper = new BarcodeDbHelper(appContext, BarcodeDbPath.appDataDir(appContext) + "/barcode.db", R.raw.barcode);
        String productName = helper.findProductName(barcode);
        helper.close();
        final List<Map<String, Object>> list = new ArrayList<>();
        // A local hit skips the network and yields one map, e.g. barcode 123 found as Milk gives
        // [{sProductName=Milk, sBarcode=123}].
        if (productName != null) {
            final Map<String, Object> map = new HashMap<>(2);
            map.put("sProductName", productName);
            map.put("sBarcode", barcode);
            list.add(map);
            // Listener calls are posted to the main thread so UI code can react directly.
            RootApplication.runOnMainThread(() -> {
                if (listener != null) {
                    listener.onResult(list);
                }
            });
        } else {
            // On a local miss the server is asked at the URL BarcodeUtil builds for this barcode;
            // execute blocks this worker thread.
            Request.Builder builder = new Request.Builder();
            builder.url(BarcodeUtil.getBarcodeUrl(barcode));
            Request request = builder.build();
            Response response = null;
            try {
                response = HttpClients.client.newCall(request).execute();
                // A non-successful status adds nothing, so the listener gets an empty list.
                if (response.isSuccessful()) {
                    String result = response.body().string();
                    // The body is encrypted text; after decryption JsonParser turns it into a list
                    // of maps with the same keys as a local hit.
                    final ArrayList<HashMap<String, Object>> resList = JsonParser.parse((Object) StringCipher.instance.decrypt(result));
                    //返回的结果加入list
                    if (resList != null) {
                        list.addAll(resList);
                    } else {
                        // When parsing returns null, the list stays empty and the status code and
                        // raw body are logged.
                        LqkLogHelper.log(new LogMessage(BarcodeService.class.getName(),
                                "QueryProductTypeDiscountTask",
                                "0",
                                "商超查询条码库异常异常条码：" + barcode + "\n状态码：" + response.code() + "\n服务器返回结果\n" + result),
                                LqkLogHelper.LogResultType.UNKNOWN, LqkLogHelper.LogTopicType.NETWORK);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the body and posts the list, so the listener is still
                // called after a failed request or an exception, then with an empty list.
                if (response != null) {
                    response.body().close();
                }
                RootApplication.runOnMainThread(() -> {
                    if (listener != null) {
                        listener.onResult(list);
                    }
                });
            }
        }
    }

    /**
     * Lazy singleton: the context passed on the first call is the one kept, and later contexts are
     * ignored.
     */
    public static BarcodeService getInstance(Context context) {
        if (instance == null)
            instance = new BarcodeService(context);
        return instance;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public BarcodeService queryBarcodeAsync(String barcode) {
        new QueryThread(barcode).start();
        return this;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on its own thread and reports nothing back. After a successful lookup it uploads only
     * when no entry matches both entity.name and entity.barcode exactly. A 404 uploads directly,
     * and other statuses do nothing.
     */
    public void uploadProductBarcode(final ProductEntity entity) {
        new Thread() {
            @Override
            public void run() {
                Request.Builder builder = new Request.Builder();
                builder.url(BarcodeUtil.getBarcodeUrl(entity.barcode));
                Request request = builder.build();
                try {
                    Response response = HttpClients.client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JSONArray resList = new JSONArray(StringCipher.instance.decrypt(result));
                        boolean isUpload = true;
                        for (int i = 0; i < resList.length(); i++) {
                            JSONObject jsonObject = new JSONObject(resList.get(i).toString());
                            // JSONObject.get throws when a key is missing, so an entry without
                            // either key ends the whole run in the catch block and nothing is
                            // uploaded.
                            if (jsonObject.get("sProductName") != null && jsonObject.get("sBarcode") != null) {
                                String sProductName = jsonObject.optString("sProductName");
                                String sBarcode = jsonObject.optString("sBarcode");
                                // Example: an entity of Milk/123 checked against
                                // [{sProductName=Milk, sBarcode=123}] clears isUpload. Checked
                                // against a stored name of Milk 1L, isUpload stays true and the
                                // upload goes ahead.
                                if (sProductName.equals(entity.name) && sBarcode.equals(entity.barcode)) {
                                    isUpload = false;
                                }
                            }

                        }

                        if (isUpload) {
                            uploadBarcodeToOss(entity);
                        }

                    } else if (response.code() == 404) {
                        uploadBarcodeToOss(entity);
                    }
                    response.body().close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds a one-element JSON array with name, barcode, unit, stock price and sale price, then
     * encrypts it. It writes the result to BarcodeCache/<barcode>.html on external storage,
     * uploads that file to the bucket path BarcodeUtil derives from the barcode, and then deletes
     * the file.
     */
    private void uploadBarcodeToOss(ProductEntity entity) {
        try {
            String barcode = entity.barcode;
            JSONArray uploadResult = new JSONArray();
            JSONObject product = new JSONObject();
            product.put("sProductName", entity.name);
            product.put("sBarcode", entity.barcode);
            // A failure while adding the unit is printed, and the remaining fields are still
            // added.
            try {
                product.put("sProductUnit", appContext.getString(R.string.backup_Setting_numsUnit));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            product.put("fInPrice", entity.getStockPrice());
            product.put("fSalePrice", entity.getPrice());
            uploadResult.put(product);

            String sendStr = StringCipher.instance.encrypt(uploadResult.toString());
            // An empty barcode stops here, before any file is created, because the barcode names
            // both the file and the upload path.
            if (TextUtils.isEmpty(barcode)) {
                return;
            }
            // mkdirs ensures the cache directory exists before createNewFile runs.
            new File(Environment.getExternalStorageDirectory() + "/ixsalia/BarcodeCache/").mkdirs();
            File file = new File(Environment.getExternalStorageDirectory() + "/ixsalia/BarcodeCache/" + "/" + barcode + ".html");
            file.createNewFile();

            TemplateFileCopier.writeFile(file.getAbsolutePath(), sendStr);

            new OssClient(appContext).upload(OssClient.BUCKET, BarcodeUtil.getBarcodeHtmlPath(entity.barcode), file.getAbsolutePath());
            // Reached only when upload returned without throwing; an exception leaves the file in
            // the cache and is logged.
            file.delete();
        } catch (Exception e) {
            Log.e("上传条码信息到oss失败", e.toString());
        }
    }
}
