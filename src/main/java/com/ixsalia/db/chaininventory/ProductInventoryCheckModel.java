/*
 * Backs a stock-count sheet with SQLite queries and writes against its detail rows
 * (t_chain_inventory_order_detail, read as tci), keyed by the sheet id passed as relatedId and by
 * the current shop. Each paged list, search and count method pairs an SQL builder with an args
 * builder whose strings must match the builder's ? placeholders in order. Each reads cursor
 * columns by position into ProductSku objects, taking color and size names from t_string through
 * t_product_ext1. insertStockRecord adds a product to the sheet, updateStockRecord saves draft
 * quantities and markStatusUpdated puts a status of 1 on a row, which moves its product from the
 * nStatus=0 queries for the sheet to the not-in queries for the rest. confirmInventory reads every
 * nStatus=0 row of a sheet inside one transaction and applies each counted difference to product
 * stock, writing count, order and stock change records.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductSku;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.db.model.ChainInventoryOrderDetailModel;
import com.ixsalia.db.model.GuiderUserDao;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 盘点单据详情数据:查询商品,添加盘点商品,更新盘点数量,确认盘点
 * <p>
 * 要注意,这个表中nStatus 0标示未盘点 1标示已盘点
 * 在这里面,查询商品是从nStatus=0中查询
 */
public class ProductInventoryCheckModel extends ChainInventoryOrderDetailModel {
    /**
     * Column descriptors named after the fields of the detail rows that the queries read as tci
     * and that putValue writes; the SQL in this class is written as raw strings rather than built
     * from these descriptors.
     */
    public static final SqlModel.Column<Long> ID  = SqlModel.Column.longColumn("_id");
    public static final SqlModel.Column<Long> SHOP_ID                                  = SqlModel.Column.longColumn("nShopID");
    public static final SqlModel.Column<Long> COMPANY_ID                               = SqlModel.Column.longColumn("nCompanyID");
    public static final SqlModel.Column<Long> AREA_ID                                  = SqlModel.Column.longColumn("nAreaID");
    public static final SqlModel.Column<Long> WAREHOUSE_ID                             = SqlModel.Column.longColumn("nWarehouseID");
    public static final SqlModel.Column<Long> RELATED_ID                               = SqlModel.Column.longColumn("nRelatedID");
    public static final SqlModel.Column<Long> PRODUCT_ID                               = SqlModel.Column.longColumn("nProductID");
    public static final SqlModel.Column<Long> USER_ID                                  = SqlModel.Column.longColumn("nUserID");
    public static final SqlModel.Column<String> USER_NAME                              = SqlModel.Column.stringColumn("sUserName");
    public static final SqlModel.Column<Integer> STOCK_DIRECTION                       = SqlModel.Column.intColumn("nStockDirection");
    public static final SqlModel.Column<String> PRODUCT_NAME                           = SqlModel.Column.stringColumn("sProductName");
    public static final SqlModel.Column<Double> QUANTITY                               = SqlModel.Column.doubleColumn("fQuantity");
    public static final SqlModel.Column<Integer> INVENTORY_REASON                      = SqlModel.Column.intColumn("nInventoryReason");
    public static final SqlModel.Column<Double> STOCK_PRICE                            = SqlModel.Column.doubleColumn("fStockPrice");
    public static final SqlModel.Column<Double> STOCK_QUANTITY                         = SqlModel.Column.doubleColumn("fStockQuantity");
    public static final SqlModel.Column<Long> UNIT_ID                                  = SqlModel.Column.longColumn("nUnit");
    public static final SqlModel.Column<String> UNIT_NAME                              = SqlModel.Column.stringColumn("sUnitName");
    public static final SqlModel.Column<String> NOTE                                   = SqlModel.Column.stringColumn("sNote");
    public static final SqlModel.Column<Long> DATE_TIME                                = SqlModel.Column.longColumn("nDateTime");
    public static final SqlModel.Column<Long> OPERATION_TIME                           = SqlModel.Column.longColumn("nOperationTime");
    public static final SqlModel.Column<Long> IS_ACTIVE                                = SqlModel.Column.longColumn("nIsActive");
    public static final SqlModel.Column<String> PLATFORM                               = SqlModel.Column.stringColumn("sPlatform");
    public static final SqlModel.Column<Long> STATUS                                   = SqlModel.Column.longColumn("nStatus");
    public static final SqlModel.Column<Long> UPDATE_FLAG                              = SqlModel.Column.longColumn("nUpdateFlag");
    public static final SqlModel.Column<Long> IS_UPDATED                               = SqlModel.Column.longColumn("nIsUpdated");
    public static final SqlModel.Column<String> SPARE_TEXT_FIELD1                      = SqlModel.Column.stringColumn("sSpareField1");
    public static final SqlModel.Column<String> SPARE_TEXT_FIELD2                      = SqlModel.Column.stringColumn("sSpareField2");
    public static final SqlModel.Column<String> SPARE_TEXT_FIELD3                      = SqlModel.Column.stringColumn("sSpareField3");
    public static final SqlModel.Column<String> SPARE_TEXT_FIELD4                      = SqlModel.Column.stringColumn("sSpareField4");
    public static final SqlModel.Column<String> SPARE_TEXT_FIELD5                      = SqlModel.Column.stringColumn("sSpareField5");
    public static final SqlModel.Column<Long> SPARE_NUMBER_FIELD1                      = SqlModel.Column.longColumn("nSpareField1");
    public static final SqlModel.Column<Long> SPARE_NUMBER_FIELD2                      = SqlModel.Column.longColumn("nSpareField2");
    public static final SqlModel.Column<Long> SPARE_NUMBER_FIELD3                      = SqlModel.Column.longColumn("nSpareField3");
    public static final SqlModel.Column<Long> SPARE_NUMBER_FIELD4                      = SqlModel.Column.longColumn("nSpareField4");
    public static final SqlModel.Column<Long> SPARE_NUMBER_FIELD5                      = SqlModel.Column.longColumn("nSpareField5");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_FIELD1                   = SqlModel.Column.doubleColumn("fSpareField1");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_FIELD2                   = SqlModel.Column.doubleColumn("fSpareField2");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_FIELD3                   = SqlModel.Column.doubleColumn("fSpareField3");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_FIELD4                   = SqlModel.Column.doubleColumn("fSpareField4");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_FIELD5                   = SqlModel.Column.doubleColumn("fSpareField5");

