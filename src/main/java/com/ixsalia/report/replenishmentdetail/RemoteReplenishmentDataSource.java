/*
 * Fetches the same three pieces of a document from the server instead of the device. Each method
 * uses a local model or query object only to build SQL text and its argument array, posts them
 * under "sql" and "paras" to the report URL, and maps the returned rows into entities. The head
 * comes from the first row only, while the document takes its header from the first row and one
 * item from every row. A failed response is shown as a toast and exceptions are printed and
 * swallowed, so callers get null, a partly built result or an empty list rather than an exception.
 */
package com.ixsalia.report.replenishmentdetail;

import android.content.Context;
import android.text.TextUtils;

import com.ixsalia.db.chaininventory.OrderPayTypeModel;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.entity.ReturnedInfoEntity;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.entity.OrderOtherInfoEntity;
import com.ixsalia.models.ProductDocHeaderModel;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.pos.model.ProductDocQuery;
import com.ixsalia.report.models.ProductDocEntity;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.common.JsonUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.ixsalia.vip.R;
import com.squareup.moshi.JsonReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okio.Buffer;

import org.json.JSONObject;

class RemoteReplenishmentDataSource implements ReplenishmentDataSource {
    private Context context;

    public RemoteReplenishmentDataSource(Context context) {
        this.context = context;
    }

