/*
 * Reads and writes the shop's products in T_PRODUCT, left-joined with T_PRODUCT_EXT1 on id and
 * shop. Most product lookups build a WHERE clause for queryEntities, which selects ENTITY_COLUMNS
 * and turns each row into a ProductEntity through toProductEntity. For clothing variants,
 * toProductEntity also loads color and size from T_STRING. Most writes set nIsUpdated to 0 and a
 * new nOperationTime, and batch saves, deletes, moves and stock operations each run in one
 * transaction that rolls back on failure. The management list keeps its arguments in listArgs
 * between building the SQL and calling buildFilterArgs, and errorMessage holds the reason for the
 * last failed save.
 */
package com.ixsalia.product.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.commission.ApplicableStaff;
import com.ixsalia.commission.CommissionRuleInfo;
import com.ixsalia.commission.CommissionRuleManager;
import com.ixsalia.commission.EmployeeCommissionReportEntity;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductHelper;
import com.ixsalia.db.entity.ProductPicture;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.db.pinyin.HanZiToPinYinUtil;
import com.ixsalia.db.preference.ShopPreferenceManager;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.main.ProductMultiItem;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.util.TripleMap;
import com.ixsalia.rhodolite.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 零售商品的数据处理：商品（T_PRODUCT）及其扩展（T_PRODUCT_EXT1）的查询、新增、修改、删除和出入库。
 * <p>
 * 商品状态 nProductStatus：600001 上架，600002 下架，600004 售完下架。
 * 扩展表：nSpareField1 PLU（称重码），nSpareField4 所属父商品，nSpareField6 为 1 表示父商品，
 * nSpareField8 颜色，nSpareField9 尺码。
 */
public class RetailProductBusinessModel extends SqlModel {
    public static final int STATUS_ON_SALE = 600001;
    public static final int STATUS_OFF_SALE = 600002;
    public static final int STATUS_SOLD_OUT = 600004;

    /** 查询商品时读取的列，顺序与 {@link #toProductEntity(Cursor)} 一致 */
    private static final String ENTITY_COLUMNS = "tp._id, tp.sProductName, tp.sSpareField5, ifnull(tp.fSalePrice, 0),"
            + " ifnull(tp.nStockQty, 0), ifnull(tp.nProductStatus, 600001), ifnull(tp.nProductType, 0), tp.sProductNumber,"
            + " ifnull(tp.fDiscountSalePrice, 0), tp.sBarcode, ifnull(tp.fStockPrice, 0), ifnull(tp.nFoodCategory, 0),"
            + " ifnull(tpe.nSpareField4, 0), ifnull(tpe.nSpareField8, 0), ifnull(tpe.nSpareField9, 0), tp.nDateTime";
    /**
     * The ext row must match both _id and shop. A product without one still appears, with parent,
     * color and size read as 0.
     */
    private static final String ENTITY_FROM = " FROM T_PRODUCT tp LEFT JOIN T_PRODUCT_EXT1 tpe"
            + " ON tpe._id = tp._id AND tpe.nShopID = tp.nShopID";
    /** 规格子商品以外的商品（单品和父商品）；单品保存时 nSpareField4 为空串 */
    private static final String NOT_CHILD = " (tpe.nSpareField4 IS NULL OR tpe.nSpareField4 = '' OR tpe.nSpareField4 = 0 OR tpe.nSpareField4 = tp._id) ";
    /** 商品的销量：销售单中它（父商品算上它的子商品）的数量 */
    private static final String SALES_VOLUME = "(SELECT ifnull(sum(d.nProductQty), 0) FROM T_PRODUCTDOC d"
            + " LEFT JOIN T_PRODUCT_EXT1 de ON de._id = d.nProductID AND de.nShopID = d.nShopID"
            + " WHERE d.nShopID = tp.nShopID AND d.nProductTransacType = 100001 AND ifnull(d.nDeletionFlag, 0) <> 1"
            + " AND (d.nProductID = tp._id OR de.nSpareField4 = tp._id))";

    private final ShopPreferenceManager preferenceManager;
    protected final Context mContext;
    /**
     * Set by setUpdateWhere and used by every later update; it is not cleared afterwards, so later
     * updates keep the same condition.
     */
    private String updateWhere;
    private String[] updateWhereArgs;
    /**
     * Starts empty and is overwritten only on failure, so read it right after a call returns
     * false.
     */
    private String errorMessage = "";

    public RetailProductBusinessModel(Context context) {
        super(context, "T_PRODUCT");
        this.mContext = context;
        preferenceManager = new ShopPreferenceManager(context);
    }

    // region 基础

    public void setValue(String column, String value) {
        putValue(column, value);
    }

    /**
     * 之后的 {@link #update()} 按此条件更新
     */
    public void setUpdateWhere(String where, String[] whereArgs) {
        this.updateWhere = where;
        this.updateWhereArgs = whereArgs;
    }

    /** 之后的 {@link #update()} 只更新这个商品 */
    public void setUpdateProductId(String productId) {
        setUpdateWhere("nShopID = ? AND _id = ?", new String[]{getShopId(), productId});
    }

    /** 同 {@link #setUpdateProductId(String)} */
    public void setUpdateRowId(long productId) {
        setUpdateProductId(String.valueOf(productId));
    }

    @Override
    public boolean update() {
        // With no custom condition set, the base SqlModel update runs instead.
        if (updateWhere == null) {
            return super.update();
        }
        try {
            // The pending values are copied and then cleared before the update runs, so they are
            // dropped even when the update throws.
            ContentValues contentValues = new ContentValues(values);
            values.clear();
            // Any non-negative row count is returned as true, including 0 matched rows.
            return getDatabase().update(getTableName(), contentValues, updateWhere, updateWhereArgs) >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 排序：1 按商品名称，2 按库存数量从少到多
     */
    public String buildOrderBy(int mode) {
        // Every mode other than 2 sorts by name. _id breaks ties, so paging stays stable among
        // equal names or stock.
        return mode == 2 ? "nStockQty ASC, _id ASC" : "sProductName ASC, _id ASC";
    }

    /**
     * 最近一次保存失败的原因
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void close() {
        // Closes the preference manager before the base model's own resources.
        preferenceManager.close();
        super.close();
    }

    /**
     * 查询结果的一行转为商品
     */
    protected ProductEntity toProductEntity(Cursor c) {
        // Indexes follow ENTITY_COLUMNS: 0 _id, 1 name, 2 sSpareField5, 3 sale price, 4 stock, 5
        // status, 6 type, 7 number, 8 discount price, 9 barcode, 10 stock price. Because of the
        // ifnull wrappers, a missing price or stock reads as 0 and a missing status as on sale.
        ProductEntity entity = new ProductEntity(c.getLong(0), c.getString(1), c.getString(2), c.getDouble(3),
                c.getDouble(4), c.getInt(5), c.getLong(6), c.getString(7), c.getDouble(8), c.getString(9), c.getDouble(10));
        entity.setCategory(c.getInt(11));
        long parentId = c.getLong(12);
        entity.setProductParentID(parentId);
        long colorId = c.getLong(13);
        long sizeId = c.getLong(14);
        // Size info is built only for clothing variants, where color or size is non-zero. Its
        // stock is the stock column cut to an int, so 4.7 becomes 4.
        if (colorId != 0 || sizeId != 0) {
            entity.setClothesSizeInfo(new ClothesSizeInfo(loadColor(colorId), loadSize(sizeId), (int) c.getDouble(4),
                    false, c.getLong(0), c.getDouble(10)));
        }
        // nDateTime is the only column left without ifnull, so a NULL keeps the entity's default
        // date.
        if (!c.isNull(15)) {
            entity.setDateTime(c.getLong(15));
        }
        return entity;
    }

    private ColorInfo loadColor(long colorId) {
        // Color 0 means no color and gives an empty ColorInfo without a query.
        if (colorId == 0) {
            return new ColorInfo();
        }
        Cursor cursor = getDatabase().rawQuery("SELECT sFieldValue, ifnull(sSpareField1, '0') FROM T_STRING WHERE _id = ? AND nShopID = ? LIMIT 1",
                new String[]{String.valueOf(colorId), getShopId()});
        try {
            if (cursor.moveToFirst()) {
                int color;
                try {
                    // sSpareField1 holds the color as a number and is cut from long to int. Text
                    // that is not a long falls back to the first value of ClothesColors.NONE.
                    color = (int) Long.parseLong(cursor.getString(1));
                } catch (NumberFormatException e) {
                    color = ClothesColors.NONE.getFirst();
                }
                return new ColorInfo(color, cursor.getString(0), false, true, colorId);
            }
        } finally {
            cursor.close();
        }
        // An id with no T_STRING row still gives a ColorInfo with the "none" label and the
        // original id, so the variant keeps its color key.
        return new ColorInfo(ClothesColors.NONE.getFirst(), mContext.getString(R.string.none), false, true, colorId);
    }

    private SizeInfo loadSize(long sizeId) {
        if (sizeId == 0) {
            return new SizeInfo();
        }
        Cursor cursor = getDatabase().rawQuery("SELECT sFieldValue, ifnull(nFieldType, -1) FROM T_STRING WHERE _id = ? AND nShopID = ? LIMIT 1",
                new String[]{String.valueOf(sizeId), getShopId()});
        try {
            if (cursor.moveToFirst()) {
                // nFieldType is read as the size group; a NULL becomes -1 through ifnull.
                return new SizeInfo(cursor.getString(0), sizeId, false, true, cursor.getLong(1));
            }
        } finally {
            cursor.close();
        }
        // As with colors, a missing size row keeps its id, with the "none" label and group -1.
        return new SizeInfo(mContext.getString(R.string.none), sizeId, false, true, -1L);
    }

    private ArrayList<ProductEntity> queryEntities(String where, List<String> args, String orderBy, int pageSize, int page) {
        // The shop id is bound first and then args in order, so args must match the ? marks in
        // where one for one.
        StringBuilder sql = new StringBuilder("SELECT ").append(ENTITY_COLUMNS).append(ENTITY_FROM)
                .append(" WHERE tp.nShopID = ?");
        ArrayList<String> allArgs = new ArrayList<>();
        allArgs.add(getShopId());
        if (!TextUtils.isEmpty(where)) {
            sql.append(" AND (").append(where).append(")");
            // args are added only when where is non-empty, so args passed with an empty where are
            // ignored.
            allArgs.addAll(args);
        }
        sql.append(" ORDER BY ").append(orderBy == null ? "tp._id" : orderBy);
        // A pageSize of 0 or less returns every row. Otherwise page counts from 0: pageSize 50 and
        // page 2 give LIMIT 50 OFFSET 100, and a negative page is treated as 0.
        if (pageSize > 0) {
            sql.append(" LIMIT ").append(pageSize).append(" OFFSET ").append(Math.max(page, 0) * pageSize);
        }
        ArrayList<ProductEntity> products = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql.toString(), allArgs.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                products.add(toProductEntity(cursor));
            }
        } finally {
            cursor.close();
        }
        return products;
    }