    static {
        final Collection<SqlModel.Column<?>> columns = new ArrayList<>();
        columns.add(SHOP_ID);
        columns.add(ID);
        columns.add(COMPANY_ID);
        columns.add(AREA_ID);
        columns.add(WAREHOUSE_ID);
        columns.add(RELATED_ID);
        columns.add(PRODUCT_ID);
        columns.add(USER_ID);
        columns.add(USER_NAME);
        columns.add(STOCK_DIRECTION);
        columns.add(PRODUCT_NAME);
        columns.add(INVENTORY_REASON);
        columns.add(QUANTITY);
        columns.add(STOCK_PRICE);
        columns.add(STOCK_QUANTITY);
        columns.add(UNIT_ID);
        columns.add(UNIT_NAME);
        columns.add(NOTE);
        columns.add(DATE_TIME);
        columns.add(OPERATION_TIME);
        columns.add(IS_ACTIVE);
        columns.add(PLATFORM);
        columns.add(STATUS);
        columns.add(UPDATE_FLAG);
        columns.add(IS_UPDATED);
        columns.add(SPARE_TEXT_FIELD1);
        columns.add(SPARE_TEXT_FIELD2);
        columns.add(SPARE_TEXT_FIELD3);
        columns.add(SPARE_TEXT_FIELD4);
        columns.add(SPARE_TEXT_FIELD5);
        columns.add(SPARE_NUMBER_FIELD1);
        columns.add(SPARE_NUMBER_FIELD2);
        columns.add(SPARE_NUMBER_FIELD3);
        columns.add(SPARE_NUMBER_FIELD4);
        columns.add(SPARE_NUMBER_FIELD5);
        columns.add(SPARE_DECIMAL_FIELD1);
        columns.add(SPARE_DECIMAL_FIELD2);
        columns.add(SPARE_DECIMAL_FIELD3);
        columns.add(SPARE_DECIMAL_FIELD4);
        columns.add(SPARE_DECIMAL_FIELD5);
        Collections.unmodifiableCollection(columns);
    }


    public ProductInventoryCheckModel(Context context) {
        super(context);

    }

