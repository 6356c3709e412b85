/*
 * Loads transaction report data from the cloud service. Each public method builds a parameter map
 * from ReportParams or ReportInitValueEntity, posts it through NetworkRequester to a ServerConfig
 * URL, and turns the reply into report rows, totals, amounts or an order-number list.
 * loadOrderReport is the main path: it parses each order row, joins its products into display
 * strings and formats money through the shared TransactionReport2 helper. It also inserts a date
 * header row whenever the order date changes and fills that header with the day's sums once the
 * next date or the end of the data is reached. It writes state back into the helper, namely
 * currentDate and, for product reports, productSummary, so later readers of the helper see values
 * from the last load. Failed requests show the response content as a toast, and each method then
 * returns its empty or default result rather than throwing.
 */
package com.ixsalia.report.models.orders;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Pair;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.report.models.ReportParams;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.logger.LogMessage;
import com.ixsalia.util.logger.LqkLogHelper;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 从云端服务加载交易报表数据。
 */

public class SalesDetailReport implements ReportDataSource {
    /**
     * Shared report helper that supplies formatters, labels, source names and per-date state; this
     * class both reads its fields and writes currentDate and productSummary.
     */
    private TransactionReport2 helper;

    public SalesDetailReport(Context context, TransactionReport2 helper) {
        this.helper = helper;
    }