    private static List<String> args(String... values) {
        ArrayList<String> list = new ArrayList<>();
        for (String value : values) {
            list.add(value);
        }
        return list;
    }

    private static String statusFilter(boolean saleOnly) {
        // saleOnly means status 600001 only; otherwise on sale, off sale and sold out are
        // included, which leaves out deleted rows (600003).
        return saleOnly ? "tp.nProductStatus = 600001" : "tp.nProductStatus IN (600001, 600002, 600004)";
    }

    /** “全部”分类（{@link ProductTypeDao#DEFAULT_TYPE_ID}）；店铺 id 后接 50001 的是“未分类”，不是全部 */
    private boolean isAllType(long typeId) {
        // Besides DEFAULT_TYPE_ID, any id of 0 or less also means no category filter.
        return typeId == ProductTypeDao.DEFAULT_TYPE_ID || typeId <= 0;
    }

    // endregion

    // region 收银台查询

    /**
     * 条码完全相同的商品
     *
     * @param saleOnly true 时只查上架的商品
     */
    public ArrayList<ProductEntity> queryByBarcode(String barcode, int pageSize, int page, boolean saleOnly) {
        // Exact match, so the caller passes the barcode without wildcards.
        return queryEntities("tp.sBarcode = ? AND " + statusFilter(saleOnly), args(barcode), null, pageSize, page);
    }

    /**
     * 条码、名称或拼音检索文字（名称首字母）与 pattern 相似（like）的商品
     */
    public ArrayList<ProductEntity> queryByBarcodeLike(String pattern, int pageSize, int page, boolean saleOnly) {
        // The same pattern is bound three times, and the caller must add the % wildcards, as in
        // "%123%".
        return queryEntities("(tp.sBarcode LIKE ? OR tp.sProductName LIKE ? OR tp.sText LIKE ?) AND " + statusFilter(saleOnly),
                args(pattern, pattern, pattern), null, pageSize, page);
    }

    /** 与 {@link #queryByBarcode} 相同 */
    public ArrayList<ProductEntity> queryProductsByBarcode(String barcode, int pageSize, int page, boolean saleOnly) {
        return queryByBarcode(barcode, pageSize, page, saleOnly);
    }

    /** 条码相似的上架和下架商品 */
    public ArrayList<ProductEntity> queryProductsLikeBarcode(String pattern, int pageSize, int page) {
        return queryByBarcodeLike(pattern, pageSize, page, false);
    }

    /**
     * 电子秤条码中的商品编码（PLU）对应的上架商品，没有时为 null
     */
    @Nullable
    public ProductEntity queryByScaleCode(String scaleCode) {
        // Leading zeros are dropped, but at least one character is kept: "0012" becomes "12" and
        // "000" becomes "0".
        String code = scaleCode.replaceFirst("^0+(?=.)", "");
        // Both the trimmed and the original code are matched, so a PLU stored as "0012" or "12" is
        // found. Only the first match by _id is read.
        ArrayList<ProductEntity> products = queryEntities("(tpe.nSpareField1 = ? OR tpe.nSpareField1 = ?) AND " + statusFilter(true),
                args(code, scaleCode), null, 1, 0);
        return products.isEmpty() ? null : products.get(0);
    }

    /**
     * 父商品下的各规格商品
     *
     * @param showAllProducts true 包括下架的商品，false 只有上架的
     */
    public ArrayList<ProductEntity> queryProducts(boolean showAllProducts, String parentId) {
        return queryProductsWithClosed(showAllProducts, parentId, false);
    }

    /**
     * @param isShowCloseProduct 是否包括售完下架（600004）的商品
     */
    public ArrayList<ProductEntity> queryProductsWithClosed(boolean showAllProducts, String parentId, boolean isShowCloseProduct) {
        String status;
        if (showAllProducts) {
            // showAllProducts adds off-sale products and isShowCloseProduct adds sold-out ones.
            // For example, true and false give 600001 and 600002 only.
            status = isShowCloseProduct ? "tp.nProductStatus IN (600001, 600002, 600004)" : "tp.nProductStatus IN (600001, 600002)";
        } else {
            status = isShowCloseProduct ? "tp.nProductStatus IN (600001, 600004)" : "tp.nProductStatus = 600001";
        }
        // Children only: the row whose _id equals the parent id is left out, and there is no
        // paging.
        return queryEntities("tpe.nSpareField4 = ? AND tp._id <> tpe.nSpareField4 AND " + status, args(parentId), null, 0, 0);
    }

    /**
     * 按一个字段模糊查找上架和下架的商品
     *
     * @param pattern 带 % 的查找内容
     * @param field   sBarcode、sProductName 或 sText
     */
    public ArrayList<ProductEntity> queryProducts(String pattern, int pageSize, int page, String field, boolean excludeChildren) {
        String column;
        // A null or unknown field name falls back to the product-name column; only these three
        // fixed columns are ever searched.
        switch (field == null ? "" : field) {
            case "sBarcode":
                column = "tp.sBarcode";
                break;
            case "sText":
                column = "tp.sText";
                break;
            default:
                column = "tp.sProductName";
                break;
        }
        String where = column + " LIKE ? AND " + statusFilter(false) + (excludeChildren ? "" : "");
        return queryEntities(where, args(pattern), null, pageSize, page);
    }

    /**
     * 收银台商品列表：一个分类（或全部分类）中的商品，单品和父商品，可按名称、条码、助记码查找
     *
     * @param typeId 分类 id；全部分类的 id 为店铺 id 后接 50001
     * @param begin  第几条开始
     */
    public List<ProductMultiItem> queryProductList(long typeId, String keyword, int begin, int size) {
        // begin is a row offset, not a page number.
        return queryProducts(typeId, keyword, begin, size);
    }

