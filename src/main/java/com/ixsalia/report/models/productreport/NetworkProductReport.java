/*
 * Implements ProductReport by sending SQL text to the report server and mapping the JSON rows back
 * into the same shapes the local version builds. Each method puts the query under "sql" in a
 * parameter map, encodes it with NetworkRequester and sends it to the report URL from
 * ServerConfig. It then parses the response data into a list of string maps keyed by column name,
 * so rows are read by field name rather than position. Exceptions are printed and swallowed, and
 * an unsuccessful response returns no rows. Callers therefore get zeros, or an empty or partly
 * filled list, instead of an error.
 */
package com.ixsalia.report.models.productreport;

import android.content.Context;
import android.text.format.Time;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.report.models.ReportKeys;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetworkProductReport implements ProductReport {

    public Context context;
    private ReportKeys reportModel;

    public NetworkProductReport(Context context, ReportKeys reportModel) {
        this.context = context;
        this.reportModel = reportModel;
    }

    @Override
    public double[] querySummary(String sql) {
        // All five slots stay 0 if the request throws, the response is not successful, or no rows
        // come back.
        double[] r = new double[5]; // {原始库存、当前库存、总入库、总销售和总出库}
        double stockQty = 0, nYinStockQtyTotal = 0, nChuStockQtyTotal = 0,
                nXiaoStockQtyTotal = 0;
        String sorting = reportModel.getOrderBy();

        // 远程
        Map<String, Object> mapRemote = new HashMap<String, Object>();

        mapRemote.put("sql", sql);
        // request returns its response directly, so this method blocks the calling thread until
        // the server answers or an exception is thrown.
        NetworkRequester httpRequest = new NetworkRequester();
        try {
            NetworkResponse3 response = httpRequest
                    .request(httpRequest.encodeParams((Map) mapRemote),
                            ServerConfig.ApiUrls.getReportUrl(),
                            1);
            if (response.isSuccess()) {
                // 远程json解析完成
                ArrayList<Map<String, String>> remoteMapData = JsonParser.parseList((Object) response.getData());
                // The snapshot row is chosen the same way as in the local version. With descending
                // order and 3 rows, last is 2; an empty list never matches, so original stock
                // stays 0.
                int len = remoteMapData.size();
                // 如果是倒序，原始库存从最后一条取，顺序是从第一条取
                int row = 0, last = " order by nDateTime desc".equals(sorting) ? len - 1 : 0;
                for (int i = 0; i < remoteMapData.size(); i++) {
                    // Quantities arrive as strings and are converted by ToastUtil.parseDouble
                    // before being summed.
                    double nProductQty = ToastUtil.parseDouble((CharSequence) remoteMapData.get(i).get(
                            "nProductQty"));
                    String nProductTransacType = remoteMapData.get(i).get(
                            "nProductTransacType");
                    // Codes 100004 and 100015 add to stock-in, and 100001, 100047 and 100048 add
                    // to stock-out. Any other code, or a missing field, adds to sales.
                    if ("100004".equals(nProductTransacType)
                            || "100015".equals(nProductTransacType)) {
                        // 入库，当前库存加
                        nYinStockQtyTotal += nProductQty;
                    } else if ("100001".equals(nProductTransacType)
                            || "100047".equals(nProductTransacType)
                            || "100048".equals(nProductTransacType)) {
                        // 出库，当前库存减
                        nChuStockQtyTotal += nProductQty;
                    } else { // 销售
                        // 消费出库，当前库存减
                        nXiaoStockQtyTotal += nProductQty;
                    }
                    // The snapshot comes from the "nStockQty" field of the chosen row, not from a
                    // running total.
                    if (row == last) { // 第几条
                        // 原始库存 = 当前数量只加上该笔交易（入库为增加，出售和出库为减去)
                        stockQty = ToastUtil.parseDouble((CharSequence) remoteMapData.get(i).get("nStockQty"));
                    }

                    row++;
                }
                // 原始库存加上 总入库减去总销售减去总出库为当前数量
                double nStockQtyTotal = stockQty + nYinStockQtyTotal - nXiaoStockQtyTotal
                        - nChuStockQtyTotal;// 当前数量

                // For example, a snapshot of 8 with stock-in 4, sales 1 and stock-out 2 gives r[1]
                // = 8 + 4 - 1 - 2 = 9.
                r[0] = stockQty;
                r[1] = nStockQtyTotal;
                r[2] = nYinStockQtyTotal;
                r[3] = nXiaoStockQtyTotal;
                r[4] = nChuStockQtyTotal;
                return r;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after an unsuccessful response or an exception, in either case with all slots
        // still at 0.
        return r;
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRecords(String sql, boolean sign) {
        ArrayList<HashMap<String, String>> items = new ArrayList<>();

        HashMap<String, String> mapItem;

        Map<String, Object> mapRemote = new HashMap<String, Object>();

        mapRemote.put("sql", sql);
        mapRemote.put("paras", sql);
        NetworkRequester httpRequest = new NetworkRequester();

        // The date pattern and the Time object are built once and reused for every returned row.
        String format = reportModel.getDateFormat(Time.class) + " %H:%M";
        Time time = new Time();
        try {
            NetworkResponse3 response = httpRequest
                    .request(httpRequest.encodeParams((Map) mapRemote),
                            ServerConfig.ApiUrls.getReportUrl(),
                            1);
            if (response.isSuccess()) {
                ArrayList<Map<String, String>> returnMap = JsonParser.parseList((Object) response.getData());
                // The next-page flag is updated only on a successful response; after a failure it
                // keeps whatever value it had before.
                reportModel.setHasNextPage(returnMap.size() >= reportModel.getPageSize());

                // 返回每次查询的记录
                // 远程
                for (int i = 0; i < returnMap.size(); i++) {
                    String transaction = returnMap.get(i).get("nProductTransacType");

                    mapItem = new HashMap<>();
                    mapItem.put("id", returnMap.get(i).get("id"));
                    mapItem.put("nDateTime", returnMap.get(i).get("nDateTime"));
                    mapItem.put("productTransacType", transaction);
                    // nDateTime arrives as a string. It is parsed to milliseconds for the
                    // formatted label, and the raw string is also kept under "nDateTime".
                    time.set(ToastUtil.parseLong(returnMap.get(i).get("nDateTime")));
                    mapItem.put(ReportKeys.exportTimeLabel, reportModel.localizeTime(time.format(format)));
                    String qty = ToastUtil.formatNumber((Object) returnMap.get(i).get("nProductQty"), false, true, 3);

                    // When sign is true, stock-in codes 100004 and 100015 get "+" and every other
                    // code, including a missing one, gets "-". When sign is false, the quantity is
                    // left unsigned.
                    if (sign) {
                        if ("100004".equals(transaction)
                                || "100015".equals(transaction)) {
                            qty = "+" + qty;
                        } else {
                            qty = "-" + qty;
                        }
                    }
                    mapItem.put(ReportKeys.productQtyLabel, qty);

                    mapItem.put(ReportKeys.exportProductLabel, returnMap.get(i)
                            .get("sProductName"));

                    mapItem.put(ReportKeys.barcodeLabel, returnMap.get(i).get("sBarcode"));

                    // The reason index is parsed from a string and is used only after the bounds
                    // check below.
                    int nPhysicalInventoryID = ToastUtil.parseInt(returnMap.get(i)
                            .get("nPhysicalInventoryID"));
                    String sOrderNo = returnMap.get(i).get("sOrderNo");
                    mapItem.put("sOrderNo", sOrderNo);
                    String[] reasonList = context.getResources()
                            .getStringArray(R.array.check_product_reason);

                    String reason;
                    // A null order number skips both prefix checks. An index outside the reason
                    // array, such as -1 or the array length, gives an empty reason instead of a
                    // lookup.
                    if (sOrderNo != null && sOrderNo.contains("XS-")) {
                        reason = reasonList[1];
                    } else if (sOrderNo != null && sOrderNo.contains("XSTH")) {
                        reason = reasonList[9];
                    } else if (nPhysicalInventoryID >= 0 && nPhysicalInventoryID < reasonList.length) {
                        reason = reasonList[nPhysicalInventoryID];
                    } else {
                        reason = "";
                    }
                    mapItem.put(ReportKeys.exportReasonLabel, reason);

                    mapItem.put(ReportKeys.exportUserLabel, returnMap.get(i).get("sUserName"));

                    // The original stock is formatted from the "nStockQty" string with the same
                    // settings as the quantity.
                    mapItem.put(ReportKeys.originalStockLabel, ToastUtil.formatNumber((Object) returnMap.get(i).get("nStockQty"), false, true, 3));
                    items.add(mapItem);

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return items;
    }

    @Override
    public ArrayList<ProductEntity> queryProducts(String searchKey, int pageSize, int currentPage) {
        String getProductsSQL = "select "
                + "_id,sProductName,sBarcode"
                + " from t_product "
                + " where nShopID=? "
                + "and ( nProductStatus=600001 or nProductStatus=600002 ) "
                + "and (sProductName like ? "
                + " or sText like ? or sBarcode like ? )";
        String getProductsLabel = "";
        // A pageSize of 0 turns paging off. Otherwise page 3 with a size of 10 appends "limit
        // 30,10", since pages count from 0.
        if (pageSize != 0) {
            getProductsLabel = "limit " + currentPage * pageSize + ","
                    + pageSize;
        }

        Map<String, Object> mapRemote = new HashMap<String, Object>();
        ArrayList<ProductEntity> items = new ArrayList<>();
        try {
            mapRemote.put("sql", getProductsSQL + getProductsLabel);

            // The shop id and three copies of the search key are joined by ToastUtil.joinParams
            // and sent under "paras" in the same order as the four placeholders.
            String[] params = {reportModel.getShopId(), searchKey, searchKey, searchKey};
            mapRemote.put("paras", ToastUtil.joinParams(params));
            NetworkRequester httpRequest = new NetworkRequester();
            NetworkResponse3 response = httpRequest.request(
                    httpRequest.encodeParams((Map) mapRemote),
                    ServerConfig.ApiUrls.getReportUrl(),
                    1);
            if (response.isSuccess()) {
                // 远程json解析完成
                ArrayList<Map<String, String>> remoteMapData = JsonParser.parseList((Object) response.getData());
                for (int i = 0; i < remoteMapData.size(); i++) {
                    // _id arrives as a string and is converted with ToastUtil.parseLong. The third
                    // builder argument is empty, as in the local version.
                    ProductEntity.ProductEntityBuilder builder = new ProductEntity.ProductEntityBuilder(
                            ToastUtil.parseLong(remoteMapData.get(i).get("_id")),
                            remoteMapData.get(i).get("sProductName"),
                            "");
                    builder.barcode(remoteMapData.get(i).get("sBarcode"));
                    items.add(builder.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Holds only the products parsed before any exception, and is empty after an unsuccessful
        // response.
        return  items;
    }
}
