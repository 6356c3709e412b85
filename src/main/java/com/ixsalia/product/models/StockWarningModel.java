/*
 * Maintains a stock warning flag in t_product.fSpareField1 (1 flagged, 0 clear) for active
 * products of the current shop. refreshStockWarnings takes each product's stock and recent sales
 * from listRecentSales and flags products whose stock covers fewer than three days of average
 * daily sales. It then broadcasts whether any were flagged and records the result on the db
 * helper. resetStockWarnings and saveWithWarningCleared clear the flag. The paging and search
 * methods set columns, where, order and limit on the inherited model state before calling query().
 */
package com.ixsalia.product.models;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import android.util.Log;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class StockWarningModel extends RetailProductBusinessModel{

    private static final String LOG_TAG = StockWarningModel.class.getSimpleName();

    public StockWarningModel(Context context) {
        super(context);
    }

    /**
     * 所有警告状态复位
     *
     * @return 是否更新成功
     */
    public boolean resetStockWarnings() {
        // The flagged ids are joined with commas into the in-list, so ids 12 and 15 give _id in
        // (12,15). Only this shop's active rows are reset.
        List<String> allWarningingProductIds = listWarningProductIds();
        setValue("fSpareField1", "0");

        setUpdateWhere(" nShopID=? and _id in (" + StringUtil.join(",", allWarningingProductIds) + ") and ( nProductStatus=600001 or nProductStatus=600002 )", new String[]{getShopId()});
        return super.update();
    }

    /**
     * 取到最近一周的销售记录.
     *
     * @return 产品及其近期销量
     */
    public List<ProductEntity> listRecentSales() {
        //得到今天
        Time today = new Time();
        today.setToNow();
        long endDateTime = System.currentTimeMillis();
        //六天前
        today.monthDay -= 6;
        long beginDateTime = today.normalize(false);
        ArrayList<ProductEntity> productList = new ArrayList<>();

        String sql = buildRecentSalesSql();

        SQLiteDatabase database = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        // Reads through the IxsaliaConnection database, not the model's query settings, so columns
        // arrive in the order of buildRecentSalesSql's select list.
        Cursor c = database.rawQuery(sql + "", null);
        if (null != c) {
            while (c.moveToNext()) {
                // refreshStockWarnings depends on this mapping. quantity holds nStockQty, the
                // stock on hand. price holds the quantity sold in the window, which is 0
                // when nothing sold.
                final ProductEntity product = new ProductEntity.ProductEntityBuilder(c.getLong(0), c.getString(1), c.getString(2)).barcode(c.getString(3))
                        .qty(c.getDouble(4))
                        .price(c.getDouble(5)).build();
                productList.add(product);
            }
            c.close();
        }
        return productList;
    }

    public String buildRecentSalesSql() {
        Time today = new Time();
        today.setToNow();
        long endDateTime = System.currentTimeMillis();
        //六天前
        today.monthDay -= 6;
        // normalize turns the date set back by six days, with month and year carried as needed,
        // into milliseconds. Because setToNow keeps the current clock time, the window runs from
        // six days before now up to now.
        long beginDateTime = today.normalize(false);

        StringBuffer strSqlStockWarning = new StringBuffer();
        strSqlStockWarning.append("select t_product._id id,t_product.sProductName name,sSpareField5 name2,sBarcode,nStockQty,ifnull(qtys,0) qty");
        // The left join keeps products with no sales in the window, and ifnull turns their missing
        // total into 0.
        strSqlStockWarning.append(" from t_product left join(");
        strSqlStockWarning.append("select nProductID,sum(nProductQty) qtys ");
        strSqlStockWarning.append("from ");
        strSqlStockWarning.append("t_productdoc tpd ");
        strSqlStockWarning.append(" where ");
        if (beginDateTime > 0 || endDateTime > 0) {
            strSqlStockWarning.append(" tpd.nDatetime>=").append(beginDateTime).append(" and " + "tpd.nDatetime<=").append(endDateTime).append(" and ");
        }
        // Only documents of transaction type 100001 for this shop that are not flagged deleted are
        // summed per product.
        strSqlStockWarning.append(" tpd.nProductTransacType =100001 and tpd.nShopId=").append(getShopId()).append(" and (tpd.nDeletionFlag is null or tpd.nDeletionFlag<>1) ");
        strSqlStockWarning.append(" group by nProductID");
        strSqlStockWarning.append(" ) productdoc");

        strSqlStockWarning.append(" on t_product._id = productdoc.nProductID ");
        strSqlStockWarning.append(" where (t_product.nProductStatus=600002 or t_product.nProductStatus=600001)");
        strSqlStockWarning.append(" and t_product.nShopID=").append(getShopId());
        return strSqlStockWarning.toString();
    }

    /**
     * 清除产品的库存警告状态
     *
     * @param bigProductId 产品ID
     * @return 是否更新成功
     */
    public boolean saveWithWarningCleared(String bigProductId) {
        // After a successful clear, the product is synced only when the network is available and
        // the sync mode is 0. A failed update returns false without syncing.
        setValue("fSpareField1", "0");
        setUpdateProductId(bigProductId);
        boolean result = super.update();
        if (result) {
            if (NetworkUtil.isNetworkAvailable(mContext)) {
                if(LQKConfiguration.getInstance().getSyncMode() == 0){
                    DbSyncUtil.Companion.syncProduct(StringUtil.parseLong(bigProductId));
                }
            }
        }
        return result;
    }

    /**
     * 获取所有状态为警告的产品ID
     *
     * @return ids集合
     */
    public List<String> listWarningProductIds() {

        setColumns("_id");
        setWhere("nShopID=?  and ( nProductStatus=600001 or nProductStatus=600002 ) and (fSpareField1=1)"
                , new String[]{getShopId()});

        //查询
        final Cursor c = query();
        List<String> ids = new ArrayList<>();
        if (null != c) {
            while (c.moveToNext()) {
                // Ids are read as long and returned as text, ready for the in-list built by
                // resetStockWarnings.
                ids.add(String.valueOf(c.getLong(0)));
            }
            c.close();
        }
        return ids;
    }

    public void refreshStockWarnings() {
        //获取最近一周的销售情况
        List<ProductEntity> recentSales = listRecentSales();

        //设置库存状态
        beginTransaction();
        boolean bHasWarning = false;
        for (ProductEntity recentSale : recentSales) {
            // Here quantity is stock on hand and price is units sold, so this gives whole days of
            // stock at a daily rate of sold / 7. Example: stock 10 with 35 sold gives 10 / 5 = 2,
            // which is flagged; stock 20 gives 4, which is not. With 0 sold, positive stock gives
            // infinity and 0 stock gives NaN, neither flagged, while negative stock gives negative
            // infinity, which is flagged.
            double mean = Math.floor(recentSale.getQuantity() / (recentSale.getPrice() / 7.0));
            if (mean <= 2) {
                bHasWarning = true;
                // This loop only sets flags and never clears them, so a product stays flagged
                // until resetStockWarnings or saveWithWarningCleared runs.
                setValue("fSpareField1", "1");
                // The update targets the _id that listRecentSales read as column 0.
                setUpdateRowId(recentSale.getID());
                super.update();
            }
        }

        //广播是否有库存警告
        Intent intent = new Intent();
        // Receivers of the STOCK_WARING_RECEIVER action get bHasWarning, which is true when this
        // pass flagged at least one product.
        intent.putExtra("bHasWarning", bHasWarning);
        intent.setAction("STOCK_WARING_RECEIVER");
        mContext.sendBroadcast(intent);

        //库存警告状态更改
        RootApplication.getDbHelper().setStockWarning(bHasWarning);
        // The broadcast and the db helper update both happen before the transaction is committed.
        setTransactionSuccessful();
        endTransaction();
        Log.e(LOG_TAG, "end  setStockWarning");

    }

    /**
     * 查询库存预警产品
     *
     * @param pageSize  每页数量
     * @param PageIndex 页索引
     * @return 库存预警产品
     */
    public List<ProductEntity> listWarningPage(int pageSize, int PageIndex) {
        List<ProductEntity> productEntitys = new ArrayList<>();
        // buildWarningPageSql is called for the columns, where clause, order and limit it sets on
        // this instance; query() then runs with those settings.
        try {

            //配置查询
            String querySql = buildWarningPageSql(pageSize, PageIndex);

            //查询
            Cursor c = query();


            // Column indexes follow buildWarningPageSql: 0 id, 1 name, 2 barcode, 4 sale price
            // used as price, and 6 sSpareField5 as the third builder argument.
            if (null != c) {
                while (c.moveToNext()) {

                    //构建ProductEntity类
                    final ProductEntity product = new ProductEntity.ProductEntityBuilder(c.getLong(0), c.getString(1), c.getString(6))
                            .barcode(c.getString(2))
                            .price(c.getDouble(4))
                            .build();

                    //添加到list
                    productEntitys.add(product);
                }
                c.close();
            }
        } catch (Exception e) {
            // Any exception empties the list, so the caller gets either the rows read or nothing.
            productEntitys.clear();
            e.printStackTrace();
        }
        return productEntitys;
    }

    /**
     * 构建查询库存预警的sql语句
     *
     * @param pageSize  每页数量
     * @param PageIndex 页索引
     */
    public String buildWarningPageSql(int pageSize, int PageIndex) throws Exception {

        //配置查询字段
        setColumns("_id,sProductName,sBarcode,fStockPrice,fSalePrice,nStockQty,sSpareField5");

        //配置条件
        setWhere("nShopID= " + getShopId() + " and ( nProductStatus=600001 or nProductStatus=600002 ) and (fSpareField1=1)",
                new String[]{});

        // The shop id is placed in the where text, so the bound arguments are empty. Paging
        // example: pageSize 15 and PageIndex 3 give limit 45,15.
        setOrderBy(buildOrderBy(2));

        //分页设置
        setLimit(PageIndex * pageSize + "," + pageSize);

        //构建查询sql
        return buildQuerySql();
    }

    /**
     * fSalePrice is bound as text and matched for equality against the sale price. Results are
     * paged like the warning list and also carry stock price and quantity.
     */
    public ArrayList<ProductEntity> listProductsBySalePrice(String fSalePrice, int pageSize, int PageIndex) {
        //配置查询字段
        setColumns("_id,sProductName,sBarcode,fStockPrice,fSalePrice,nStockQty,sSpareField5");

        //配置条件
        setWhere("nShopID=?  and ( nProductStatus=600001 or nProductStatus=600002 ) and (fSalePrice= ? )",
                new String[]{getShopId(), fSalePrice});

        //排序
        setOrderBy(buildOrderBy(2));

        //分页设置
        setLimit(PageIndex * pageSize + "," + pageSize);

        //查询
        Cursor c = query();
        final ArrayList<ProductEntity> productEntityArrayList = new ArrayList<>();
        if (null != c) {
            while (c.moveToNext()) {

                //构建ProductEntity类
                final ProductEntity product = new ProductEntity.ProductEntityBuilder(c.getLong(0), c.getString(1), c.getString(6)).barcode(c.getString(2))
                        .stockPrice(c.getDouble(3))
                        .price(c.getDouble(4))
                        .qty(c.getDouble(5))
                        .build();
                //添加到集合
                productEntityArrayList.add(product);
            }
            c.close();
        }
        return productEntityArrayList;
    }

    /**
     * queryString is used as the LIKE pattern for name, sText and barcode exactly as passed, so it
     * must contain its own % wildcards to match parts of a value.
     */
    public ArrayList<ProductEntity> searchProducts(String queryString, int pageSize, int pageIndex) {
        //配置查询字段
        setColumns("_id,sProductName,sBarcode,fStockPrice,fSalePrice,nStockQty,sSpareField5");

        //配置条件
        setWhere("nShopID=?  and ( nProductStatus=600001 or nProductStatus=600002 )"
                        + " and (sProductName like ?  or sText like ? "
                        + "or sBarcode like ? )",
                new String[]{getShopId(), queryString, queryString, queryString});

        //排序
        setOrderBy(buildOrderBy(1));

        //分页设置
        setLimit(pageIndex * pageSize + "," + pageSize);

        //查询
        final Cursor c = query();
        final ArrayList<ProductEntity> productEntityArrayList = new ArrayList<>();
        if (null != c) {
            while (c.moveToNext()) {

                //构建ProductEntity类
                final ProductEntity product = new ProductEntity.ProductEntityBuilder(c.getLong(0), c.getString(1), c.getString(6)).barcode(c.getString(2))
                        .price(c.getDouble(4))
                        .qty(c.getDouble(5))
                        .build();
                //添加到集合
                productEntityArrayList.add(product);
            }
            c.close();
        }
        return productEntityArrayList;
    }

}
