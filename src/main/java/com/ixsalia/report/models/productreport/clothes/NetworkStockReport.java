/*
 * Builds stock-change reports from server data. It produces a summary of opening, closing and
 * per-group quantities, a page or the full list of change records formatted for display, and a
 * product list with color, size and stock. Both report queries read the product, date range, user
 * and reason filters from the shared CheckChangeReport model. They encode the reasons into request
 * parameters through putTransactionFilters. Paging state lives in that model: queryStockRecords
 * advances its page and sets whether another page exists. Network or parse failures are printed
 * and give zeroed or partial results.
 */
package com.ixsalia.report.models.productreport.clothes;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.report.models.CheckChangeReport;
import com.ixsalia.report.models.ReportKeys;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkStockReport implements StockReportSource {
    private CheckChangeReport reportModel;
    public Context context;

    public NetworkStockReport(Context context, CheckChangeReport reportModel) {
        this.context = context;
        this.reportModel = reportModel;
    }

    @Override
    public double[] queryStockSummary(String strHQL) {
        double[] query = new double[5];
        String sort = reportModel.getOrderBy();
        HashMap<String, Object> params2 = new HashMap<String, Object>();
        long[] ps = reportModel.initValue.getProductIDs();
        // Only the first product ID is sent, even when the model holds several.
        if (ps != null) {
            params2.put("productID", ps[0]);
        }
        params2.put("start", reportModel.initValue.getStart());
        params2.put("end", reportModel.initValue.getEnd());
        params2.put("employeeID", reportModel.initValue.getUserID());
        putTransactionFilters(reportModel.getCheckReasonIds(), params2);

        NetworkRequester requester = new NetworkRequester();
        try {
            // The model's user-filter flag chooses between the full and the paged change endpoint.
            // No page or limit is sent from here.
            NetworkResponse3 res = requester.request(requester.encodeParams(params2), reportModel.isUserFilter() ? ServerConfig.ApiUrls.getStockChangeAllUrl() : ServerConfig.ApiUrls.getStockChangePageUrl(), 1);
            if (res.isSuccess()) {
                ArrayList<Map<String, String>> dataFromNetwork = JsonParser.parseList((Object) res.getBody());

                double stock = 0.0;
                double plus = 0.0;
                double minus = 0.0;
                double minus2 = 0.0;
                int size = dataFromNetwork.size();
                int index = 0;
                // Picks the row that supplies the opening stock. This is the first row, or the
                // last row when the sort string is exactly the descending-date clause, so under
                // date sorting it is the earliest record.
                if (" order by nDateTime desc".equals(sort)) {
                    //如果按照时间倒序
                    index = size - 1;
                }
                int i = 0;
                for (int j = 0; j < dataFromNetwork.size(); j++) {
                    double qty = ToastUtil.parseDouble(dataFromNetwork.get(j).get("nProductQty"));
                    String type = dataFromNetwork.get(j).get("nProductTransacType");
                    // Codes 100004 and 100015 are summed as plus. Codes 100001, 100047 and 100048
                    // are summed as minus. Any other type, including a missing one, is summed as
                    // minus2.
                    if ("100004".equals(type) || "100015".equals(type)) {
                        plus += qty;
                    } else if ("100001".equals(type) || "100047".equals(type) || "100048".equals(type)) {
                        minus += qty;
                    } else {
                        minus2 += qty;
                    }
                    if (i == index) {
                        // With no rows, stock stays 0 and so do all the sums.
                        stock = ToastUtil.parseDouble(dataFromNetwork.get(j).get("nStockQty"));
                    }
                    i++;
                }
                // Result layout: [0] opening, [1] closing, [2] plus, [3] minus2, [4] minus.
                // Example: opening 10, plus 5, minus 3 and minus2 2 give a closing of 10 + 5 - 3 -
                // 2 = 10.
                query[0] = stock;
                query[1] = stock + plus - minus - minus2;
                query[2] = plus;
                query[3] = minus2;
                query[4] = minus;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Turns the selected reason IDs into three request parameters. paySales is a comma list of
     * transaction type codes. isQueryOther is true when ID 0 is selected. physicalInventoryID is a
     * comma list of the other reason IDs. IDs 1 and 9 are mapped to codes 100001 and 100015 and
     * never appear in physicalInventoryID. A null or empty array, or one containing -1, sends all
     * six codes.
     */
    private void putTransactionFilters(String[] strCheckReasonID, HashMap<String, Object> params) {
        StringBuilder checkReasonIDBulder = new StringBuilder();
        StringBuilder paySales = new StringBuilder();
        int len = 0;
        // 未选择原因时查询所有
        boolean isQueryAll = true;//【查询所有】和【其它】内部不排斥
        List<String> paySalesList = new ArrayList<>(); //第三极的进出临时保存

        // Counts the selected IDs that are neither 1 nor 9; -1 and 0 are counted too.
        int onlyPaysSalesCount = 0;
        boolean isQueryOther = false;
        if (null != strCheckReasonID && strCheckReasonID.length > 0) {
            len = strCheckReasonID.length;
            isQueryAll = false;

            for (int i = 0, j = strCheckReasonID.length; i < j; i++) {
                int reasonId = ToastUtil.parseInt(strCheckReasonID[i]);//reasonID
                if (reasonId == -1) {//全部
                    isQueryAll = true;
                }
                if (reasonId == 0) {//包含其它
                    isQueryOther = true;
                }
                if (1 == reasonId) {
                    paySalesList.add("100001");
                } else if (9 == reasonId) {
                    paySalesList.add("100015");
                } else {
                    onlyPaysSalesCount++;
                }
            }

            // Runs only when -1 is absent and at least one ID other than 1 or 9 exists. 0 is
            // included in the list when selected.
            if (isQueryAll == false && onlyPaysSalesCount > 0) {
                for (int i = 0, j = strCheckReasonID.length, k = 0; i < j; i++) {
                    int reasonId = ToastUtil.parseInt(strCheckReasonID[i]);//reasonID
                    if (1 != reasonId && 9 != reasonId) {
                        if (k != 0) {
                            checkReasonIDBulder.append(",");
                        }
                        checkReasonIDBulder.append(reasonId);
                        k++;
                    }

                }
            }
        }

        if (isQueryAll) {
            paySales.append("100001,100015,100004,100005,100047,100048");
        } else {
            // When every selected ID is 1 or 9, only their mapped codes are sent. Otherwise the
            // four other codes come first. Example: IDs {1, 5} give paySales
            // "100004,100005,100047,100048,100001" and physicalInventoryID "5". IDs {1, 9} give
            // "100001,100015" and an empty ID list.
            if (len != paySalesList.size()) {
                paySales.append("100004,100005,100047,100048");
            }
            for (int k = 0; k < paySalesList.size(); k++) {
                if (paySales.length() == 0) {
                    paySales.append(paySalesList.get(k));
                } else {
                    paySales.append(",");
                    paySales.append(paySalesList.get(k));
                }
            }
        }
        // Both lists are stored as StringBuilder objects, not String, so encodeParams receives
        // them in that form.
        params.put("paySales", paySales);
        params.put("isQueryOther", isQueryOther);
        params.put("physicalInventoryID", checkReasonIDBulder);
    }

    @Override
    public ArrayList<HashMap<String, String>> queryStockRecords(String strHQL, boolean isGetAll) {
        ArrayList<HashMap<String, String>> listTmp = new ArrayList<HashMap<String, String>>();
        HashMap<String, Object> params2 = new HashMap<String, Object>();
        long[] ps = reportModel.initValue.getProductIDs();
        if (ps != null) {
            params2.put("productID", ps[0]);
        }
        //明细--有分页
        params2.put("page", reportModel.getPage());
        params2.put("limit", reportModel.getPageSize());
        params2.put("start", reportModel.initValue.getStart());
        params2.put("end", reportModel.initValue.getEnd());
        params2.put("employeeID", reportModel.initValue.getUserID());
        putTransactionFilters(reportModel.getCheckReasonIds(), params2);

        NetworkRequester requester = new NetworkRequester();
        String timeFormat = reportModel.getDateFormat(Time.class) + " %H:%M";
        Time t = new Time();
        try {
            // Page and limit are sent to both endpoints. isGetAll chooses only the URL.
            NetworkResponse3 res = requester.request(requester.encodeParams(params2), isGetAll ? ServerConfig.ApiUrls.getStockChangeAllUrl() : ServerConfig.ApiUrls.getStockChangePageUrl(), 1);
            if (res.isSuccess()) {
                if (!isGetAll) {
                    // The page advances only after a successful paged request, so a failed request
                    // leaves the model on the same page.
                    reportModel.loadNextPage();
                }
                ArrayList<Map<String, String>> dataFromNetwork = JsonParser.parseList((Object) res.getBody());
                // A full page means more may follow. With page size 20, 20 rows keep hasNextPage
                // true and 19 rows set it false. Full mode updates this flag too.
                reportModel.setHasNextPage(dataFromNetwork.size() >= reportModel.getPageSize());
                HashMap<String, String> map;
                for (int i = 0; i < dataFromNetwork.size(); i++) {
                    final String transacType = dataFromNetwork.get(i).get("nProductTransacType");
                    map = new HashMap<>();
                    map.put("id", dataFromNetwork.get(i).get("id"));
                    map.put("nDateTime", dataFromNetwork.get(i).get("nDateTime"));
                    map.put("productTransacType", transacType);
                    //服务器返回来的毫秒数，是13位的
                    t.set(ToastUtil.parseLong(dataFromNetwork.get(i).get("nDateTime")));
                    // The time is formatted with the model's date pattern plus hours and minutes,
                    // and the model then localizes it.
                    map.put(ReportKeys.exportTimeLabel, reportModel.localizeTime(t.format(timeFormat)));

                    String qty = ToastUtil.formatNumber(dataFromNetwork.get(i).get("nProductQty"), false, true, 3);
                    // Signs are added only in full mode: codes 100004 and 100015 get "+" and every
                    // other type gets "-". Paged rows keep the unsigned quantity, formatted to 3
                    // decimals.
                    if (isGetAll) {
                        if ("100004".equals(transacType) || "100015".equals(transacType)) {
                            qty = "+" + qty;
                        } else {
                            qty = "-" + qty;
                        }
                    }
                    map.put(ReportKeys.productQtyLabel, qty);

                    map.put(ReportKeys.exportProductLabel, dataFromNetwork.get(i).get("sProductName"));
                    map.put(ReportKeys.barcodeLabel, dataFromNetwork.get(i).get("sBarcode"));
                    int reasonType = ToastUtil.parseInt(dataFromNetwork.get(i).get("nPhysicalInventoryID"));
                    String orderNo = dataFromNetwork.get(i).get("sOrderNo");
                    String reasonDetail;
                    map.put("sOrderNo", orderNo);
                    // The reason label comes from check_product_reason. An order number containing
                    // "XS-" uses entry 1 and one containing "XSTH" uses entry 9, matching reasons
                    // 1 and 9 in putTransactionFilters. Otherwise nPhysicalInventoryID is used as
                    // an index when it is in range; out-of-range values give an empty label.
                    String[] reasonArray = context.getResources().getStringArray(R.array.check_product_reason);
                    if (orderNo != null && orderNo.contains("XS-")) {//可以从订单号中，区分该条记录是销售记录，还是销售退货记录
                        //销售出货
                        reasonDetail = reasonArray[1];
                    } else if (orderNo != null && orderNo.contains("XSTH")) {
                        //销售退货
                        reasonDetail = reasonArray[9];
                    } else if (reasonType >= 0 && reasonType < reasonArray.length) {
                        //盘点单
                        reasonDetail = reasonArray[reasonType];
                    } else {
                        reasonDetail = "";
                    }
                    String colorName = dataFromNetwork.get(i).get("colorName");
                    String sizeName = dataFromNetwork.get(i).get("size");
                    // A missing or empty color or size falls back to the shared "none" string.
                    map.put(CheckChangeReport.colorLabel, TextUtils.isEmpty(colorName) ? context.getString(com.ixsalia.vip.R.string.none) : colorName);
                    map.put(CheckChangeReport.tagSizeLabel, TextUtils.isEmpty(sizeName) ? context.getString(com.ixsalia.vip.R.string.none) : sizeName);
                    map.put(ReportKeys.exportReasonLabel, reasonDetail);
                    map.put(ReportKeys.exportUserLabel, dataFromNetwork.get(i).get("sUserName"));
                    map.put(ReportKeys.originalStockLabel, ToastUtil.formatNumber(dataFromNetwork.get(i).get("nStockQty"), false, true, 3));
                    listTmp.add(map);
                }
            }
        } catch (Exception e) {
            // Rows built before the failure are still returned, and the page may already have
            // advanced.
            e.printStackTrace();
        }
        return listTmp;
    }

    @Override
    public ArrayList<ProductEntity> queryProducts(String filter, int page, int limit) {
        HashMap<String, Object> params = new HashMap();
        ArrayList<ProductEntity> result = new ArrayList<>();
        try {
            params.put("filter", filter);
            NetworkRequester requester = new NetworkRequester();
            NetworkResponse3 res = requester.request(requester.encodeParams(params), ServerConfig.ApiUrls.getProductStockUrl(), 1);
            if (res.isSuccess()) {
                ArrayList<Map<String, String>> sResult = JsonParser.parseList((Object) res.getBody());

                for(int i=0;i<sResult.size();i++){
                    int mColorId = StringUtil.toInt(sResult.get(i).get("color"));
                    String sColorName = sResult.get(i).get("colorName");
                    String mSize = sResult.get(i).get("size");

                    ColorInfo colorInfo = new ColorInfo(mColorId, TextUtils.isEmpty(sColorName) ? context.getString(com.ixsalia.vip.R.string.none) : sColorName, false, true
                            , ToastUtil.parseLong(sResult.get(i).get("colorID")));
                    SizeInfo sizeInfo = new SizeInfo(TextUtils.isEmpty(mSize) ? context.getString(com.ixsalia.vip.R.string.none) : mSize
                            , ToastUtil.parseLong(sResult.get(i).get("sizeID")), false, true, -1L);
                    // nStockQty is parsed as a double and truncated, so 2.9 becomes 2. A missing
                    // value makes Double.valueOf("null") throw, which ends the loop and returns
                    // the products built so far.
                    ClothesSizeInfo info = new ClothesSizeInfo(colorInfo, sizeInfo, Double.valueOf(String.valueOf(sResult.get(i).get("nStockQty"))).intValue(), true, System.currentTimeMillis(), 0.0);
                    ProductEntity.ProductEntityBuilder builder = new ProductEntity.ProductEntityBuilder(ToastUtil.parseLong(sResult.get(i).get("_id")), sResult.get(i).get("sProductName"), "");
                    builder.barcode(sResult.get(i).get("sBarcode"));
                    builder.clothesSizeInfo(info);
                    result.add(builder.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
