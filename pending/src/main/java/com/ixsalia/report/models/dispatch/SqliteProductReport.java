/*
 * Builds product report rows from a local SQLite query. The caller must first hand over the SQL
 * text and database through setSql and setDatabase; queryReport then runs the query, tells the
 * shared SizeSelection whether a full page came back, and formats each row into the same string
 * keys the network source uses. The cursor is closed before the list is returned.
 */
package com.ixsalia.report.models.dispatch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportParams;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.vip.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SqliteProductReport implements ProductReportSource {

    private SizeSelection pageCallback;
    private Context context;
    /**
     * Complete query text, run as is with no bind arguments; it decides paging, sorting and which
     * columns exist.
     */
    private String sql;
    private SQLiteDatabase database;

    public SqliteProductReport(Context context, SizeSelection pageCallback) {
        this.context = context;
        this.pageCallback = pageCallback;
    }

    @Override
    public ArrayList<HashMap<String, String>> queryReport(ReportParams params, ReportInitValueEntity valueEntity) {
        ArrayList<HashMap<String, String>> datas = new ArrayList<>();

        // Paging is inferred only from the limit: an empty limit means a full load, which leaves
        // the has-more flag alone.
        boolean isDownLoadData = params.limit.length() == 0;
        Cursor CurTemp= database.rawQuery(sql, null);
        // The timer starts after rawQuery, so the logged time covers only getCount.
        long llTempTime=System.currentTimeMillis();
        int cursorCount = CurTemp.getCount();

        ToastUtil.log("查询数据耗时：" + (System.currentTimeMillis() - llTempTime));
        ToastUtil.log("查询的SQL语句：" + sql);
        //取数
        if(!isDownLoadData){
            // With a page size of 20, 20 rows set has-more true and 12 set it false.
            pageCallback.setHasMore(cursorCount >= pageCallback.getPageSize());
        }
        boolean param_int_flag=true;
        int ID_index = -1;//分类ID
        int Name_index = -1;//分类名称
        int Qty_index = -1;//总数量
        int Amount_index = -1;//总售价
        int Profit_ndex = -1;//总毛利
        int ProfitPercentage_index = -1;//毛利率
        int Color_index = -1;//规格值ID
        int Size_index = -1;//规格名称ID
        int ColorName_index = -1;//规格值名称
        while (CurTemp.moveToNext()) {
            HashMap<String, String> data = new HashMap<>();
            // Column indexes are looked up once, on the first row, and reused for all later rows.
            if (param_int_flag) {
                param_int_flag = false;
                ID_index = CurTemp.getColumnIndex("id");
                Name_index = CurTemp.getColumnIndex("name");
                Qty_index = CurTemp.getColumnIndex("qty");
                Amount_index = CurTemp.getColumnIndex("amount");
                Profit_ndex = CurTemp.getColumnIndex("profit");
                ProfitPercentage_index = CurTemp.getColumnIndex("profit_percentage");
                // Color, size and color name columns are only looked up for the type 0 report.
                if(pageCallback.getType() == 0){
                    Color_index = CurTemp.getColumnIndex("color");
                    Size_index = CurTemp.getColumnIndex("size");
                    ColorName_index = CurTemp.getColumnIndex("colorName");
                }
            }
            String name = CurTemp.getString(Name_index);
            // In the type 1 report, a row whose id is 500000 is shown under the localized
            // pos_no_type text.
            if(pageCallback.getType() == 1 && CurTemp.getInt(ID_index) == 500000){
                name = context.getString(R.string.pos_no_type);
            }
            data.put("name", name);
            data.put(pageCallback.getNameKey(), name);
            double qty = CurTemp.getDouble(Qty_index);
            data.put(SizeSelection.QTY_KEY, ToastUtil.formatAmount(context, qty, false));
            double amount = CurTemp.getDouble(Amount_index);
            data.put(SizeSelection.AMOUNT_KEY, RootApplication.getCachedToken() +  ToastUtil.formatAmount(context, amount, true));
            double profit = CurTemp.getDouble(Profit_ndex);
            data.put(SizeSelection.PROFIT_KEY, RootApplication.getCachedToken() + ToastUtil.formatAmount(context, profit, true));
            double profitPercentage = CurTemp.getDouble(ProfitPercentage_index);
            // The stored ratio is multiplied by 100, so 0.125 becomes 12.5 before formatting and
            // gets a trailing percent sign.
            data.put(SizeSelection.PROFIT_PERCENTAGE_KEY, ToastUtil.formatNumber(profitPercentage*100,true,false, RootApplication.dbVersion)+"%");

            // Type 0 copies color name and size as the cursor returns them; other types still get
            // both keys as empty strings.
            if(pageCallback.getType() == 0) {
                CurTemp.getInt(Color_index);
                String color = CurTemp.getString(ColorName_index);
                String size = CurTemp.getString(Size_index);
                data.put(SizeSelection.COLOR_KEY, color);
                data.put(SizeSelection.SIZE_KEY, size);
            }else{
                data.put(SizeSelection.COLOR_KEY, "");
                data.put(SizeSelection.SIZE_KEY, "");
            }
            datas.add(data);
        }
        // Closed once all rows are read; an empty result gives an empty list.
        CurTemp.close();
        return datas;
    }

    @Override
    public void setSql(String sql) {
        this.sql = sql;
    }

    @Override
    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }
}