    public List<ProductMultiItem> queryProducts(long typeId, String keyword, int begin, int size) {
        // NOT_CHILD keeps rows whose parent value is NULL, empty or 0, or names the row itself. A
        // variant pointing to another product is left out, so only single and parent products are
        // listed, with any non-deleted status.
        StringBuilder where = new StringBuilder(NOT_CHILD + " AND " + statusFilter(false));
        ArrayList<String> args = new ArrayList<>();
        // The category condition is added only for a real category id, and its argument follows
        // the shop id.
        if (!isAllType(typeId)) {
            where.append(" AND tp.nProductType = ?");
            args.add(String.valueOf(typeId));
        }
        if (!TextUtils.isEmpty(keyword)) {
            where.append(" AND (tp.sProductName LIKE ? OR tp.sBarcode LIKE ? OR tp.sText LIKE ?)");
            // The keyword is wrapped in % here, so callers pass plain text.
            String pattern = "%" + keyword + "%";
            args.add(pattern);
            args.add(pattern);
            args.add(pattern);
        }
        // 收银设置的商品排序：0 按添加时间，1 按名称，2 按销量
        int sort = LQKConfiguration.getInstance().getProductSort();
        // For sort 2, the SALES_VOLUME subquery orders by total quantity in type 100001 documents.
        // That total covers the product plus every product whose ext row names it as parent,
        // skipping rows with nDeletionFlag 1. _id always breaks ties and is the only key for sort
        // 0.
        StringBuilder sql = new StringBuilder("SELECT ").append(ENTITY_COLUMNS).append(ENTITY_FROM)
                .append(" WHERE tp.nShopID = ? AND ").append(where).append(" ORDER BY ")
                .append(sort == 1 ? "tp.sProductName, " : sort == 2 ? SALES_VOLUME + " DESC, " : "").append("tp._id");
        if (size > 0) {
            // OFFSET is begin itself, so begin 40 and size 20 read rows 41 to 60.
            sql.append(" LIMIT ").append(size).append(" OFFSET ").append(Math.max(begin, 0));
        }
        // The shop id goes first because its ? comes before the category and keyword marks.
        args.add(0, getShopId());
        List<ProductMultiItem> items = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                // Each row is wrapped as a ProductMultiItem of item type 0.
                items.add(new ProductMultiItem(0, toProductEntity(cursor)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * 一个分类的一页商品（每页 50 个）
     *
     * @param rowFilter 附加的行条件（别名 tp），可为空
     */
    public ArrayList<ProductEntity> queryProductsOfType(long typeId, String rowFilter, int status, int pageIndex) {
        // Status 0 lists all non-deleted products and STATUS_ON_SALE only on-sale ones; any other
        // value behaves like 0.
        StringBuilder where = new StringBuilder(NOT_CHILD + " AND " + statusFilter(status == 0 ? false : status == STATUS_ON_SALE));
        ArrayList<String> args = new ArrayList<>();
        if (!isAllType(typeId)) {
            where.append(" AND tp.nProductType = ?");
            args.add(String.valueOf(typeId));
        }
        // rowFilter is inserted as raw SQL and takes no bound arguments.
        if (!TextUtils.isEmpty(rowFilter)) {
            where.append(" AND (").append(rowFilter).append(")");
        }
        // Fixed page size of 50, with pageIndex counting from 0.
        return queryEntities(where.toString(), args, null, 50, pageIndex);
    }

    /**
     * 按名称、拼音检索文字（名称首字母）查找上架和下架的商品；withCode（查询面板显示条码）时也按条码查找
     */
    public List<ProductEntity> queryProductsByKeyword(String keyword, boolean withCode) {
        String pattern = "%" + keyword + "%";
        // Without withCode the barcode is not searched. Either way, at most 100 rows are returned
        // from the first page.
        if (withCode) {
            return queryEntities("(tp.sProductName LIKE ? OR tp.sText LIKE ? OR tp.sBarcode LIKE ?) AND " + statusFilter(false),
                    args(pattern, pattern, pattern), null, 100, 0);
        }
        return queryEntities("(tp.sProductName LIKE ? OR tp.sText LIKE ?) AND " + statusFilter(false),
                args(pattern, pattern), null, 100, 0);
    }

    /**
     * 规格商品所属父商品的信息：bigId 父商品 id，bigProductQty 父商品库存，
     * num 同一父商品下其他规格的库存合计。不是规格商品时为空。
     */
    public HashMap<String, Object> queryBigProductInfo(long productId) {
        // Example: for variant A of parent P, where P has stock 1 and siblings B and C have 5 and
        // 2, the map is bigId P, bigProductQty 1 and num 7.
        HashMap<String, Object> map = new HashMap<>();
        Cursor cursor = getDatabase().rawQuery("SELECT e.nSpareField4, ifnull(p.nStockQty, 0) FROM T_PRODUCT_EXT1 e"
                        + " JOIN T_PRODUCT p ON p._id = e.nSpareField4 AND p.nShopID = e.nShopID"
                        + " WHERE e._id = ? AND e.nShopID = ? AND e.nSpareField4 > 0 AND e.nSpareField4 <> e._id LIMIT 1",
                new String[]{String.valueOf(productId), getShopId()});
        try {
            // Products with no parent, or that are themselves the parent, return the empty map.
            if (!cursor.moveToFirst()) {
                return map;
            }
            long bigId = cursor.getLong(0);
            map.put("bigId", bigId);
            map.put("bigProductQty", cursor.getDouble(1));
        } finally {
            cursor.close();
        }
        // Both the given product and the parent row are left out of the sum.
        Cursor others = getDatabase().rawQuery("SELECT ifnull(sum(p.nStockQty), 0) FROM T_PRODUCT p JOIN T_PRODUCT_EXT1 e"
                        + " ON e._id = p._id AND e.nShopID = p.nShopID WHERE e.nSpareField4 = ? AND p._id <> ? AND p._id <> e.nSpareField4"
                        + " AND p.nShopID = ?",
                new String[]{String.valueOf(map.get("bigId")), String.valueOf(productId), getShopId()});
        try {
            map.put("num", others.moveToFirst() ? others.getDouble(0) : 0.0);
        } finally {
            others.close();
        }
        return map;
    }

    /**
     * 商品的库存数量（取整）
     */
    public int queryStockCount(long productId) {
        // The cast rounds toward zero, so 3.9 gives 3 and -1.5 gives -1.
        return (int) getStockQuantity(productId);
    }

    /**
     * 商品的库存数量，没有该商品时为 0
     */
    public double getStockQuantity(long productId) {
        Cursor cursor = getDatabase().rawQuery("SELECT ifnull(nStockQty, 0) FROM T_PRODUCT WHERE _id = ? AND nShopID = ?",
                new String[]{String.valueOf(productId), getShopId()});
        try {
            // A missing product gives 0, the same as a product with no stock.
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 商品存在且未删除（上架、下架或售完下架）
     */
    public boolean productExists(long productId) {
        // Deleted products (600003) count as not existing here.
        Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM T_PRODUCT WHERE _id = ? AND nShopID = ?"
                + " AND nProductStatus IN (600001, 600002, 600004) LIMIT 1", new String[]{String.valueOf(productId), getShopId()});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * 本地是否有该商品（任何状态）
     */
    public boolean containsProduct(String productId) {
        // Unlike productExists, this finds deleted products too.
        Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM T_PRODUCT WHERE _id = ? AND nShopID = ? LIMIT 1",
                new String[]{productId, getShopId()});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * 店铺中未删除的商品数量
     */
    public int getProductCount(int shopId) {
        // Counts the shop passed in, not the model's current shop.
        Cursor cursor = getDatabase().rawQuery("SELECT count(*) FROM T_PRODUCT WHERE nShopID = ?"
                + " AND nProductStatus IN (600001, 600002, 600004)", new String[]{String.valueOf(shopId)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 商品分类下是否还有商品（有商品的分类不能删除）
     */
    public boolean hasChildType(String typeId) {
        // Deleted products do not count.
        Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM T_PRODUCT WHERE nProductType = ? AND nShopID = ?"
                + " AND nProductStatus IN (600001, 600002, 600004) LIMIT 1", new String[]{typeId, getShopId()});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    // endregion

    // region 服装：颜色和尺码

    /**
     * 服装商品：每个规格商品一项
     */
    public static class ProductItem {
        public final ProductEntity productEntity;

        public ProductItem(ProductEntity productEntity) {
            this.productEntity = productEntity;
        }
    }

    /**
     * 一件服装商品的颜色：每种颜色一项（该颜色的第一个规格商品）。第一个规格商品就是父商品
     *
     * @param parentId  父商品 id
     * @param rowFilter 附加的行条件（别名 tp），可为空
     */
    public ArrayList<ProductItem> getProductsByType(long parentId, String rowFilter) {
        // For each color of the parent, the subquery picks the variant with the smallest _id among
        // ext rows with that parent and color. A parent with Red S, Red M and Blue S therefore
        // gives one Red row and one Blue row.
        String where = "tpe.nSpareField4 = ? AND " + statusFilter(false)
                + (TextUtils.isEmpty(rowFilter) ? "" : " AND (" + rowFilter + ")")
                + " AND tp._id = (SELECT min(c._id) FROM T_PRODUCT_EXT1 c WHERE c.nShopID = tpe.nShopID"
                + " AND c.nSpareField4 = tpe.nSpareField4 AND c.nSpareField8 = tpe.nSpareField8)";
        ArrayList<ProductItem> items = new ArrayList<>();
        for (ProductEntity entity : queryEntities(where, args(String.valueOf(parentId)), null, 0, 0)) {
            // Rows with neither color nor size have no size info and are dropped.
            if (entity.getClothesSizeInfo() != null) {
                items.add(new ProductItem(entity));
            }
        }
        return items;
    }

    /**
     * 一件服装商品某个颜色的规格商品（各尺码）
     *
     * @param parentId 父商品 id
     */
    public ArrayList<ProductItem> getProductsByColor(long parentId, long colorId, String rowFilter) {
        // Returns every size of that color, ordered by _id.
        String where = "tpe.nSpareField4 = ? AND tpe.nSpareField8 = ? AND " + statusFilter(false)
                + (TextUtils.isEmpty(rowFilter) ? "" : " AND (" + rowFilter + ")");
        ArrayList<ProductItem> items = new ArrayList<>();
        for (ProductEntity entity : queryEntities(where, args(String.valueOf(parentId), String.valueOf(colorId)), null, 0, 0)) {
            items.add(new ProductItem(entity));
        }
        return items;
    }

    /**
     * 服装库存查询的条件：first 为匹配名称、条码或助记码的条件（已带入查找内容），second 为分类条件
     */
    public Pair<String, String> buildSearchCondition(String searchText, boolean isBarcodeSearch) {
        // The text is placed straight into the SQL, so single quotes are doubled first: O'Neil
        // becomes O''Neil.
        String text = DatabaseUtilsCompat.escape(searchText);
        // Barcode search is an exact match; other text matches the name or pinyin text anywhere.
        String condition = isBarcodeSearch
                ? "tp.sBarcode = '" + text + "'"
                : "(tp.sProductName LIKE '%" + text + "%' OR tp.sText LIKE '%" + text + "%')";
        // The second element is always empty here.
        return Pair.create(condition, "");
    }

    /**
     * 服装库存：一页规格商品（含颜色尺码和库存）
     *
     * @param condition   以 " and " 开头的附加条件，可以以 group by 结尾
     * @param categorySql 附加的连接（按分类查找时），可为空
     * @param page        从 0 开始
     */
    public ArrayList<ProductEntity> queryClothStockList(int limit, int page, String condition, String categorySql) {
        // Only variants are listed: nSpareField4 must be positive and differ from the product's
        // own id. Rows are grouped by parent, then color, then size. Only the shop id is bound, so
        // condition and categorySql carry their values inline. page counts from 0, so limit 30 and
        // page 1 give OFFSET 30.
        String sql = "SELECT " + ENTITY_COLUMNS + ENTITY_FROM + " " + (categorySql == null ? "" : categorySql)
                + " WHERE tp.nShopID = ? AND tpe.nSpareField4 > 0 AND tpe.nSpareField4 <> tp._id AND " + statusFilter(false)
                + " " + condition + " ORDER BY tpe.nSpareField4, tpe.nSpareField8, tpe.nSpareField9"
                + " LIMIT " + limit + " OFFSET " + Math.max(page, 0) * limit;
        ArrayList<ProductEntity> products = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql, new String[]{getShopId()});
        try {
            while (cursor.moveToNext()) {
                products.add(toProductEntity(cursor));
            }
        } finally {
            cursor.close();
        }
        return products;
    }

    /**
     * SQL 字符串中的单引号转义
     */
    private static final class DatabaseUtilsCompat {
        static String escape(String text) {
            // Null becomes an empty string.
            return text == null ? "" : text.replace("'", "''");
        }
    }

    // endregion

    // region 新增、修改、删除

    private ContentValues productValues(ProductDialogEntity entity) {
        // Holds the fields shared by add and update; id, shop, user and stock are added only by
        // the insert callers.
        ContentValues cv = new ContentValues();
        cv.put("sProductName", entity.getsProductName());
        cv.put("sBarcode", entity.getsBarcode());
        cv.put("fSalePrice", parse(entity.getsPrice()));
        cv.put("fStockPrice", parse(entity.getfStockPrice()));
        // An empty member price falls back to the sale price.
        cv.put("fDiscountSalePrice", TextUtils.isEmpty(entity.getfVipPrice()) ? parse(entity.getsPrice()) : parse(entity.getfVipPrice()));
        cv.put("fBuyPrice", parse(entity.getfCostPrice()));
        if (!TextUtils.isEmpty(entity.getType())) {
            // The type text is parsed as a double and then cut to long.
            cv.put("nProductType", (long) parse(entity.getType()));
        }
        // A status of 0 becomes on sale, and this applies to updateProduct as well.
        cv.put("nProductStatus", entity.getProductStatus() == 0 ? STATUS_ON_SALE : entity.getProductStatus());
        // 拼音检索文字，与上传云端的商品资料相同：sText 为名称加首字母，sSpareField2 首字母，sSpareField4 全拼
        HanZiToPinYinUtil.PinYinResult pinYin = HanZiToPinYinUtil.convert(entity.getsProductName());
        // sText is the text result, a space, then the initials, so a LIKE search on sText also
        // finds names by their initials.
        cv.put("sText", pinYin.getText() + " " + pinYin.getInitials());
        cv.put("sSpareField2", pinYin.getInitials());
        cv.put("sSpareField4", pinYin.getFullPinYin());
        cv.put("nOperationTime", System.currentTimeMillis());
        cv.put("nIsUpdated", 0);
        cv.put("nUpdateFlag", 1);
        return cv;
    }

    private static double parse(String text) {
        try {
            // Empty or unparseable text gives 0. Commas and the currency symbol are removed first,
            // so "1,234.50" becomes 1234.5.
            return TextUtils.isEmpty(text) ? 0 : Double.parseDouble(text.trim().replace(",", "").replace(RootApplication.getCurrencySymbol(), ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 同店铺中是否有其他同名商品（同款的其他规格不算）；有时记下错误信息
     */
    public boolean hasSameNameProduct(ProductDialogEntity entity) {
        String name = entity.getsProductName();
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Excludes the product itself and any product whose ext row names the entity's parent id
        // as its parent; a parent id of "" or "0" excludes nothing this way. Only non-deleted
        // products count.
        Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM T_PRODUCT WHERE sProductName = ? AND nShopID = ? AND _id <> ?"
                        + " AND nProductStatus IN (600001, 600002, 600004) AND _id NOT IN (SELECT _id FROM T_PRODUCT_EXT1"
                        + " WHERE nShopID = ? AND nSpareField4 = ? AND nSpareField4 NOT IN ('', '0')) LIMIT 1",
                new String[]{name, getShopId(), String.valueOf(entity.getsProductID()), getShopId(), String.valueOf(entity.getParentID())});
        try {
            if (cursor.moveToFirst()) {
                // The message includes the duplicate name.
                errorMessage = mContext.getString(R.string.report4_product_same_name, name);
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * 新增一个商品（重名或条码重复时不新增并记下错误信息）
     */
    public boolean addProduct(ProductDialogEntity entity) {
        // Only the name is checked here; a duplicate _id makes insert return -1, which is reported
        // as a save failure.
        if (hasSameNameProduct(entity)) {
            return false;
        }
        ContentValues cv = productValues(entity);
        // getsProductID must be numeric, or NumberFormatException leaves the method.
        cv.put("_id", Long.parseLong(entity.getsProductID()));
        cv.put("nShopID", getShopId());
        cv.put("nUserID", getUserId());
        cv.put("nStockQty", parse(entity.getsQty()));
        cv.put("nDateTime", System.currentTimeMillis());
        // insert returns -1 on a constraint failure instead of throwing.
        long row = getDatabase().insert("T_PRODUCT", null, cv);
        if (row == -1) {
            errorMessage = mContext.getString(R.string.report4_product_save_failed);
            return false;
        }
        return true;
    }

    /**
     * 批量新增商品（服装多规格），在一个事务中完成
     *
     * @param isPrint 保存后是否打印标签（打印由调用方处理）
     */
    public boolean saveProducts(List<ProductDialogEntity> products, boolean isPrint) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (ProductDialogEntity entity : products) {
                ContentValues cv = productValues(entity);
                cv.put("_id", Long.parseLong(entity.getsProductID()));
                cv.put("nShopID", getShopId());
                cv.put("nUserID", getUserId());
                cv.put("nStockQty", parse(entity.getsQty()));
                cv.put("nDateTime", System.currentTimeMillis());
                // CONFLICT_REPLACE overwrites an existing row with the same key instead of
                // failing.
                if (db.insertWithOnConflict("T_PRODUCT", null, cv, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    errorMessage = mContext.getString(R.string.report4_product_save_failed);
                    // Returning before setTransactionSuccessful makes endTransaction roll back
                    // every row inserted in this call.
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            // Any exception, such as a non-numeric id, also rolls back the whole batch; its
            // message becomes errorMessage when it has one.
            errorMessage = e.getMessage() == null ? mContext.getString(R.string.report4_product_save_failed) : e.getMessage();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 修改商品的资料（不改库存）
     */
    public boolean updateProduct(ProductDialogEntity entity) {
        // productValues has no nStockQty, so stock is left unchanged.
        int rows = getDatabase().update("T_PRODUCT", productValues(entity), "_id = ? AND nShopID = ?",
                new String[]{entity.getsProductID(), getShopId()});
        // When no row matches, the update counts as a failure.
        if (rows <= 0) {
            errorMessage = mContext.getString(R.string.report4_product_save_failed);
            return false;
        }
        return true;
    }

    /**
     * 删除商品：标记为删除（状态 600003），等待同步
     */
    public boolean deleteProduct(long productId) {
        return deleteProducts(new long[]{productId}, true);
    }

    /**
     * @param withChildren 同时删除规格子商品
     */
    public boolean deleteProducts(long[] productIds, boolean withChildren) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            // Rows stay in the table with status 600003, which the non-deleted filters here leave
            // out.
            cv.put("nProductStatus", 600003);
            cv.put("nIsUpdated", 0);
            cv.put("nOperationTime", System.currentTimeMillis());
            for (long productId : productIds) {
                db.update("T_PRODUCT", cv, "_id = ? AND nShopID = ?", new String[]{String.valueOf(productId), getShopId()});
                if (withChildren) {
                    // Children are found through T_PRODUCT_EXT1.nSpareField4. Update counts are
                    // not checked, so ids that match nothing still succeed.
                    db.update("T_PRODUCT", cv, "nShopID = ? AND _id IN (SELECT _id FROM T_PRODUCT_EXT1 WHERE nSpareField4 = ? AND nShopID = ?)",
                            new String[]{getShopId(), String.valueOf(productId), getShopId()});
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            // Any exception rolls back every id in the call.
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 删除商品的结果（联网模式删除后上传到服务器才有结果）
     */
    public interface Listeners {
        interface OnDeleteListener {
            void onSuccess();

            void onFailure(String cause);
        }
    }

    /**
     * 库存异常（小于 0）的商品
     */
    public long[] getAbnormalProductIds() {
        // try-with-resources closes the cursor, and deleted products are skipped.
        try (Cursor cursor = getDatabase().rawQuery("SELECT _id FROM T_PRODUCT WHERE nShopID = ? AND nProductStatus <> 600003"
                + " AND nStockQty < 0", new String[]{getShopId()})) {
            // The array is sized from getCount, so each id fills one slot.
            long[] ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getLong(0);
            }
            return ids;
        }
    }

    /**
     * 删除商品并把删除上传到服务器（联网模式），上传的结果交给 listener
     */
    public boolean deleteProducts(long[] productIds, boolean withChildren, Listeners.OnDeleteListener listener) {
        // Local deletion runs first; if it fails, no sync record is written and the listener is
        // not called.
        if (!deleteProducts(productIds, withChildren)) {
            return false;
        }
        for (long productId : productIds) {
            // One delete change is recorded for each id passed in.
            DbSyncUtil.syncDeleteProduct(productId);
        }
        try {
            com.ixsalia.sync.client.SyncSession.getInstance().uploadNow();
            // onSuccess runs only when uploadNow returns without throwing. The method returns true
            // even when the upload fails.
            listener.onSuccess();
        } catch (Exception e) {
            listener.onFailure(e.getMessage());
        }
        return true;
    }

    /**
     * 这些分类中 ID 不小于 nCategoryCodeMin 的商品（最多 nCatgoryCodeCount 个），JSON 数组：_id、sProductName、sBarcode、nStockQty
     */
    public String queryProductInfo(int[] nProductTypes, long nCategoryCodeMin, int nCatgoryCodeCount) {
        JSONArray products = new JSONArray();
        StringBuilder types = new StringBuilder();
        for (int type : nProductTypes) {
            // Types are joined into a literal list, so {3, 7} gives IN (3,7).
            types.append(types.length() == 0 ? "" : ",").append(type);
        }
        // Rows start at nCategoryCodeMin inclusive and are ordered by _id, so passing the last id
        // plus one fetches the next batch.
        try (Cursor cursor = getDatabase().rawQuery("SELECT _id, sProductName, sBarcode, ifnull(nStockQty, 0) FROM T_PRODUCT"
                        + " WHERE nShopID = ? AND nProductStatus <> 600003 AND nProductType IN (" + types + ") AND _id >= ? ORDER BY _id LIMIT ?",
                new String[]{getShopId(), String.valueOf(nCategoryCodeMin), String.valueOf(nCatgoryCodeCount)})) {
            while (cursor.moveToNext()) {
                JSONObject product = new JSONObject();
                product.put("_id", cursor.getLong(0));
                product.put("sProductName", cursor.getString(1));
                product.put("sBarcode", cursor.getString(2));
                product.put("nStockQty", cursor.getDouble(3));
                products.put(product);
            }
        } catch (Exception e) {
            // On an error, the rows read so far are still returned.
            e.printStackTrace();
        }
        return products.toString();
    }

    /**
     * 以逗号（全角、半角）或空白分开的编码
     */
    public String[] splitCodes(String ss) {
        // Runs of separators collapse, so "A1, B2，C3 D4" gives four codes; blank input gives an
        // empty array.
        return ss.trim().isEmpty() ? new String[0] : ss.trim().split("[,，\\s]+");
    }

    /**
     * 把商品的当前售价保存为默认售价
     */
    public boolean saveDefaultPrice(ProductEntity product) {
        ContentValues cv = new ContentValues();
        // True only if a row was updated.
        cv.put("fSalePrice", product.getPrice());
        cv.put("nIsUpdated", 0);
        cv.put("nOperationTime", System.currentTimeMillis());
        return getDatabase().update("T_PRODUCT", cv, "_id = ? AND nShopID = ?",
                new String[]{String.valueOf(product.getID()), getShopId()}) > 0;
    }

    /**
     * 商品图片的地址记在 sImage（JSON 数组），随商品同步上传
     */
    public void uploadProductImages(List<ProductDialogEntity> products) {
        for (ProductDialogEntity entity : products) {
            List<ProductPicture> pictures = entity.getImgUrls();
            // Products with no pictures keep their existing sImage.
            if (pictures == null || pictures.isEmpty()) {
                continue;
            }
            JSONArray array = new JSONArray();
            try {
                for (ProductPicture picture : pictures) {
                    // Each picture becomes an object holding its p160, p320 and p800 addresses.
                    array.put(new JSONObject().put("p160", picture.getP160()).put("p320", picture.getP320()).put("p800", picture.getP800()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A JSON error skips only this product.
                continue;
            }
            ContentValues cv = new ContentValues();
            cv.put("sImage", array.toString());
            cv.put("nIsUpdated", 0);
            getDatabase().update("T_PRODUCT", cv, "_id = ? AND nShopID = ?", new String[]{entity.getsProductID(), getShopId()});
        }
    }

    // endregion

    // region 同步

    /**
     * 商品保存后在后台记下商品的变更，由同步服务上传
     */
    public static class ProductSyncThread extends Thread {
        private final String productId;
        private final int[] flags;

        /**
         * @param flags [0] 为变更类型（1 新增，2 修改），[1] 为扩展信息的类型
         */
        public ProductSyncThread(Context context, String productId, int[] flags) {
            super("product-sync-" + productId);
            this.productId = productId;
            this.flags = flags;
        }

        @Override
        public void run() {
            // Only flags[0] equal to 1 records an insert. A value of 2, any other value or an
            // empty array records an update.
            int operate = flags.length > 0 && flags[0] == 1 ? DbSyncUtil.OPERATE_INSERT : DbSyncUtil.OPERATE_UPDATE;
            String description = flags.length > 1 ? "商品资料，扩展类型 " + flags[1] : "商品资料";
            try {
                // Errors are only logged, since the thread has no caller to report to.
                DbSyncUtil.instance.recordChange(productId, operate, DbSyncUtil.DATA_PRODUCT, description);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // endregion

    // region 补货（服装）

    /**
     * 规格商品所属的父商品，没有时为 null
     */
    @Nullable
    public ProductEntity queryParentProduct(long parentId) {
        // No status filter and no ext row is needed, so off-sale or deleted parents are found too.
        ArrayList<ProductEntity> products = queryEntities("tp._id = ?", args(String.valueOf(parentId)), null, 1, 0);
        return products.isEmpty() ? null : products.get(0);
    }

    /**
     * 补货时新增的规格商品：资料和售价取自父商品，进货价为补货行的价格（补货行的 salesPrice），库存为 0（由补货单入库）
     */
    public boolean insertProduct(PosActivityProductEntity entity, long productId, @Nullable ProductEntity parent) {
        ContentValues cv = new ContentValues();
        cv.put("_id", productId);
        cv.put("nShopID", getShopId());
        cv.put("nUserID", getUserId());
        // Name, type, sale price and member price come from the parent when one is given,
        // otherwise from the row itself.
        cv.put("sProductName", parent != null ? parent.getName() : entity.getName());
        cv.put("sSpareField5", entity.name2);
        cv.put("nProductType", parent != null ? parent.typeID : entity.typeID);
        cv.put("nProductStatus", STATUS_ON_SALE);
        cv.put("fSalePrice", parent != null ? parent.getPrice() : entity.getPrice());
        cv.put("fDiscountSalePrice", parent != null ? parent.getMemberPrice() : entity.getMemberPrice());
        // The row's sales price is stored as the stock price.
        cv.put("fStockPrice", entity.getSalesPrice());
        cv.put("sBarcode", entity.barcode);
        // Stock starts at 0, and the restock document raises it later.
        cv.put("nStockQty", 0);
        cv.put("nDateTime", System.currentTimeMillis());
        cv.put("nOperationTime", System.currentTimeMillis());
        cv.put("nIsUpdated", 0);
        // A duplicate _id makes insert return -1, so the result is false.
        return getDatabase().insert("T_PRODUCT", null, cv) != -1;
    }

    /**
     * 新增规格商品的扩展：所属父商品、颜色、尺码
     */
    public boolean insertProductDetail(PosActivityProductEntity entity, long productId) {
        ContentValues cv = new ContentValues();
        cv.put("_id", productId);
        cv.put("nShopID", getShopId());
        cv.put("nUserID", getUserId());
        cv.put("nSpareField4", entity.getProductParentID());
        // 0 marks the row as a variant, not a parent.
        cv.put("nSpareField6", 0);
        ClothesSizeInfo sizeInfo = entity.getClothesSizeInfo();
        // Without size info, color and size are left unset.
        if (sizeInfo != null) {
            cv.put("nSpareField8", sizeInfo.getColor().getId());
            cv.put("nSpareField9", sizeInfo.getSize().getCode());
        }
        cv.put("nOperationTime", System.currentTimeMillis());
        cv.put("nIsUpdated", 0);
        // REPLACE overwrites any existing ext row for this id.
        return getDatabase().insertWithOnConflict("T_PRODUCT_EXT1", null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    // endregion

    // region 出入库

    /**
     * 出入库：每行一条库存流水（T_PRODUCTDOC），并改商品库存；入库同时更新进货价。在一个事务中完成。
     *
     * @param rows 每行 nProductID、nProductQty、fStockPrice、sOrderNo
     * @param mode 5 入库，6 出库，2 损耗
     * @return 成功时为空字符串，否则为失败原因
     */
    public String operateStock(List<HashMap<String, String>> rows, int mode, String remarks) {
        // Null or empty rows return a message instead of "", so callers check for the empty
        // string.
        if (rows == null || rows.isEmpty()) {
            return mContext.getString(R.string.report4_stock_no_rows);
        }
        // Only mode 5 adds stock; 6, 2 and any other mode subtract it.
        boolean in = mode == 5;
        long time = System.currentTimeMillis();
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // Document ids are the start time plus the row index, so three rows get time, time+1
            // and time+2.
            long id = time;
            for (HashMap<String, String> row : rows) {
                // A missing or non-numeric field parses to 0.
                long productId = (long) parse(row.get("nProductID"));
                double quantity = parse(row.get("nProductQty"));
                double stockPrice = parse(row.get("fStockPrice"));
                ContentValues doc = new ContentValues();
                doc.put("_id", id++);
                doc.put("nShopID", getShopId());
                doc.put("nUserID", getUserId());
                doc.put("sOrderNo", row.get("sOrderNo"));
                doc.put("nProductTransacType", in ? 100004 : 100005);
                doc.put("nProductID", productId);
                doc.put("sProductName", row.get("sProductName"));
                doc.put("nProductQty", quantity);
                doc.put("fPrice", stockPrice);
                // Amount is quantity times price, so 4 at 2.5 gives 10.
                doc.put("fAmount", quantity * stockPrice);
                doc.put("fStockAmount", quantity * stockPrice);
                doc.put("nStcokDirection", in ? 300001 : 300002);
                doc.put("nDateTime", time);
                doc.put("nDeletionFlag", 0);
                doc.put("sText", remarks);
                doc.put("nSpareField1", mode);
                // 库存变化的原因（库存变化记录读它）和变化前的库存
                doc.put("nPhysicalInventoryID", mode);
                // Read on the same connection inside the transaction, so two rows for one product
                // chain. With stock 10 and two stock-outs of 3, the rows record 10 and then 7, and
                // the product ends at 4.
                doc.put("nStockQty", getStockQuantity(productId));
                doc.put("nOperationTime", time);
                doc.put("nIsUpdated", 0);
                // A failed insert returns the message without setTransactionSuccessful, so every
                // row written so far is rolled back.
                if (db.insert("T_PRODUCTDOC", null, doc) == -1) {
                    return mContext.getString(R.string.report4_product_save_failed);
                }
                if (in) {
                    // Stock-in also replaces the product's stock price with this row's price;
                    // stock-out leaves the price as it is.
                    db.execSQL("UPDATE T_PRODUCT SET nStockQty = ifnull(nStockQty, 0) + ?, fStockPrice = ?, nIsUpdated = 0,"
                                    + " nOperationTime = ? WHERE _id = ? AND nShopID = ?",
                            new Object[]{quantity, stockPrice, time, productId, getShopId()});
                } else {
                    db.execSQL("UPDATE T_PRODUCT SET nStockQty = ifnull(nStockQty, 0) - ?, nIsUpdated = 0,"
                                    + " nOperationTime = ? WHERE _id = ? AND nShopID = ?",
                            new Object[]{quantity, time, productId, getShopId()});
                }
            }
            db.setTransactionSuccessful();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception also rolls back; its message is returned, or a generic one when it has
            // none.
            return e.getMessage() == null ? mContext.getString(R.string.report4_product_save_failed) : e.getMessage();
        } finally {
            db.endTransaction();
        }
    }

    // endregion

    /**
     * 库存迁移：没有库存数量的商品记为 0，多规格的父商品库存改为各规格库存之和。
     * 在一个事务中完成。
     *
     * @param cancelled 迁移已取消时不做任何修改
     */
    public void migrateStock(boolean cancelled) {
        if (cancelled) {
            return;
        }
        // Uses the shop id from ShopPreferenceManager and a connection from IxsaliaConnection, not
        // getShopId and getDatabase.
        String shopId = preferenceManager.getShopId();
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        db.beginTransaction();
        try {
            // NULL stock becomes 0 first, so the sums below add only numbers.
            db.execSQL("UPDATE T_PRODUCT SET nStockQty = 0 WHERE nShopID = ? AND nStockQty IS NULL",
                    new Object[]{shopId});
            // t_product_ext1：nSpareField6 为 1 表示父商品，nSpareField4 为所属父商品
            db.execSQL("UPDATE T_PRODUCT SET nStockQty = (SELECT ifnull(sum(c.nStockQty), 0) FROM T_PRODUCT c "
                            + "JOIN T_PRODUCT_EXT1 e ON e._id = c._id AND e.nShopID = c.nShopID "
                            + "WHERE e.nSpareField4 = T_PRODUCT._id AND c._id <> T_PRODUCT._id AND c.nShopID = T_PRODUCT.nShopID) "
                            + "WHERE nShopID = ? AND _id IN (SELECT p._id FROM T_PRODUCT_EXT1 p WHERE p.nShopID = ? AND p.nSpareField6 = 1 "
                            + "AND EXISTS (SELECT 1 FROM T_PRODUCT_EXT1 s WHERE s.nShopID = p.nShopID AND s.nSpareField4 = p._id AND s._id <> p._id))",
                    new Object[]{shopId, shopId});
            db.setTransactionSuccessful();
        } finally {
            // There is no catch, so an exception rolls back both updates and reaches the caller.
            db.endTransaction();
        }
    }

    // region 商品管理

    /** 商品管理列表的列：行的键与列名相同（颜色、尺码等取自扩展表和字典，没有颜色、尺码的商品为空串） */
    private static final String LIST_COLUMNS = "tp._id, tp.sBarcode, tp.sProductName, tp.fSalePrice, tp.nStockQty, tp.fStockPrice,"
            + " tp.nProductType, tp.fDiscountSalePrice, tp.nSpareField3, tp.nSpareField4, tp.sSpareField1, tp.nSpareField5,"
            + " tp.nProductStatus, c.sSpareField1 AS color, ifnull(s.sFieldValue, '') AS size, tpe.nSpareField8 AS colorID,"
            + " tpe.nSpareField9 AS sizeID, s.nFieldType AS sizeGroupID, tpe.nSpareField4 AS parentId, ifnull(c.sFieldValue, '') AS colorName";
    /**
     * Adds two T_STRING joins, one for color and one for size, both limited to the shop.
     */
    private static final String LIST_FROM = ENTITY_FROM
            + " LEFT JOIN T_STRING c ON c._id = tpe.nSpareField8 AND c.nShopID = tp.nShopID"
            + " LEFT JOIN T_STRING s ON s._id = tpe.nSpareField9 AND s.nShopID = tp.nShopID";
    /** 查找内容匹配条码、名称或拼音检索文字，放在条件最后，参数由 {@link #buildFilterArgs(String)} 给出 */
    private static final String LIST_FILTER = " AND (tp.sBarcode LIKE ? OR tp.sProductName LIKE ? OR tp.sText LIKE ?)";

    /** 最近一次拼出的列表查询中查找内容以前的参数 */
    private final ArrayList<String> listArgs = new ArrayList<>();

    /**
     * @param statuses 商品状态，null 为全部（上架、下架和售完下架）
     */
    private String listWhere(int[] statuses, int posId, long typeId) {
        if (statuses == null) {
            // null means every non-deleted status.
            statuses = new int[]{STATUS_ON_SALE, STATUS_OFF_SALE, STATUS_SOLD_OUT};
        }
        // listArgs is shared: listWhere refills it and buildFilterArgs copies it. Arguments must
        // therefore be taken after their SQL is built and before any other list query is built.
        listArgs.clear();
        // posId is bound as the shop id.
        listArgs.add(String.valueOf(posId));
        StringBuilder where = new StringBuilder(" WHERE tp.nShopID = ? AND tp.nProductStatus IN (");
        // One ? per status, so two statuses give IN (?, ?).
        for (int i = 0; i < statuses.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            listArgs.add(String.valueOf(statuses[i]));
        }
        where.append(")");
        // A type id of 0 or less means all categories.
        if (typeId > 0) {
            where.append(" AND tp.nProductType = ?");
            listArgs.add(String.valueOf(typeId));
        }
        // LIST_FILTER always comes last, with three ? marks that buildFilterArgs fills.
        return where.append(LIST_FILTER).toString();
    }

    /**
     * 商品管理的列表：某些状态、某个分类（0 为全部）的商品，按条码、名称、颜色排序（同款的行相邻）。
     * 参数由随后的 {@link #buildFilterArgs(String)} 给出。
     */
    public String buildProductListSql(int[] statuses, int posId, long typeId) {
        // Rows are read by column name, so the aliases color, size, colorID, sizeID, sizeGroupID,
        // parentId and colorName are the keys. Sorting by barcode, name and then color name keeps
        // the variants of one style together.
        return "SELECT " + LIST_COLUMNS + LIST_FROM + listWhere(statuses, posId, typeId)
                + " ORDER BY tp.sBarcode, tp.sProductName, c.sFieldValue, tp._id";
    }

    /**
     * 本店未删除的商品，按 {@link #buildOrderBy(int)} 排序
     */
    public String buildQuerySql(String filter, int mode) {
        // The order is qualified with tp., so mode 2 gives tp.nStockQty ASC, tp._id ASC.
        return "SELECT " + LIST_COLUMNS + LIST_FROM + listWhere(null, Integer.parseInt(getShopId()), 0) + " ORDER BY tp." + buildOrderBy(mode).replace(", _id", ", tp._id");
    }

    /**
     * 最近拼出的查询的参数，最后是查找内容（如 "%abc%"）
     */
    public String[] buildFilterArgs(String filter) {
        // Copies the list built by the last listWhere, then adds the filter three times; the
        // filter must already contain its % wildcards.
        ArrayList<String> args = new ArrayList<>(listArgs);
        args.add(filter);
        args.add(filter);
        args.add(filter);
        return args.toArray(new String[0]);
    }

    /**
     * 列表的商品总数（分页用）
     */
    public int countProducts(int[] statuses, int posId, long typeId, String filter) {
        // Rebuilds listArgs, so the count and its arguments always agree. Calling it between
        // building another list query and taking that query's arguments replaces them.
        String sql = "SELECT count(*)" + LIST_FROM + listWhere(statuses, posId, typeId);
        Cursor cursor = getDatabase().rawQuery(sql, buildFilterArgs(filter));
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 商品的附加资料（sSpareField1 的 JSON：产地、配料、额外优惠、默认图片）和图片（sImage）
     */
    public Pair<String, String> loadProductExtras(String productId) {
        Cursor cursor = getDatabase().rawQuery("SELECT sSpareField1, sImage FROM T_PRODUCT WHERE _id = ? AND nShopID = ?",
                new String[]{productId, getShopId()});
        try {
            // A missing product gives two empty strings instead of null.
            return cursor.moveToFirst() ? Pair.create(cursor.getString(0), cursor.getString(1)) : Pair.create("", "");
        } finally {
            cursor.close();
        }
    }

    /**
     * 同款商品：所属父商品为 parentId 的各规格商品（含父商品本身）；不是规格商品时为空
     *
     * @param showAllProducts true 包括下架和售完下架的商品
     */
    public ArrayList<ProductEntity> getProductsByParentId(String parentId, boolean showAllProducts) {
        // An empty or "0" parent id returns an empty list without a query.
        if (TextUtils.isEmpty(parentId) || "0".equals(parentId)) {
            return new ArrayList<>();
        }
        // Unlike queryProductsWithClosed, the row whose _id equals parentId is kept.
        // showAllProducts true includes off-sale and sold-out rows.
        return queryEntities("tpe.nSpareField4 = ? AND " + statusFilter(!showAllProducts), args(parentId), "tp._id", 0, 0);
    }

    /**
     * 本店商品的图片（sImage 中的各尺寸地址），用于下载到本机
     */
    public List<ProductPicture> getProductPictures() {
        List<ProductPicture> pictures = new ArrayList<>();
        // Deleted products and rows with NULL or empty sImage are skipped.
        Cursor cursor = getDatabase().rawQuery("SELECT _id, sImage FROM T_PRODUCT WHERE nShopID = ? AND nProductStatus <> 600003"
                + " AND ifnull(sImage, '') <> ''", new String[]{getShopId()});
        try {
            while (cursor.moveToNext()) {
                try {
                    pictures.addAll(ProductHelper.INSTANCE.parsePictureJson(cursor.getLong(0), cursor.getString(1)));
                } catch (org.json.JSONException e) {
                    // A row whose JSON does not parse is logged and skipped; the rest are still
                    // returned.
                    e.printStackTrace();
                }
            }
        } finally {
            cursor.close();
        }
        return pictures;
    }

    /**
     * 把商品移到另一个分类
     */
    public boolean moveProductsToType(long[] productIds, String typeId) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("nProductType", typeId);
            cv.put("nIsUpdated", 0);
            cv.put("nOperationTime", System.currentTimeMillis());
            for (long productId : productIds) {
                // An id that matches no row fails the whole move and rolls back the products
                // already moved.
                if (db.update("T_PRODUCT", cv, "_id = ? AND nShopID = ?", new String[]{String.valueOf(productId), getShopId()}) <= 0) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 按商品名称重新生成各商品的拼音检索文字
     */
    public void refreshPinyin() {
        // Covers every product of the shop, deleted ones included. Each row is updated while the
        // cursor is open, one update at a time, with no transaction.
        Cursor cursor = getDatabase().rawQuery("SELECT _id, sProductName FROM T_PRODUCT WHERE nShopID = ?", new String[]{getShopId()});
        try {
            while (cursor.moveToNext()) {
                HanZiToPinYinUtil.PinYinResult pinYin = HanZiToPinYinUtil.convert(cursor.getString(1));
                ContentValues cv = new ContentValues();
                cv.put("sText", pinYin.getText() + " " + pinYin.getInitials());
                cv.put("sSpareField2", pinYin.getInitials());
                cv.put("sSpareField4", pinYin.getFullPinYin());
                getDatabase().update("T_PRODUCT", cv, "_id = ? AND nShopID = ?", new String[]{cursor.getString(0), getShopId()});
            }
        } finally {
            cursor.close();
        }
    }

    // endregion

    // region 导入

    private boolean notifyEnabled = true;

    /**
     * 保存的商品是否记下变更等待同步（批量导入时关闭）
     */
    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    /**
     * 同名、同条码、同颜色尺码的商品已有
     */
    public boolean isProductExists(ProductEntity product) {
        // Matches name, barcode (NULL as empty), color id and size code among non-deleted
        // products. A product without size info is compared against color 0 and size 0.
        ClothesSizeInfo size = product.getClothesSizeInfo();
        Cursor cursor = getDatabase().rawQuery("SELECT 1" + ENTITY_FROM + " WHERE tp.nShopID = ? AND tp.sProductName = ?"
                        + " AND ifnull(tp.sBarcode, '') = ? AND ifnull(tpe.nSpareField8, 0) = ? AND ifnull(tpe.nSpareField9, 0) = ?"
                        + " AND " + statusFilter(false) + " LIMIT 1",
                new String[]{getShopId(), product.getName(), product.getBarcode() == null ? "" : product.getBarcode(),
                        String.valueOf(size == null ? 0 : size.getColor().getId()), String.valueOf(size == null ? 0 : size.getSize().getCode())});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * 保存导入的商品：分类按名称找到，没有时新建；商品和规格在一个事务中保存。
     *
     * @return 没有保存的商品的行（保存失败时为全部商品）
     */
    public ArrayList<TripleMap<String, Boolean, String>> insertProducts(List<ProductDialogEntity> products) {
        ArrayList<TripleMap<String, Boolean, String>> failed = new ArrayList<>();
        if (products.isEmpty()) {
            return failed;
        }
        ProductTypeDao typeDao = new ProductTypeDao(mContext);
        HashMap<String, String> typeIds = new HashMap<>();
        // Type ids are looked up by name; if two types share a name, the last one read wins.
        for (HashMap<String, String> type : typeDao.queryTypeList(true, false, true)) {
            typeIds.put(type.get("name"), type.get("id"));
        }
        // New type ids start at the current time and go up by one, so each type created here gets
        // its own id.
        long newTypeId = System.currentTimeMillis();
        for (ProductDialogEntity product : products) {
            String typeId = typeIds.get(product.getTypeName());
            if (typeId == null) {
                typeId = String.valueOf(newTypeId++);
                typeDao.createType(product.getTypeName(), "", "0", typeId, "", 0);
                // Adding the new type to the map lets later products with the same type name reuse
                // it instead of creating another.
                typeIds.put(product.getTypeName(), typeId);
            }
            product.type(typeId);
        }
        typeDao.close();
        ProductExtModel extModel = new ProductExtModel(mContext);
        // Both steps must succeed. batchInsertExt runs only when saveProducts returned true, after
        // that transaction has ended.
        boolean saved = saveProducts(products, false) && extModel.batchInsertExt(products);
        extModel.close();
        for (ProductDialogEntity product : products) {
            // On failure, every product is reported with its barcode, name and type name.
            if (!saved) {
                TripleMap<String, Boolean, String> row = new TripleMap<>();
                row.put(ProductExcelManager.Companion.getBarcodeLabelKey(), true, product.getsBarcode());
                row.put(ProductExcelManager.Companion.getProductNameKey(), true, product.getsProductName());
                row.put(ProductExcelManager.Companion.getBrandKey(), true, product.getTypeName());
                failed.add(row);
            } else if (notifyEnabled) {
                // One sync thread per saved product, with flags {1, 1} recording an insert.
                new ProductSyncThread(mContext, product.getsProductID(), new int[]{1, 1}).start();
            }
        }
        return failed;
    }

    // endregion

    /**
     * seed 之后第一个没有商品用过的电子秤商品编码（T_PRODUCT_EXT1.nSpareField1）
     */
    public int nextScaleCode(int seed) {
        // The search starts after seed, so seed 5 with 6 and 7 taken returns 8; a negative seed
        // starts at 1.
        int code = Math.max(seed, 0) + 1;
        while (true) {
            Cursor cursor = getDatabase().rawQuery("SELECT 1 FROM T_PRODUCT_EXT1 WHERE nShopID = ? AND nSpareField1 = ? LIMIT 1",
                    new String[]{getShopId(), String.valueOf(code)});
            try {
                // Each candidate costs one query until a free code is found.
                if (!cursor.moveToFirst()) {
                    return code;
                }
            } finally {
                cursor.close();
            }
            code++;
        }
    }

    /**
     * 设置商品的电子秤商品编码，成功时为 true
     */
    public boolean updateScaleCode(long productId, String scaleCode) {
        ContentValues cv = new ContentValues();
        // Only an existing ext row is updated, so a product without one returns false.
        cv.put("nSpareField1", scaleCode);
        return getDatabase().update("T_PRODUCT_EXT1", cv, "nShopID = ? AND _id = ?",
                new String[]{getShopId(), String.valueOf(productId)}) > 0;
    }

    /**
     * 员工提成：时间内各员工（销售单的导购员，没有导购员时为收银员）的销售单数和销售额（减去退货），
     * 每条启用、在有效期内且适用于该员工的提成规则一行，按提成金额从高到低
     */
    public List<EmployeeCommissionReportEntity> queryEmployeeCommissions(ReportInitValueEntity filter, List<CommissionRuleInfo> rules) {
        // The employee is the guide id in sSpareField5 when it is non-empty, otherwise nUserID.
        String employee = "coalesce(nullif(d.sSpareField5, ''), d.nUserID)";
        List<String> args = new ArrayList<>(java.util.Arrays.asList(getShopId(), String.valueOf(filter.getStart()), String.valueOf(filter.getEnd())));
        String userFilter = "";
        // A user id of 0 or less means all employees.
        if (filter.getUserID() > 0) {
            userFilter = " AND " + employee + " = ?";
            args.add(String.valueOf(filter.getUserID()));
        }
        List<EmployeeCommissionReportEntity> employees = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Orders count the distinct order numbers of type 100001 rows. The amount adds 100001 rows
        // and subtracts 100015 rows, so 300 sold and 50 returned gives 250.
        try (Cursor cursor = getDatabase().rawQuery("SELECT " + employee + " employee, ifnull(u.sUserName, ''),"
                + " count(DISTINCT CASE WHEN d.nProductTransacType = 100001 THEN d.sOrderNo END),"
                + " sum(CASE d.nProductTransacType WHEN 100001 THEN d.fAmount ELSE -d.fAmount END)"
                + " FROM T_PRODUCTDOC d LEFT JOIN T_USER u ON u._id = " + employee
                + " WHERE d.nShopID = ? AND d.nDateTime >= ? AND d.nDateTime <= ? AND d.nProductTransacType IN (100001, 100015)"
                + " AND (d.nDeletionFlag IS NULL OR d.nDeletionFlag <> 1)" + userFilter + " GROUP BY employee", args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                long employeeId = cursor.getLong(0);
                double saleAmount = cursor.getDouble(3);
                for (CommissionRuleInfo rule : rules) {
                    // Rules are checked against the current time, not the report's date range;
                    // disabled or expired rules are skipped.
                    if (!rule.getEnable() || now < rule.getValidateTime().getStartTime() || now > rule.getValidateTime().getEndTime()) {
                        continue;
                    }
                    for (ApplicableStaff staff : rule.getApplicableStaffs().getStaffs()) {
                        // One row is added per matching staff entry in each valid rule, so an
                        // employee listed in two rules appears twice.
                        if (staff.getId() == employeeId) {
                            ReportInitValueEntity staffFilter = new ReportInitValueEntity(filter.getStart(), filter.getEnd());
                            staffFilter.setGuideUserID(employeeId);
                            employees.add(new EmployeeCommissionReportEntity(cursor.getString(1), staff.getPhone(), rule.getRuleName(),
                                    cursor.getString(2), String.valueOf(saleAmount), CommissionRuleManager.calculateCommission(saleAmount, rule), staffFilter));
                        }
                    }
                }
            }
        }
        // Commission amounts are strings, so they are parsed to sort from highest to lowest.
        employees.sort((a, b) -> Double.compare(Double.parseDouble(b.getCommissionAmount()), Double.parseDouble(a.getCommissionAmount())));
        return employees;
    }
}