    /**
     * 查询未加入盘点单(nStatus=0)的商品列表SQL,分页
     *
     * @param pageSize  页行数
     * @param pageIndex 第几页
     */
    public String productListSql(int pageSize, int pageIndex) {
        // Placeholders in order are pext.nShopID, tp.nShopID, then the subquery's nRelatedID and
        // nShopID, which is the order productListArgs returns. Stock is summed per tp._id because
        // of the group by. Products whose nProductStatus is 600003 are left out, as are products
        // with an nStatus=0 row on this sheet, so a product whose rows all have nStatus 1 is
        // listed again. Color and size come from t_string through nSpareField8 and nSpareField9;
        // the left joins give nulls when either is missing. The offset is pageIndex*pageSize:
        // pageSize 20 and pageIndex 2 give "limit 40,20", rows 41 to 60, so pageIndex starts at 0.
        return "select tp._id productID,tp.sProductName productName,tp.sBarcode productBarcode,ifnull(sum(tp.nStockQty),0)  oldStockQuantity, " +
                " color._id colorID, " +
                " color.sFieldValue colorValue,color.sFieldName colorName, size._id sizeID, size.sFieldValue sizeValue " +
                " from t_product tp " +
                " left join t_product_ext1 pext on pext._id=tp._id " +
                " and pext.nShopID=? " +
                " left join ( select _id,sFieldName,sFieldValue from t_string " +
                " where  t_string.nShopID= " + getShopId() + ") color " +
                "on color._id= pext.nSpareField8 " +
                "left join (  select _id,sFieldName,sFieldValue from t_string where  t_string.nShopID= " + getShopId() + ") size on size._id= pext.nSpareField9 " +
                "where  tp.nProductStatus<>600003 " +
                " and  tp.nShopID=? and tp._id " +
                "  not in " +
                " ( " +
                "    select  tci.nProductID from  t_chain_inventory_order_detail tci where  tci.nRelatedID=? and tci.nShopID=? " +
                " and tci. nStatus=0" +
                " ) " +
                "group by tp._id " +
                "limit " + pageIndex * pageSize + "," + pageSize;
    }

    /**
     * 查询盘点详情列表,按页数和行数
     *
     * @param pageSize  页行数
     * @param pageIndex 第几页
     */
    @NotNull
    public List<ProductSku> queryCheckDetails(int pageSize, int pageIndex, long relatedId) {
        final List<ProductSku> orderProductSkus = new ArrayList<>();

        // checkDetailArgs returns shop, shop, sheet id, shop, which fills productCheckSql's
        // tci.nShopID, pext.nShopID, tci.nRelatedID and tp.nShopID in that order.
        final Cursor productGroupCursor = getDatabase().rawQuery(productCheckSql(pageSize, pageIndex), checkDetailArgs(relatedId));

        // A null cursor leaves the list empty, so callers always get a non-null list.
        if (null != productGroupCursor) {

            while (productGroupCursor.moveToNext()) {
                // Columns follow productCheckSql's select list: 7 is color._id, 8 colorValue, 9
                // colorName, 10 size._id and 11 sizeValue; reordering that list breaks these
                // indexes.
                String colorName = productGroupCursor.getString(9);
                // A null or empty name, as the left join gives when the product has no color, is
                // replaced by the R.string.none text.
                if (TextUtils.isEmpty(colorName)) {
                    colorName = context.getString(R.string.none);
                }
                ColorInfo color = new ColorInfo(
                        productGroupCursor.getInt(8), colorName, false, true, productGroupCursor.getLong(7));
                String sizeName = productGroupCursor.getString(11);
                if (TextUtils.isEmpty(sizeName)) {
                    sizeName = context.getString(R.string.none);
                }
                // The size name comes from sizeValue (column 11), not from a name column, and its
                // id from column 10.
                SizeInfo size = new SizeInfo(sizeName, productGroupCursor.getLong(10), false, true, -1);
                // Column 3 here is the detail row's fStockQuantity, the stock recorded when the
                // product was counted, or 0 when null. It is not the product's live stock.
                double quantity = productGroupCursor.getDouble(3);
                ProductSku.Builder builder = new ProductSku.Builder();
                builder.setEnabled(true);
                builder.setCreateTime(productGroupCursor.getLong(0));//商品ID
                builder.setName(productGroupCursor.getString(1));//商品名称
                builder.setBarcode(productGroupCursor.getString(2));//条码
                // The value is passed through ToastUtil.formatDecimal with 3 and parsed back to a
                // double before it is stored.
                builder.setQuantity(Double.parseDouble(ToastUtil.formatDecimal(quantity, 3)));//产品数量
                builder.setId(productGroupCursor.getLong(4));//盘点复核表ID,用于update盘点数量
                builder.setPurchasePrice(Double.parseDouble(ToastUtil.formatDecimal(productGroupCursor.getDouble(5), 3)));//盘点数量
                builder.setCount(productGroupCursor.getInt(6));//盘点原因
                builder.setColor(color);
                builder.setSize(size);
                
                orderProductSkus.add(builder.build());
            }

            productGroupCursor.close();

        }
        return orderProductSkus;
    }

