/*
 * Turns a server product report into display rows. queryReport builds a request from the report's
 * date range, employee and sort options, sends it to either the full or the paged report URL,
 * parses the JSON list, and formats each item into a string map keyed by SizeSelection's
 * constants. The shared SizeSelection supplies the report type, page size and name key, and
 * receives the has-more flag after each paged load. The SQL and database setters do nothing here,
 * so this source fits the same interface as the SQLite one.
 */
package com.ixsalia.report.models.dispatch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportParams;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.ixsalia.vip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetworkProductReport implements ProductReportSource {

    /**
     * Used only to resolve localized strings and to pass to the formatting helpers.
     */
    private Context context;
    /**
     * Supplies the report type, name key and page size, and is told whether more pages exist.
     */
    private SizeSelection pageCallback;

    public NetworkProductReport(Context context, SizeSelection pageCallback) {
        this.context = context;
        this.pageCallback = pageCallback;
    }

    @Override
    public ArrayList<HashMap<String, String>> queryReport(ReportParams params, ReportInitValueEntity valueEntity) {
        ArrayList<HashMap<String, String>> datas = new ArrayList<>();

        // Starts as the page limit, so an empty limit also counts as a full download below.
        String keyword = params.limit;
        HashMap<String, Object> requestData = new HashMap<>();
        requestData.put("start", valueEntity.getStart());
        requestData.put("end", valueEntity.getEnd());
        requestData.put("employeeID", valueEntity.getUserID());
        // Paged loads send page and limit; a full load sends neither and blanks keyword.
        if (!params.loadAll) {
            requestData.put("page", params.page);
            requestData.put("limit", params.limit);
        } else {
            //无限上下拉加载数据时，使用keyword去判断是否下拉刷新数据，需要为空;分页加载数据时，不能为空，否则会认为是下载全部
            keyword = "";
        }
        // True for a full load or an empty limit; in that case the has-more flag is left
        // untouched.
        boolean isDownLoadData = keyword.length() == 0;
        requestData.put("orderBy", params.orderBy);
        requestData.put("showType", params.showType);
        //请求数据
        NetworkRequester networkRequester = new NetworkRequester();
        NetworkResponse3 result = null;
        try {
            Map<String, String> params_ = networkRequester.toParams(requestData);
            String url=(params.loadAll)?(ApiUrls.INSTANCE.getProductReportAllUrl()):(ApiUrls.INSTANCE.getProductReportPagedUrl());
            result = networkRequester.request(params_, url, 1);
            if (result.isSuccess()){
                ArrayList<Map<String, String>> reportProducts = JsonParser.parseList(result.getData());
                if (reportProducts != null) {
                    if (!isDownLoadData) {
                        // A full page means more may follow: with a page size of 20, 20 items set
                        // it true and 15 set it false.
                        pageCallback.setHasMore(reportProducts.size() >= pageCallback.getPageSize());
                    }

                    //解析数据
                    String Id = null;
                    String Name = null;
                    String Qty = null;
                    String Amount = null;
                    String Profit = null;
                    String ProfitPercentage = null;
                    String Color = null;
                    String ColorName= null;
                    String Size = null;
                    for (Map<String, String> reportProduct : reportProducts) {
                        HashMap<String, String> data = new HashMap<>();
                        Id = reportProduct.get("id");
                        Name = reportProduct.get("name");
                        Qty = reportProduct.get("qty");
                        Amount = reportProduct.get("amount");
                        Profit = reportProduct.get("profit");
                        ProfitPercentage = reportProduct.get("profit_percentage");
                        Color = reportProduct.get("color");
                        ColorName = reportProduct.get("colorName");
                        Size = reportProduct.get("size");


                        String name = Name;
                        // In the type 1 report, the item with id "500000" is shown under the
                        // localized pos_no_type text instead of its own name.
                        if (pageCallback.getType() == 1 && "500000".equals(Id)) {
                            name = context.getString(R.string.pos_no_type);
                        }
                        data.put("name", name);
                        // The name is stored twice, under "name" and under the key the page
                        // callback asks for.
                        data.put(pageCallback.getNameKey(), name);

                        String qty = ToastUtil.formatAmountString(context, Qty, false);
                        data.put(SizeSelection.QTY_KEY, qty);

                        String amount = RootApplication.getCachedToken() + ToastUtil.formatAmountString(context, Amount, true);
                        data.put(SizeSelection.AMOUNT_KEY, amount);

                        String profit = RootApplication.getCachedToken() + ToastUtil.formatAmountString(context, Profit, true);
                        data.put(SizeSelection.PROFIT_KEY, profit);

                        // The server sends a fraction, so 0.25 is scaled to 25 before formatting
                        // and gets a trailing percent sign.
                        String profitPercentage = ToastUtil.formatNumber(StringUtil.toDouble(ProfitPercentage) * 100, true, false, RootApplication.dbVersion) + "%";
                        data.put(SizeSelection.PROFIT_PERCENTAGE_KEY, profitPercentage);

                        // Only the type 0 report fills color and size, using the localized none
                        // text for empty values; other types still get both keys as empty strings.
                        if(pageCallback.getType() == 0) {
                            String color = TextUtils.isEmpty(ColorName) ? context.getString(R.string.none) : ColorName;
                            data.put(SizeSelection.COLOR_KEY, color);
                            String size = TextUtils.isEmpty(Size) ? context.getString(R.string.none) : Size;
                            data.put(SizeSelection.SIZE_KEY, size);
                        }else{
                            data.put(SizeSelection.COLOR_KEY, "");
                            data.put(SizeSelection.SIZE_KEY, "");
                        }
                        datas.add(data);
                    }
                }
            }else{
                // On a failed response the data is shown as a toast message and no rows are added.
                ToastUtil.showToast((CharSequence) result.getData());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return datas;
    }

    /**
     * Has no effect for the network source.
     */
    @Override
    public void setSql(String sql) {
    }

    @Override
    public void setDatabase(SQLiteDatabase database) {
    }
}