    /**
     * Builds the head query text and arguments with ProductDocHeaderModel, posts them and, when at
     * least one row comes back, assembles an OrderHeadEntity from that row's spare-info and text
     * columns. Returns null when the response fails, has no rows or an exception is thrown before
     * the builder runs.
     */
    @Override
    public OrderHeadEntity getOrderHeadEntity(final String productDocId, String sUUID) {
        ProductDocHeaderModel productModel = new ProductDocHeaderModel(context);

        StringBuilder header = new StringBuilder();
        productModel.appendHeadQuery(header);

        String[] args = productModel.buildQueryArgs(productDocId);

        OrderHeadEntity orderHeadEntity = null;
        try {
            // The request body is this two-entry map: the SQL under "sql" and the argument array
            // joined into one value under "paras"; it is encoded by encodeParams and sent with
            // request.
            Map<String, Object> stringObjectHashMap = new HashMap<>(2);
            stringObjectHashMap.put("sql", header.toString());
            stringObjectHashMap.put("paras", ToastUtil.joinParams(args));
            NetworkRequester httpRequester = new NetworkRequester();
            NetworkResponse3 response = httpRequester.request(httpRequester.encodeParams(stringObjectHashMap), ServerConfig.ApiUrls.getReportUrl(), 1);
            if (response.isSuccess()) {
                ArrayList<Map<String, String>> data = JsonParser.parseList((Object) response.getContent());
                if (data != null && data.size() > 0) {
                    // Only the first row is read; any further rows are ignored.
                    Map<String, String> row = data.get(0);

                    // sSpareField2 holds JSON for com.ixsalia.entity.OrderOtherInfoEntity; an empty or missing value means
                    // no spare info.
                    String strSpareInfo = row.get("sSpareField2");
                    com.ixsalia.entity.OrderOtherInfoEntity spareInfo = null;
                    if (!TextUtils.isEmpty(strSpareInfo)) {
                        // The string is copied into an okio Buffer so Moshi's JsonReader can read
                        // it; lenient mode lets the reader accept JSON that strict parsing would
                        // reject, such as unquoted names.
                        Buffer buffer = new Buffer();
                        buffer.writeUtf8(strSpareInfo);
                        JsonReader reader = JsonReader.of(buffer);
                        reader.setLenient(true);
                        spareInfo = JsonUtil.fromJson(reader, com.ixsalia.entity.OrderOtherInfoEntity.class);
                    }
                    String remark = null;
                    // sText is parsed twice: here for orderRemark, and again below as
                    // ReturnedInfoEntity. A missing or malformed sText only leaves remark null here
                    // and does not stop the build. Valid JSON without the key gives an empty
                    // remark.
                    try {
                        JSONObject jsonObject = new JSONObject(row.get("sText"));
                        remark = jsonObject.optString("orderRemark", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String szExtraInfo = row.get("sText");
                    ReturnedInfoEntity orderExtraInfo = null;
                    // An empty or missing sText leaves returned info null; otherwise the same text
                    // used for the remark is parsed again as ReturnedInfoEntity.
                    if(!TextUtils.isEmpty(szExtraInfo)) {
                        orderExtraInfo = ReturnedInfoEntity.fromJson(szExtraInfo);
                    }
                    // Only other info, remark and returned info are set, and any of the three may
                    // be null at this point.
                    orderHeadEntity = new OrderHeadEntity.Builder()
                            .setOtherInfo(spareInfo)
                            .setOrderRemark(remark)
                            .setReturnedInfo(orderExtraInfo)
                            .build();
                }
            } else {
                ToastUtil.showToast(response.getContent());
            }
        } catch (Exception e) {
            // Any exception in the request or parsing is printed; the entity is only created at
            // the end, so the method then returns null.
            e.printStackTrace();
        }

        return orderHeadEntity;
    }

    /**
     * Sends the query built by ProductDocQuery and folds all rows into one ProductDocEntity: the
     * first row supplies the header fields, and every row, the first included, adds one item.
     * Three rows give one header and three items. Returns null on a failed response or when no
     * rows come back.
     */
    @Override
    public ProductDocEntity getProductDoc(final String productDocId, String sGUID) {
        ProductDocQuery productDocQuery = new ProductDocQuery(context);

        StringBuilder stringBuilder = new StringBuilder();
        productDocQuery.appendQuerySql(stringBuilder);

        String[] args = productDocQuery.buildQueryArgs(productDocId);

        ProductDocEntity docEntity = null;
        try {
            Map<String, Object> stringObjectHashMap = new HashMap<>(2);
            stringObjectHashMap.put("sql", stringBuilder.toString());
            stringObjectHashMap.put("paras", ToastUtil.joinParams(args));
            NetworkRequester httpRequester = new NetworkRequester();
            NetworkResponse3 response = httpRequester.request(httpRequester.encodeParams(stringObjectHashMap), ServerConfig.ApiUrls.getReportUrl(), 1);
            if (response.isSuccess()) {
                ArrayList<Map<String, String>> data = JsonParser.parseList((Object) response.getContent());
                if (data != null && data.size() > 0) {
                    // isFirst makes the constructor run once, on the first row, so docEntity is
                    // non-null for every later statement in the loop.
                    boolean isFirst = true;
                    for (Map<String, String> row : data) {
                        // Integer.parseInt throws on a null or non-numeric value; the outer catch
                        // then ends the loop and the entity is returned with only the items added
                        // before that row.
                        int transactionType = Integer.parseInt(row.get("nProductTransacType"));
                        if (isFirst) {
                            String userName = row.get("sUserName");
                            // An empty or absent user name falls back to the phone column.
                            if (userName == null || userName.length() == 0) {
                                userName = row.get("sUserPhone");
                            }
                            docEntity = new ProductDocEntity(productDocId,
                                    transactionType,
                                    userName,
                                    ToastUtil.parseLong(row.get("nDateTime")),
                                    ToastUtil.parseInt(row.get("nSpareField2")),
                                    row.get("sHeaderText"),
                                    row.get("nPhysicalInventoryID"),
                                    row.get("sSpareField1"));
                            docEntity.setPayment(ToastUtil.parseDouble(row.get("fSpareField2")));
                            isFirst = false;
                        }

                        // These two are set on every row, so the last row's values win: guiderName
                        // A on the first row and B on the second leaves remark B.
                        docEntity.setRemark(row.get("guiderName"));
                        docEntity.setSourceId(StringUtil.toLong(row.get("guiderUserID")));

                        String productName = row.get("sProductName");
                        double quantity = ToastUtil.parseDouble(row.get("nProductQty"));
                        double calcType = ToastUtil.parseDouble(row.get("fSpareField1"));
                        double cost = ToastUtil.parseDouble(row.get("fReceived"));
                        /* 颜色 */
                        int colorId = StringUtil.toInt(row.get("color"));
                        /* 颜色名称 */
                        String colorName = row.get("colorName");
                        // The color's int comes from the "color" column and its long id from
                        // "colorID"; the boolean flags here and the size's -1L are fixed for every
                        // row.
                        ColorInfo colorInfo = new ColorInfo(colorId, colorName, false, true, ToastUtil.parseLong(row.get("colorID")));
                        /* 尺码名称 */
                        String sizeName = row.get("size");
                        SizeInfo sizeInfo = new SizeInfo(sizeName, ToastUtil.parseLong(row.get("sizeID")), false, true, -1L);
                        // Each row's ClothesSizeInfo is stamped with the time it was parsed, not
                        // with a time from the row.
                        ClothesSizeInfo clothesSizeInfo = new ClothesSizeInfo(colorInfo, sizeInfo, 0, true, System.currentTimeMillis(), 0.0);
                        docEntity.addItemLegacy(
                                transactionType,
                                ToastUtil.parseInt(row.get("nStcokDirection")) == 300001,
                                ToastUtil.parseLong(row.get("nProductID")),
                                productName,
                                row.get("sSpareField5"),
                                quantity,
                                calcType,
                                cost,
                                ToastUtil.parseDouble(row.get("fSpareField4")),
                                ToastUtil.parseInt(row.get("sItemNo")),
                                ToastUtil.parseLong(row.get("nProductType")),
                                ToastUtil.parseInt(row.get("nSpareField3")),
                                ToastUtil.parseLong(row.get("productDocID")),
                                ToastUtil.parseDouble(row.get("fAmount")),
                                clothesSizeInfo);
                    }
                }
            } else {
                ToastUtil.showToast(response.getContent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return docEntity;
    }

    /**
     * Sends the pay type query and maps each row to a PosActivityPayTypeItem with a signed amount
     * and a display name. The list is created up front, so the result is never null: it is empty
     * on a failed response or no rows, and holds the rows mapped so far if an exception occurs.
     */
    @Override
    public ArrayList<PosActivityPayTypeItem> getOrderPayTypes(String productDocId, String sGUID) {
        ArrayList<PosActivityPayTypeItem> payTypeItems = new ArrayList<>();
        OrderPayTypeModel posActivity = new OrderPayTypeModel(context);
        StringBuilder stringBuilder = new StringBuilder();
        posActivity.appendPayTypeQuery(stringBuilder, "");
        String szSQL = stringBuilder.toString();
        String[] args = posActivity.buildQueryArgs(productDocId, 1);
        try {
            Map<String, Object> stringObjectHashMap = new HashMap<>(2);
            stringObjectHashMap.put("sql", szSQL);
            stringObjectHashMap.put("paras", ToastUtil.joinParams(args));
            NetworkRequester httpRequester = new NetworkRequester();
            NetworkResponse3 response = httpRequester.request(httpRequester.encodeParams(stringObjectHashMap), ServerConfig.ApiUrls.getReportUrl(), 1);
            if (response.isSuccess()) {
                ArrayList<Map<String, String>> data = JsonParser.parseList((Object) response.getContent());
                if (data != null && data.size() > 0) {
                    for (Map<String, String> row : data) {
                        int accountId = ToastUtil.parseInt(row.get("nAccountID"));
                        double amount = ToastUtil.parseDouble(row.get("fAccountAmount"));
                        long nSpareField1 = ToastUtil.parseLong(row.get("nSpareField1"));
                        int nSpareField2 = ToastUtil.parseInt(row.get("nSpareField2"));
                        String typeName;
                        // Account 10001 takes its label from nSpareField2: 1 picks the takeaway
                        // string, 2 or 3 the offline accounting string, any other value the cash
                        // amount string.
                        if (accountId == 10001) {
                            switch (nSpareField2) {
                                case 1:
                                    typeName = context.getString(R.string.pos_report_cashsummary_cash_takeaway);
                                    break;
                                case 2:
                                case 3:
                                    typeName = context.getString(R.string.pos_report_cashsummary_pay_offline_accounting);
                                    break;
                                default:
                                    typeName = context.getString(R.string.pos_report_cashsummary_cash_amount);
                                    break;
                            }
                        } else if (accountId == 10007 || accountId == 10009) {
                            StringBuilder stringBuilder1 = new StringBuilder();
                            switch (nSpareField2) {
                                case 0:
                                    stringBuilder1.append(context.getString(R.string.pos_report_cashsummary_scene_local)).append("-");
                                    break;
                                case 2:
                                case 3:
                                    stringBuilder1.append(context.getString(R.string.pos_report_cashsummary_scene_scancode)).append("-");
                                    break;
                                case 1:
                                    stringBuilder1.append(context.getString(R.string.pos_report_cashsummary_scene_wechat_takeaway)).append("-");
                                    break;
                            }
                            // The long is narrowed to int before matching, so a value outside int
                            // range is truncated first; only 0 to 8, except 3, match a case.
                            switch ((int) nSpareField1) {
                                case 0:
                                    stringBuilder1.append(context.getString(R.string.pos_report_cashsummary_pay_alipay_qrcode));
                                    break;
                                case 1:
                                    stringBuilder1.append(context.getString(R.string.pos_report_cashsummary_pay_alipay_barcode));
                                    break;
                                case 2:
                                    stringBuilder1.append(context.getString(R.string.pos_report_cashsummary_pay_alipay_accounting));
                                    break;
                                case 4:
                                    stringBuilder1.append(context.getString(R.string.pos_report_cashsummary_pay_alipay));
                                    break;
                                case 5:
                                    stringBuilder1.append(context.getString(R.string.pos_report_cashsummary_pay_wechat_barcode));
                                    break;
                                case 6:
                                    stringBuilder1.append(context.getString(R.string.pos_report_cashsummary_pay_wechat));
                                    break;
                                case 7:
                                    stringBuilder1.append(context.getString(R.string.pos_report_cashsummary_pay_wechat_accounting));
                                    break;
                                case 8:
                                    stringBuilder1.append(context.getString(R.string.pos_report_cashsummary_pay_wechat_qrcode));
                                    break;
                            }

                            typeName = stringBuilder1.toString();
                        } else {
                            // Any other account uses the server's sAccountName as is.
                            typeName = row.get("sAccountName");
                        }
                        // The amount is multiplied by nMoneyDirection, so fAccountAmount 50 with
                        // direction -1 is stored as -50; nSpareField1 is kept on the item as a
                        // long.
                        PosActivityPayTypeItem item = new PosActivityPayTypeItem(accountId,
                                amount * ToastUtil.parseDouble(row.get("nMoneyDirection")),
                                typeName, nSpareField1);
                        payTypeItems.add(item);
                    }
                }
            } else {
                ToastUtil.showToast(response.getContent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payTypeItems;
    }
}