    /**
     * 加载订单报表_来源云端服务，商品报表与订单报表使用不同的接口
     */
    @Override
    public ArrayList<HashMap<String, String>> loadOrderReport(ReportParams params, ReportInitValueEntity initValue) {
        // Result list that mixes date header rows and order rows in server order; it stays empty
        // on any early failure.
        ArrayList<HashMap<String, String>> orderReportArray = new ArrayList<>();
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("start", params.start);
        parameters.put("end", params.end);
        parameters.put("employeeID", params.employeeID);
        // Product reports send payment, guide and product filters with type 1, while order reports
        // filter by order number instead; productIDs is passed to StringUtil.join with a comma
        // separator, and null becomes an empty string.
        if (params.isProductReport) {
            parameters.put("paySales", params.paySales);
            parameters.put("payModeID", params.payModeID);
            parameters.put("guideUserID", params.guideUserID);
            parameters.put("type", 1);
            parameters.put("productIDs", params.productIDs == null ? "" : StringUtil.join(params.productIDs,","));
        } else {
            parameters.put("orderNo", params.orderNo);
        }

        // Running totals across all orders; they grow only for product reports and end up in
        // helper.productSummary.
        double allAmount = 0;
        double allProfit = 0;
        String url;
        // The two report kinds post to different endpoints, matching the parameter sets built
        // above.
        if(params.isProductReport){
            url = ServerConfig.ApiUrls.getProductOrderDetailUrl();
        } else{
            url = ServerConfig.ApiUrls.getOrderDetailUrl();
        }

        NetworkRequester networkRequester = new NetworkRequester();
        try {
            String jString = networkRequester.buildRequestBody(parameters);
            NetworkResponse3 networkRst = networkRequester.post(jString, url, 1);
            // A failed request, an empty body or rows that cannot be parsed each show the response
            // content as a toast and return the still-empty list.
            if(!networkRst.isSuccess()){
                ToastUtil.showToast(networkRst.getContent());
                return orderReportArray;
            }
            if(StringUtil.isEmpty(networkRst.getContent())){
                ToastUtil.showToast(networkRst.getContent());
                return orderReportArray;
            }
            ArrayList<Map<String, String>> ret = JsonParser.parseRows(networkRst.getContent());//获取JSON 解析出的结果
            if (ret == null) {
                ToastUtil.showToast(networkRst.getContent());
                return orderReportArray;
            }
            // One Time instance is reused for every row to turn the millisecond timestamp into a
            // date string and a weekday.
            Time time = new Time();
            // Header row of the date group being filled; it stays null until the first order with
            // a new date is seen.
            HashMap<String, String> orderSection = null;
            //汇总信息
            double orderProfitSum = 0.0;//订单利润汇总
            // These sums cover only the current date group and are reset when a new date starts.
            double orderAmountSum = 0.0;//订单金额汇总
            double preferentialSum = 0.0; //优惠汇总
            int orderCountSum = 0;//订单数量汇总
            boolean showProduct = params.isProductReport;

            Iterator<Map<String, String>> iterator = ret.iterator();
            while (iterator.hasNext()) {
                Map<String, String> map = iterator.next();
                HashMap<String, String> orderList = new HashMap<>();
                orderList.put("orderNo", (String) map.get("sOrderNo"));

                //商品类型汇总
                String numBucket;
                String productTransacTypeBuffer;
                // Per-product fields arrive as strings joined by ",,", aligned by index with qty,
                // for example names "A,,B" with qty "2,,-1".
                String productNameBuffer = (String) map.get("productNames");
                String productbBarcodesBuffer = "";
                if(map.containsKey("productBarcodes")) {
                    productbBarcodesBuffer = (String) map.get("productBarcodes");
                }
                String qtysBuffer = (String)map.get("qty");
                // The qty list sets how many products the order has; missing names or barcodes
                // become null-filled arrays of that length so indexes stay aligned.
                String[] qtys = qtysBuffer.split(",,");
                String productNames[];
                String productBarcodes[];
                String productTransacTypes[];

                if (TextUtils.isEmpty(productNameBuffer)) {
                    productNames = new String[qtys.length];
                } else {
                    productNames = productNameBuffer.split(",,");
                }
                if (TextUtils.isEmpty(productbBarcodesBuffer)) {
                    productBarcodes = new String[qtys.length];
                } else {
                    productBarcodes = productbBarcodesBuffer.split(",,");
                }
                productTransacTypeBuffer = (String) map.get("productTransacTypes");
                productTransacTypes = productTransacTypeBuffer.split(",,");
                StringBuilder productNameStringBuilder = new StringBuilder();
                StringBuilder productNameAndBarcodeStringBuilder = new StringBuilder();//商品名称+商品条码的字符串
                //订单级别的交易类型，取第一个符合条件的商品的交易类型
                String singleOrderTransacType = null;
                // Any exception while building the product text is logged with the order number
                // and raw name and qty strings, and the order row is still kept with whatever text
                // was built before the exception.
                try {
                    int count = 0;
                    // Only products whose type is one of the four listed codes are shown. The
                    // first such product fixes the order-level type, even if its quantity is
                    // negative and it is then skipped; for example, types "100001,,100015" with
                    // qty "-1,,2" give order type 100001 and show only the second product.
                    for (int j = 0; j < qtys.length; j++) {
                        if (!"100001".equals(productTransacTypes[j])
                                && !"100066".equals(productTransacTypes[j])
                                && !"100015".equals(productTransacTypes[j])
                                && !"100047".equals(productTransacTypes[j])
                        ) {
                            continue;
                        }
                        if (singleOrderTransacType == null) {
                            singleOrderTransacType = productTransacTypes[j];
                        }

                        // A minus sign anywhere in the quantity text hides the product from both
                        // strings.
                        if (qtys[j].contains("-")) {//数量为负的商品不显示
                            continue;
                        }

                        // Shown products are separated by "/"; the second string adds the barcode
                        // in parentheses when present, so each entry reads name, optional
                        // (barcode), then the formatted quantity.
                        if (count > 0) {
                            productNameStringBuilder.append("/");
                            productNameAndBarcodeStringBuilder.append("/");
                        }
                        count++;
                        productNameStringBuilder.append(productNames[j]);
                        productNameAndBarcodeStringBuilder.append(productNames[j]);
                        if (!StringUtil.isEmpty(productBarcodes[j])) {
                            productNameAndBarcodeStringBuilder.append("(").append(productBarcodes[j]).append(")");
                        }
                        numBucket = helper.formatQuantity(qtys[j]);
                        productNameStringBuilder.append(numBucket);
                        productNameAndBarcodeStringBuilder.append(numBucket);
                    }
                } catch (Exception e) {
                    // The logging call is guarded separately so that an exception raised while
                    // logging cannot stop the report.
                    try {
                        LqkLogHelper.log(
                                new LogMessage(
                                        TransactionReport2.class.getName(),
                                        "getData",
                                        "0",
                                        "交易明报表异常版本" + LQKVersion.getVersion() + "\r\n" +
                                                "【手机号】：" + RootApplication.getDbHelper().getUserPhone() + "<br/>" +
                                                "【订单号】：" + orderList.get("orderNo") + "<br/>" +
                                                " 【商品名字字符串】" + productNameBuffer + "<br/>" +
                                                " 【商品数量字符串】" + map.get("qty") + "<br/>"
                                ),
                                LqkLogHelper.LogResultType.UNKNOWN,
                                LqkLogHelper.LogTopicType.CRASH
                        );
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Two variants are stored: names with quantities only, and names with barcodes and
                // quantities.
                orderList.put(TransactionReport2.LABEL_PRODUCT_PREFIX, productNameStringBuilder.toString());
                orderList.put(TransactionReport2.LABEL_PRODUCT, productNameAndBarcodeStringBuilder.toString());

                double profit = ToastUtil.parseDouble(map.get("profit"));
                double amount = ToastUtil.parseDouble(map.get("amounts"));
                double preferential = ToastUtil.parseDouble(map.get("preferentialAmount"));

                // When the order-level type is 100015 the profit sign is flipped, and that flipped
                // value feeds the order row, the overall total and the daily sum; amount keeps its
                // sign.
                if ("100015".equals(singleOrderTransacType)) {//该交易类型取反
                    profit = -profit;
                }
                //计算订单交易金额
                orderList.put(TransactionReport2.LABEL_AMOUNT, helper.formatAmount(Double.valueOf(amount)));
                orderList.put(TransactionReport2.LABEL_PROFIT, helper.formatAmount(Double.valueOf(profit)));
                // Overall totals count only in product reports; order reports rely on the per-date
                // sums.
                if (showProduct) {
                    allAmount += amount;
                    allProfit += profit;
                }
                //返回日期+时间格式
                String dateTime = (String) map.get("dateTime");
                // dateTime is a millisecond timestamp. Formatting it with ReportModel2's pattern
                // and splitting on spaces gives the date for grouping at index 0 and the time for
                // the row at index 1, so the code relies on the pattern producing the date, a
                // space, then the time.
                long createTime = ToastUtil.parseLong(dateTime);
                time.set(createTime);
                String date = time.format(ReportModel2.getDateTimeFormat());
                String[] dateArray = date.split(" ");
                date = dateArray[0];
                // The raw timestamp is stored unformatted under orderTime, beside the formatted
                // time.
                orderList.put("orderTime", "" + createTime);
                //返回时间
                orderList.put(TransactionReport2.LABEL_TIME, dateArray[1]);

                //返回订单来源参数
                int sourceCode =
                        ToastUtil.parseInt((String) map.get("source"));
                orderList.put("sourceCode", ""+sourceCode);

                // The remaining columns are filled only for product reports; order-report rows
                // carry just order number, products, amount, profit, time, orderTime and source
                // code.
                if(showProduct) {
                    //返回支付方式
                    String paymentMethodIdBuffer = (String) map.get("accountIDs");
                    String paymentMethodStrBuffer = (String) map.get("accountAmounts");
                    double pointForPayment = 0;
                    // Points used for payment default to 0 when the key is absent.
                    if(map.containsKey("point")){
                        pointForPayment=ToastUtil.parseDouble(map.get("point"));
                    }
                    double orderTax = ToastUtil.parseDouble(map.get("tax"));//返回订单所交的税
                    double rounding = ToastUtil.parseDouble(map.get("amountRounding"));
                    // Rounding flips sign under the same order type as profit, so the derived
                    // columns below stay consistent.
                    if ("100015".equals(singleOrderTransacType)) {//该交易类型取反
                        rounding = -rounding;
                    }

                    //用来拆分支付方式ID和金额
                    String arrayID[];
                    String arrayStr[];
                    //金额统一处理
                    orderList.put(TransactionReport2.LABEL_POINTS, helper.formatAmount(Double.valueOf(pointForPayment)));
                    // Account IDs and amounts are parallel ",,"-joined lists. Each amount goes
                    // under the helper's key for its ID, and entries beyond the shorter list are
                    // dropped; for example, IDs "1,,2" with amounts "5" store only account 1.
                    if (paymentMethodIdBuffer != null && paymentMethodStrBuffer != null) {
                        arrayID = paymentMethodIdBuffer.split(",,");
                        arrayStr = paymentMethodStrBuffer.split(",,");
                        for (int i = 0; i < arrayID.length && i < arrayStr.length; i++) {
                            orderList.put(helper.getAccountKey(arrayID[i]), helper.formatAmount(arrayStr[i]));
                        }
                    }

                    //返回VIP余额
                    orderList.put(TransactionReport2.LABEL_VIP_BALANCE, map.get("bpartnerNewAmount"));
                    //返回VIP号
                    orderList.put(TransactionReport2.LABEL_VIP_NAME, map.get("bpartnerNumber"));
                    orderList.put(TransactionReport2.LABEL_USER, (String) map.get("userPhone"));
                    // The guide's name is preferred, and the guide's phone is used when the name
                    // key is absent.
                    if (map.containsKey("guiderName")) {
                        orderList.put(TransactionReport2.LABEL_GUIDER, (String) map.get("guiderName"));//导购员名字
                    } else {
                        orderList.put(TransactionReport2.LABEL_GUIDER, (String) map.get("guiderPhone"));
                    }
                    orderList.put(TransactionReport2.LABEL_BILL, (String) map.get("billNumber"));
                    //桌号
                    orderList.put(TransactionReport2.LABEL_TABLE_NUM, (String) map.get("tableNum"));
                    //【不含税商品金额】
                    orderList.put(TransactionReport2.LABEL_TAX_PRODUCT, helper.formatAmount(Double.valueOf(amount - orderTax -rounding-pointForPayment)));
                    //【税的合计】
                    orderList.put(TransactionReport2.LABEL_TAX, helper.formatAmount(Double.valueOf(orderTax)));

                    // The order remark comes from a JSON header string; a missing or malformed
                    // header is caught and leaves the comment empty.
                    String headerTextJsonString = (String) map.get("headerTextJson");
                    JSONObject header = null;
                    String comments = "";
                    try {
                        header = new JSONObject(headerTextJsonString);
                        comments = header.optString("orderRemark", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    orderList.put(TransactionReport2.LABEL_COMMENTS, comments);
                    //【折扣】包含积分抵扣和舍入金额
                    double discount = pointForPayment + rounding + ToastUtil.parseDouble(map.get("discount"));
                    orderList.put(TransactionReport2.LABEL_DISCOUNT, helper.formatAmount(Double.valueOf(-discount)));
                    //【舍入金额】显示四舍五入值
                    orderList.put(TransactionReport2.LABEL_ROUNDING, helper.formatAmount(Double.valueOf(rounding)));
                    //订单来源
                    if (sourceCode == 0) {
                        orderList.put(TransactionReport2.LABEL_SOURCE, helper.orderSourcePos);
                    } else if (sourceCode == 1) {
                        orderList.put(TransactionReport2.LABEL_SOURCE, helper.orderSourceWechat930);
                    } else if (sourceCode == 3) {
                        orderList.put(TransactionReport2.LABEL_SOURCE, helper.orderSourceWechat935);
                    }
                }


                //按日期汇总金额、利润、优惠和订单数
                if (date.equals(helper.currentDate)) {
                    if (orderSection != null) {
                        orderProfitSum += profit;
                        orderAmountSum += amount;
                        orderCountSum++;
                        preferentialSum+=preferential;
                    }
                } else {

                    // The new header holds the date, a formatted date label in the time column and
                    // the weekday name in both product columns; hideLine is set on the header and
                    // on the first order under it.
                    HashMap<String, String> newSection = new HashMap<>();
                    time.set(createTime);
                    newSection.put(TransactionReport2.LABEL_DATE, date);
                    newSection.put(TransactionReport2.LABEL_TIME, helper.formatDateLabel(date));
                    newSection.put(TransactionReport2.LABEL_PRODUCT_PREFIX, helper.getWeekDayName(time.weekDay));
                    newSection.put(TransactionReport2.LABEL_PRODUCT, helper.getWeekDayName(time.weekDay));
                    ReportModel2.fillDateSection(newSection);
                    newSection.put("hideLine", "true");
                    orderList.put("hideLine", "true");
                    orderReportArray.add(newSection);

                    helper.currentDate = date;
                    // The previous group's sums are written into its header only now, once that
                    // group is complete.
                    if (orderSection != null) {//新增日期时，将上一个日期的汇总放入
                        orderSection.put(TransactionReport2.LABEL_AMOUNT, helper.formatAmount(Double.valueOf(orderAmountSum)));
                        orderSection.put(TransactionReport2.LABEL_PROFIT, helper.formatAmount(Double.valueOf(orderProfitSum)));
                        orderSection.put("preferentialAmount", helper.formatAmount(Double.valueOf(preferentialSum)));
                        orderSection.put("childCount", "" + orderCountSum);
                    }
                    orderSection = newSection;
                    // The new group starts from this row's values with a count of 1.
                    orderProfitSum = profit;
                    orderAmountSum = amount;
                    preferentialSum = preferential;
                    orderCountSum = 1;
                }
                orderReportArray.add(orderList);
            }
            // After the loop the last group is still open. For order reports with day summary
            // enabled, getDaySummary for the last date supplies amount, count, preferential and
            // profit in that index order; otherwise the local sums are used.
            if (orderSection != null) {
                if (helper.isDaySummaryEnabled() && !showProduct) {
                    String data[] = helper.getDaySummary(helper.currentDate);
                    orderSection.put(TransactionReport2.LABEL_AMOUNT, data[0]);
                    orderSection.put("childCount", data[1]);
                    orderSection.put("preferentialAmount", data[2]);
                    orderSection.put(TransactionReport2.LABEL_PROFIT, data[3]);
                } else {
                    orderSection.put(TransactionReport2.LABEL_AMOUNT, helper.formatAmount(Double.valueOf(orderAmountSum)));
                    orderSection.put(TransactionReport2.LABEL_PROFIT, helper.formatAmount(Double.valueOf(orderProfitSum)));
                    orderSection.put("preferentialAmount", helper.formatAmount(Double.valueOf(preferentialSum)));
                    orderSection.put("childCount", "" + orderCountSum);
                }
            }
            // Product reports publish the quantity from the request params together with the
            // summed amount and profit in helper.productSummary.
            if(showProduct){
                helper.productSummary = new double[3];

                helper.productSummary[0] = params.productQty;
                helper.productSummary[1] = allAmount; //amount
                helper.productSummary[2] = allProfit; //profit
            }
        } catch (Exception e) {
            // Any exception outside the per-order product loop stops the load, and the rows added
            // so far are still returned.
            e.printStackTrace();
        }
        return orderReportArray;
    }

    /**
     * Fetches sales volume, order count and gross profit for the period, reading sum1, count1 and
     * profit from the first list entry; aOrderBy is not sent. Each value stays "0" if the request
     * fails, the list is null or an exception occurs before it is set.
     */
    @Override
    public String[] queryTotals(String aOrderBy, ReportParams params) {

        String salesVolume = "0", orderCount = "0", grossProfit = "0";
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("start", params.start);
        parameters.put("end", params.end);
        parameters.put("employeeID", params.employeeID);
        parameters.put("page", params.page);
        parameters.put("limit", params.limit);
        parameters.put("guideUserID", params.guideUserID);

        NetworkRequester networkRequester = new NetworkRequester();
        try {
            String jString = networkRequester.buildRequestBody(parameters);
            NetworkResponse3 networkRst = networkRequester.post(jString, ServerConfig.ApiUrls.getOrderTotalsUrl(), 1);
            if(networkRst.isSuccess()){
                ArrayList<Map<String, String>> ret = JsonParser.parseList(networkRst.getContent());//获取JSON 解析出的结果
                if (ret != null) {
                    Map orderMap = ret.get(0);
                    salesVolume = helper.formatAmount(orderMap.get("sum1"));
                    // The count is returned as the server's text, not passed through the amount
                    // formatter.
                    orderCount = (String) orderMap.get("count1");
                    grossProfit = helper.formatAmount(orderMap.get("profit"));
                }
            } else{
                ToastUtil.showToast(networkRst.getContent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        return new String[]{salesVolume, orderCount, grossProfit};
    }

    /**
     * Fetches product quantity, sales amount and profit, taking the time range and employee from
     * params and the other filters from initValue. Returns [quantity, amount, profit, 0]. On
     * failure every slot stays 0; if a key is missing, getString throws, and slots filled before
     * it keep their values.
     */
    @Override
    public double[] queryAmounts(String sQLCondition, ReportParams params, ReportInitValueEntity initValue) {

        double[] data = {0, 0, 0, 0};
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("start", params.start);
        parameters.put("end", params.end);
        parameters.put("employeeID", params.employeeID);
        parameters.put("paySales", initValue.getPaySales());
        // payModeID is read from the accountID of initValue's pay mode object, not from params.
        parameters.put("payModeID", initValue.getPayModeID().accountID);
        parameters.put("guideUserID", initValue.getGuideUserID());
        parameters.put("productIDs", initValue.getProductIDs() == null ? "" : StringUtil.join(initValue.getProductIDs(),","));

        String url = ServerConfig.ApiUrls.getProductAmountsUrl();
        NetworkRequester networkRequester = new NetworkRequester();
        try {
            String jString = networkRequester.buildRequestBody(parameters);
            NetworkResponse3 networkRst = networkRequester.post(jString, url, 1);
            if (!networkRst.isSuccess()) {
                ToastUtil.showToast(networkRst.getContent());
                return data;
            }
            if (StringUtil.isEmpty(networkRst.getContent())) {
                ToastUtil.showToast(networkRst.getContent());
                return data;
            }
            JSONObject jsonObject = new JSONObject(networkRst.getContent());
            data[0] = ToastUtil.parseDouble(jsonObject.getString("productQty")); //销量
            data[1] = ToastUtil.parseDouble(jsonObject.getString("amount")); //销售额
            data[2] = ToastUtil.parseDouble(jsonObject.getString("profit")); //利润
            data[3] = 0; //固定为0
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * No state is held by this source apart from the helper, so reset has nothing to clear.
     */
    @Override
    public void reset(String aOrderBy) {
    }


    /**
     * Fetches one page of orders and returns their count together with their order numbers quoted
     * and comma-joined; for example, orders A1 and B2 give (2, "'A1','B2'"). sqlWhere is not sent.
     */
    @Override
    public Pair<Integer, String> queryIdList(String sqlWhere, ReportParams params) {
        String transactionOrderIDs = "";
        int count = 0;
        StringBuilder stringBuilder = new StringBuilder();

        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("start", params.start);
        parameters.put("end", params.end);
        parameters.put("employeeID", params.employeeID);
        parameters.put("page", params.page);
        parameters.put("limit", params.limit);
        parameters.put("paySales", params.paySales);
        parameters.put("payModeID", params.payModeID);
        parameters.put("guideUserID", params.guideUserID);
        parameters.put("productIDs", params.productIDs == null ? "" : StringUtil.join(params.productIDs,","));

        String url = ServerConfig.ApiUrls.getOrderIdListUrl();
        NetworkRequester networkRequester = new NetworkRequester();
        try {
            String jString = networkRequester.buildRequestBody(parameters);
            NetworkResponse3 networkRst = networkRequester.post(jString, url, 1);
            if (!networkRst.isSuccess()) {
                ToastUtil.showToast(networkRst.getContent());
                // A failed request returns (0, "").
                return new Pair<>(count, transactionOrderIDs);
            }
            ArrayList<Map<String, String>> ret = JsonParser.parseList(networkRst.getContent());
            if (ret == null) {
                return new Pair<>(count, transactionOrderIDs);
            }

            count = ret.size();
            String strAtom = "";

            for (int i = 0; i < ret.size(); i++) {
                Map orderMap = ret.get(i);
                // The first order number has no leading comma, and each later one starts with one.
                if (i == 0) {
                    strAtom = "'" + orderMap.get("sOrderNo") + "'" ;//返回订单号
                } else {
                    strAtom = ",'" + orderMap.get("sOrderNo") + "'" ;//返回订单号
                }
                stringBuilder.append(strAtom);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The string is built after the try block, so an exception still returns whatever was
        // appended before it.
        transactionOrderIDs = stringBuilder.toString();
        return new Pair<>(count, transactionOrderIDs);
    }
}