    /**
     * 查询盘点详情商品列表SQL
     *
     * @param pageSize  页行数
     * @param pageIndex 第几页
     */
    public String productCheckSql(int pageSize, int pageIndex) {
        // The WHERE filters on tci.nRelatedID and tci.nStatus, so the left join on the detail
        // table acts as an inner join. Only products with an nStatus=0 row on this sheet come
        // back. There is no group by, so each matching detail row gives one result row. Rows with
        // nProductStatus 600003 are dropped, and paging uses the same pageIndex*pageSize offset as
        // productListSql.
        return "select " +
                " tp._id productID,tp.sProductName productName,tp.sBarcode productBarcode,ifNull(tci.fStockQuantity,0) oldStockQuantity,tci._id," +
                "ifNull(tci.fQuantity ,0) fQuantity,tci.nInventoryReason, " +
                " color._id colorID, " +
                " color.sFieldValue colorValue,color.sFieldName colorName, size._id sizeID,  size.sFieldValue sizeValue from t_product tp " +
                " left join t_chain_inventory_order_detail tci on  tci.nProductID=tp._id and" +
                " tci.nShopID=? " +
                " left join t_product_ext1 pext on pext._id=tp._id " +
                " and pext.nShopID=? " +
                " left join ( select _id,sFieldName,sFieldValue from t_string " +
                " where  t_string.nShopID= " + getShopId() + ") color " +
                "on color._id= pext.nSpareField8 " +
                "left join (  select _id,sFieldName,sFieldValue from t_string where  t_string.nShopID= " + getShopId() + ") size on size._id= pext.nSpareField9 " +
                "where tp.nProductStatus<>600003 " +
                "and tci.nRelatedID=?" +
                " and  tp.nShopID=?" +
                " and tci.nStatus=0" +
                " limit " + pageIndex * pageSize + "," + pageSize;
    }

    /**
     * Order matches productListSql: pext.nShopID, tp.nShopID, the subquery's nRelatedID, then its
     * nShopID.
     */
    public String[] productListArgs(long relatedId) {
        return new String[]{getShopId(), getShopId(), relatedId + "", getShopId()};
    }

    /**
     * Holds the same values as productListArgs, but here they fill tci.nShopID, pext.nShopID,
     * tci.nRelatedID and tp.nShopID of productCheckSql.
     */
    public String[] checkDetailArgs(long relatedId) {
        return new String[]{getShopId(), getShopId(), relatedId + "", getShopId()};
    }

    /**
     * Three values for checkItemSql: tci.nShopID, tci.nRelatedID, tp.nShopID.
     */
    public String[] checkItemArgs(long relatedId) {
        return new String[]{getShopId(), relatedId + "", getShopId()};
    }

    /**
     * 确认盘点:按盘点数量更新商品库存,保存盘点记录和库存变动记录
     *
     * @param relatedId 盘点单据的ID
     */
    public boolean confirmInventory(long relatedId) {
        // The transaction opened here is ended in the finally below. The four models are
        // resources, so Java closes them before the catch and finally blocks run.
        beginTransaction();
        try (ProductStockModel stockModel = new ProductStockModel(context);
             InventoryRecordModel recordModel = new InventoryRecordModel(context);
             StockOrderModel orderModel = new StockOrderModel(context);
             StockChangeModel stockChangeModel = new StockChangeModel(context)) {
            boolean success = true;
            // No paging: every nStatus=0 row of the sheet is read in one pass.
            Cursor cursor = getDatabase().rawQuery(checkItemSql(), checkItemArgs(relatedId));
            // With a null cursor, success stays true, so the transaction is marked successful even
            // though nothing was written.
            if (cursor != null) {
                // Both clocks start at the same millisecond, and one order number with prefix "PD"
                // is built from it and shared by every row of this confirmation.
                long recordTime = System.currentTimeMillis();
                long changeTime = System.currentTimeMillis();
                String orderNo = ToastUtil.createOrderNo("PD", new Date(recordTime));
                try {
                while (cursor.moveToNext()) {
                    // Each row gets its own times: starting at 1000, the first row uses 1001/1002,
                    // the second 1002/1004 and the third 1003/1006.
                    recordTime += 1;
                    changeTime += 2;
                    long productId = cursor.getLong(0);
                    String productName = cursor.getString(1);
                    //盘点数量
                    double checkQuantity = cursor.getDouble(5);
                    //商品库存数量
                    double stockQuantity = cursor.getDouble(3);
                    //盘点时记录的库存数量
                    double oldCheckQuantity = cursor.getDouble(9);
                    ProductSku.Builder builder = new ProductSku.Builder();
                    builder.setEnabled(true);
                    builder.setCreateTime(productId);//商品ID
                    builder.setName(productName);//商品名称
                    builder.setBarcode(cursor.getString(2));//条码
                    // At this point the quantity holds the current stock, so insertRecord below
                    // receives that value before it is overwritten with the difference.
                    builder.setQuantity(stockQuantity);//产品数量
                    builder.setId(cursor.getLong(4));//盘点复核表ID
                    builder.setPurchasePrice(cursor.getDouble(5));//盘点数量
                    builder.setCount(cursor.getInt(6));//盘点原因
                    builder.setSalePrice(cursor.getDouble(7));
                    builder.setCostPrice(cursor.getDouble(8));
                    ProductSku product = builder.build();
                    // The count is applied as a change, not written over the stock. With 10
                    // recorded at count time, 8 counted and stock now 12, the difference is -2 and
                    // stock becomes 10, which keeps movements made between counting and
                    // confirming.
                    double difference = checkQuantity - oldCheckQuantity;
                    boolean stockUpdated = stockModel.updateStockQuantity(stockQuantity + difference, productId);
                    boolean recordInserted = recordModel.insertRecord(product, orderNo, recordTime);
                    // saveOrder runs once per row, with that row's recordTime.
                    boolean orderSaved = orderModel.saveOrder(recordTime);
                    // The stock change entity carries the size of the difference, so -2 becomes 2,
                    // and the change type below gives the direction.
                    product.setQuantity(Math.abs(difference));
                    ProductEntity entity = product.toProductEntity();
                    //盘盈和盘亏使用不同的库存变动类型
                    if (difference > 0.0) {
                        stockChangeModel.addStockChange(entity, "100004", recordTime, changeTime);
                    } else {
                        stockChangeModel.addStockChange(entity, LQKConfiguration.getInstance().getStockLossType(), recordTime, changeTime);
                    }
                    // Success depends only on the stock update, record insert and order save; the
                    // result of addStockChange is not part of it. The first failing row stops the
                    // loop, and the remaining rows are not applied.
                    success = stockUpdated && recordInserted && orderSaved;
                    if (!success) {
                        break;
                    }
                }
                } finally {
                    // The cursor is closed even when a row throws, before the exception reaches
                    // the outer catch.
                    cursor.close();
                }
            }
            // Without setTransactionSuccessful, the transaction opened by beginTransaction is
            // ended without being marked successful.
            if (success) {
                setTransactionSuccessful();
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            endTransaction();
        } finally {
            // Runs on every path, including after the return inside the try.
            endTransaction();
        }
        return false;
    }

    /**
     * 查询未清点的商品列表,分页
     *
     * @param pageSize  页大小
     * @param pageIndex 第几页
     */
    @NotNull
    public List<ProductSku> queryProductList(int pageSize, int pageIndex, long relatedId) {
        final List<ProductSku> orderProductSkus = new ArrayList<>();

        // productListArgs fills the four placeholders of productListSql in order.
        final Cursor productGroupCursor = getDatabase().rawQuery(productListSql(pageSize, pageIndex), productListArgs(relatedId));

        if (null != productGroupCursor) {

            while (productGroupCursor.moveToNext()) {
                // The first ColorInfo argument is column 5, colorValue, read as an int. The last
                // argument is column 4, color._id, and the name is column 6.
                Integer colorID = productGroupCursor.getInt(5);
                //颜色名称
                String colorName = productGroupCursor.getString(6);

                if (TextUtils.isEmpty(colorName)) {
                    colorName = context.getString(R.string.none);
                }
                ColorInfo color = new ColorInfo(colorID, colorName, false, true, productGroupCursor.getLong(4));
                //尺码名称
                String sizeName = productGroupCursor.getString(8);
                if (TextUtils.isEmpty(sizeName)) {
                    sizeName = context.getString(R.string.none);
                }
                SizeInfo size = new SizeInfo(sizeName, productGroupCursor.getLong(7), false, true, -1);
                // Column 3 is the sum of nStockQty per product, or 0 when nothing is found.
                double quantity = productGroupCursor.getDouble(3);
                ProductSku.Builder builder = new ProductSku.Builder();
                // These rows come from products not yet on the sheet, so no detail id is set and
                // they are built disabled. The sheet queries build their rows enabled.
                builder.setEnabled(false);
                builder.setCreateTime(productGroupCursor.getLong(0));//商品ID
                builder.setName(productGroupCursor.getString(1));//商品名称
                builder.setBarcode(productGroupCursor.getString(2));//条码
                builder.setQuantity(Double.parseDouble(ToastUtil.formatDecimal(quantity, 3)));//数量
                builder.setColor(color);//颜色
                builder.setSize(size);//尺码

                orderProductSkus.add(builder.build());
            }

            productGroupCursor.close();
        }
        return orderProductSkus;
    }



    /**
     * 统计商品数量的查询参数
     *
     * @param isSearchAll 是否统计盘点单中的商品
     * @param relatedId   盘点单据的ID
     */
    public String[] countArgs(boolean isSearchAll, long relatedId) {
        // Both branches return the same array because each variant of countSql takes shop, sheet
        // id, shop in that order, although the two use them for different columns.
        return isSearchAll ? new String[]{getShopId(), relatedId + "", getShopId()}
                : new String[]{getShopId(), relatedId + "", getShopId()};
    }

    /**
     * True counts products with an nStatus=0 row on the sheet; false counts the products left out
     * of it. The result is 0 when the cursor is null or empty.
     */
    public int countProducts(boolean isSearchAll, long relatedId) {
        Cursor cursor = getDatabase().rawQuery(countSql(isSearchAll), countArgs(isSearchAll, relatedId));
        int result = 0;
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 草稿保存商品盘点数据
     *
     * @param product 盘点的商品
     */

    public boolean updateStockRecord(@NotNull ProductSku product) {
        // The user name is looked up through GuiderUserDao for the current user id, and the DAO is
        // closed before the values are staged.
        GuiderUserDao dao=new GuiderUserDao(context);
        String userName=dao.getUserName(getUserId());
        dao.close();
        putValue("nUserID", getUserId());
        putValue("sUserName", userName);
        putValue("sProductName", product.getName());
        putValue("fQuantity", product.getQuantity() + "");
        // fStockQuantity is written from getUnitPrice, while fQuantity comes from getQuantity and
        // the reason from getCount.
        putValue("fStockQuantity", product.getUnitPrice() + "");//现存数量，就是要更新的商品库存数量
        putValue("nInventoryReason", product.getCount() + "");//用库存数量中reason字段存储盘点原因
        // The row is found by the detail id carried in product.getId() plus the shop. The queries
        // fill that id from tci._id.
        setWhere("_id=? and nShopID=?", new String[]{product.getId() + "", getShopId()});
        // The direction compares getUnitPrice with getQuantity: 10 against 8 gives 300001, while 8
        // against 10, or two equal values, give 300002.
        putValue("nStockDirection", product.getUnitPrice() - product.getQuantity() > 0 ? 300001 + "" : 300002 + "");//盘点类型,库存方向
        return update();
    }

    /**
     * 增加商品到盘点单据详情
     *
     * @param product   盘点的商品
     * @param relatedId 盘点单据的ID
     */
    public boolean insertStockRecord(@NotNull ProductSku product,long relatedId) {
        // The detail _id is the current time in milliseconds, as text. Later updates and status
        // changes find the row by this value through product.getId().
        String detailId = System.currentTimeMillis() + "";
        GuiderUserDao dao=new GuiderUserDao(context);
        String userName=dao.getUserName(getUserId());
        dao.close();
        putValue("_id", detailId);
        // Company and area ids come from the shared preferences, not from the product.
        putValue("nCompanyID", DbCommonMethod.Companion.getPreferences().getCompanyId());
        putValue("nAreaID", DbCommonMethod.Companion.getPreferences().getAreaId());
        putValue("nRelatedID", relatedId + "");
        putValue("nUserID", getUserId());
        putValue("sUserName", userName);
        // The shop id is stored as the shop and the warehouse id.
        putValue("nShopID", getShopId());
        putValue("nWarehouseID", getShopId());
        // getCreateTime carries the product id, matching how the query methods put tp._id into
        // setCreateTime.
        putValue("nProductID", product.getCreateTime() + "");
        putValue("sProductName", product.getName());
        putValue("fQuantity", product.getQuantity() + "");
        putValue("nInventoryReason", product.getCount() + "");//盘点原因
        putValue("fStockQuantity", product.getUnitPrice() + "");//现存数量，就是要更新的商品库存数量
        // Same direction rule as updateStockRecord: unitPrice above quantity gives 300001,
        // otherwise 300002.
        putValue("nStockDirection", product.getUnitPrice() - product.getQuantity() > 0 ? 300001 + "" : 300002 + "");//盘点类型,库存方向
        return save();
    }


    /**
     * 查询搜索的商品商品列表
     *
     * @param matchKey  查询的关键字
     * @param pageSize  分页大小
     * @param pageIndex 第几页
     * @param relatedId 盘点单据的ID
     */
    @NotNull
    public List<ProductSku> searchProducts(@NotNull String matchKey, int pageSize, int pageIndex, long relatedId) {
        final List<ProductSku> orderProductSkus = new ArrayList<>();

        // Paging applies to the combined result of both halves of the union, after the name and
        // barcode filter.
        String sql=searchSql(pageSize, pageIndex);
        final Cursor productGroupCursor =

                getDatabase().rawQuery(sql, searchArgs( matchKey, relatedId));

        if (null != productGroupCursor) {

            while (productGroupCursor.moveToNext()) {

                // Columns follow searchSql's outer select: 9 color id, 10 colorValue (read as an
                // int here), 11 colorName, 12 size id and 13 sizeValue.
                Integer colorID= productGroupCursor.getInt(10);

                String colorName= productGroupCursor.getString(11);

                if (TextUtils.isEmpty(colorName)) {
                    colorName = context.getString(R.string.none);
                }
                ColorInfo color = new ColorInfo(colorID, colorName, false, true, productGroupCursor.getLong(9));

                String sizeName= productGroupCursor.getString(13);

                if (TextUtils.isEmpty(sizeName )) {
                    sizeName = context.getString(R.string.none);
                }
                SizeInfo size = new SizeInfo(sizeName , productGroupCursor.getLong(12), false, true, -1);

                //此商品是否存在以保存的单据中

                boolean isNew = productGroupCursor.getLong(6)==relatedId;

                double quantity = productGroupCursor.getDouble(3);
                ProductSku.Builder builder = new ProductSku.Builder();
                builder.setEnabled(isNew);
                builder.setCreateTime(productGroupCursor.getLong(0));//商品ID
                builder.setName(productGroupCursor.getString(1));//商品名称
                builder.setBarcode(productGroupCursor.getString(2));//条码
                // The quantity is stored as read, without the formatDecimal step the other list
                // methods apply.
                builder.setQuantity(quantity);//产品数量
                // orderDetailID is 0 for products not on the sheet, so those SKUs carry id 0 until
                // they are inserted.
                builder.setId(productGroupCursor.getLong(4));// 盘点复核表ID,用于update盘点数量
                builder.setPurchasePrice(productGroupCursor.getDouble(5));//盘点数量
                builder.setColor(color);
                builder.setSize(size);
                builder.setCount(productGroupCursor.getInt(7));//盘点原因
                

                orderProductSkus.add(builder.build());
            }

            productGroupCursor.close();
        }
        return orderProductSkus;
    }

    public String[] searchArgs(@NotNull String matchKey, long orderId) {
        // Eight values, in order: the first half's tci.nShopID, nRelatedID and tp.nShopID, then
        // the second half's tp.nShopID and the subquery's nRelatedID and nShopID, then the two
        // LIKE patterns. A key "ab" becomes "%ab%" and matches anywhere in a name or barcode; any
        // % or _ inside matchKey also acts as a LIKE wildcard.
        return new String[]{getShopId(), orderId + "", getShopId(), getShopId(), orderId + "", getShopId(), "%" + matchKey + "%", "%" + matchKey + "%" };
    }

    public String countSql(boolean isSearchAll) {
        // The true branch joins the detail table and counts products with an nStatus=0 row on the
        // sheet, the same set productCheckSql pages. The false branch counts products left out of
        // that set, the same set productListSql pages. Both skip nProductStatus 600003.
        return isSearchAll ? "select count(tp._id) totalNum from t_product tp " +
                "left join t_chain_inventory_order_detail tci on  tci.nProductID=tp._id and " +
                " tci.nShopID=? where" +
                " tp.nProductStatus<>600003 " +
                "and nRelatedID=? and tci.nStatus=0 " +
                "and  tp.nShopID=? "
                :
                "select count(tp._id) totalNum from t_product tp where tp.nProductStatus<>600003  and  tp.nShopID=? and tp._id" +
                        " not in " +
                        " (" +
                        " select  tci.nProductID from  t_chain_inventory_order_detail tci where  tci.nRelatedID=? and tci.nShopID=? " +
                        " and tci. nStatus=0" +
                        " )";
    }

    public String searchSql(int pageSize, int pageIndex) {
        // The first half lists products already on the sheet (nStatus=0) with their detail values.
        // The second half lists all other products with zeroed detail columns and summed stock,
        // grouped per product. The outer query filters both halves by name or barcode and pages
        // the result. pext.nShopID is concatenated into the string rather than bound, which leaves
        // eight placeholders; the outer column order 0 to 13 is what searchProducts reads by
        // index.
        return "select " +
                " productID, productName, productBarcode, oldStockQuantity,orderDetailID, fQuantity, nRelatedID," +
                "nInventoryReason, nStatus, " +
                "  colorID,  " +
                " colorValue, colorName,  sizeID,   sizeValue from ( select " +
                " tp._id productID,tp.sProductName productName,tp.sBarcode productBarcode,ifNull(tci.fStockQuantity,0) oldStockQuantity,tci._id  orderDetailID," +
                " ifNull(tci.fQuantity ,0) fQuantity,tci.nRelatedID, " +
                "tci.nInventoryReason ,tci.nStatus,  " +
                " color._id colorID, " +
                " color.sFieldValue colorValue,color.sFieldName colorName, size._id sizeID,  size.sFieldValue sizeValue " +
                "from t_product tp " +
                "left join t_chain_inventory_order_detail tci on  tci.nProductID=tp._id and" +
                " tci.nShopID=? " +
                " left join t_product_ext1 pext on pext._id=tp._id " +
                " and pext.nShopID= " + getShopId() +
                " left join ( select _id,sFieldName,sFieldValue from t_string " +
                " where  t_string.nShopID= " + getShopId() + ") color " +
                "on color._id= pext.nSpareField8 " +
                "left join (  select _id,sFieldName,sFieldValue from t_string where  t_string.nShopID= " + getShopId() + ") size on size._id= pext.nSpareField9 " +
                "where tp.nProductStatus<>600003 " +
                "and tci.nRelatedID=?" +
                " and tci.nStatus =0" +
                " and  tp.nShopID=?" +
                " " +
                " union all " +
                " select" +
                " tp._id productID,tp.sProductName productName,tp.sBarcode productBarcode,ifnull(sum(tp.nStockQty),0) oldStockQuantity ,0 orderDetailID," +
                " 0 fQuantity, 0 nRelatedID,0 nInventoryReason , 0 nStatus,  " +
                " color._id colorID, " +
                " color.sFieldValue colorValue,color.sFieldName colorName, size._id sizeID,  size.sFieldValue sizeValue " +
                "from t_product tp" +
                " left join t_product_ext1 pext on pext._id=tp._id " +
                " and pext.nShopID= " + getShopId() + "" +
                " left join ( select _id,sFieldName,sFieldValue from t_string " +
                " where  t_string.nShopID= " + getShopId() + ") color " +
                "on color._id= pext.nSpareField8 " +
                "left join (  select _id,sFieldName,sFieldValue from t_string where  t_string.nShopID= " + getShopId() + ") size on size._id= pext.nSpareField9 " +
                " where  tp.nProductStatus<>600003 " +
                " and  tp.nShopID=? and  tp._id" +
                " not in" +
                " (" +
                " select  tci.nProductID from  t_chain_inventory_order_detail tci where  tci.nRelatedID=? and tci.nShopID=? " +
                " and tci. nStatus=0" +
                " ) " +
                "group by tp._id " +
                " ) t " +
                " where " +
                " (t.productName like ?  or t.productBarcode like ?) " +
                "limit " + pageIndex * pageSize + "," + pageSize;
    }

    /**
     * 标记该盘点详情为已盘点(nStatus=1)
     *
     * @param product 盘点的商品
     */
    public boolean markStatusUpdated(final ProductSku product) {

        // Once a row's nStatus is 1, it no longer matches the nStatus=0 filters of
        // productCheckSql, checkItemSql, searchSql and countSql(true). Its product also leaves the
        // not-in subqueries, so it shows again in productListSql and countSql(false).
        GuiderUserDao dao=new GuiderUserDao(context);
        String userName=dao.getUserName(getUserId());
        dao.close();

        // 保存用户id和用户名
        putValue("nUserID", getUserId());
        putValue("sUserName", userName);
        putValue("nStatus ", "1" );
        setWhere("_id=? and nShopID=?", new String[]{product.getId() + "", getShopId()});
        return update();
    }

    /**
     * 查询盘点单中未盘点商品的库存、盘点数量和价格SQL,用于确认盘点
     */
    public String checkItemSql() {
        // Returns one row per nStatus=0 detail row on the sheet, with no paging. Column 3 is the
        // product's raw nStockQty, not summed as in productListSql, and column 9 is the stock
        // recorded on the detail row. confirmInventory depends on the positions 0 to 9.
        // Placeholders in order are tci.nShopID, tci.nRelatedID and tp.nShopID.
        return "select " +
                " tp._id productID,tp.sProductName productName,tp.sBarcode productBarcode,ifNull(tp.nStockQty,0) oldStockQuantity,tci._id," +
                "ifNull(tci.fQuantity ,0) fQuantity,tci.nInventoryReason,tp.fSalePrice,tp.fStockPrice,ifNull(tci.fStockQuantity,0) oldCheckStockQuantity " +
                "from t_product tp " +
                "left join t_chain_inventory_order_detail tci on  tci.nProductID=tp._id and" +
                " tci.nShopID=?" +
                " where tp.nProductStatus<>600003 " +
                "and tci.nRelatedID=?" +
                " and  tp.nShopID=?" +
                " and tci.nStatus=0 ";
    }
}
