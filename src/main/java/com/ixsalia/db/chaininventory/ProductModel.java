/*
 * Defines the data-access model for the product table, scoped to the current shop through the
 * inherited getShopId(). Most methods first set inherited query state (columns, from clause, where
 * clause with bound arguments) and then call queryCursor, executeUpdate or raw SQL on
 * getDatabase(), so those setters must run before the query. save and the update validation use
 * the activation model from DbApplication to decide which duplicate checks run, and they report a
 * rejection through showMessage. The static column descriptors in allColumns feed
 * ProductTableModel, which SqlModel.readRow fills from cursor rows. Entity loaders re-read stored
 * products, drop rows whose status is not 600001 or 600002, and report renamed products through a
 * caller-supplied map.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.db.DbApplication;
import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.db.entity.ProductAttributeRuleEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.db.model.ShopModel;
import com.ixsalia.util.common.StringCheck;
import com.ixsalia.util.common.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Product-table model that extends ShopModel, so every query here can filter by the shop id that
 * the base class supplies.
 */
public class ProductModel extends ShopModel {
    /**
     * Typed column descriptors for T_PRODUCT, one per stored column. stockQty is declared as a
     * double column even though its stored name uses the n prefix that the long columns use.
     */
    public static final SqlModel.Column<Long> shopIdColumn;
    public static final SqlModel.Column<Long> idColumn;
    public static final SqlModel.Column<String> productName;
    public static final SqlModel.Column<String> productDescription;
    public static final SqlModel.Column<Long> productType;
    public static final SqlModel.Column<Long> productStatus;
    public static final SqlModel.Column<Double> showPrice;
    public static final SqlModel.Column<Double> buyPrice;
    public static final SqlModel.Column<Double> stockPrice;
    public static final SqlModel.Column<Double> salePrice;
    public static final SqlModel.Column<String> barcode;
    public static final SqlModel.Column<String> image;
    public static final SqlModel.Column<Long> productUnit;
    public static final SqlModel.Column<Double> stockQty;
    public static final SqlModel.Column<Long> currency;
    public static final SqlModel.Column<Long> sortColumn;
    public static final SqlModel.Column<String> text;
    public static final SqlModel.Column<Long> updateFlag;
    public static final SqlModel.Column<String> supplier;
    public static final SqlModel.Column<Long> isUpdated;
    public static final SqlModel.Column<Long> operationTime;
    public static final SqlModel.Column<String> platform;
    public static final SqlModel.Column<String> productNumber;
    public static final SqlModel.Column<Double> discountSalePrice;
    public static final SqlModel.Column<Long> foodCategory;
    public static final SqlModel.Column<String> spareField1;
    public static final SqlModel.Column<String> spareField2;
    public static final SqlModel.Column<String> spareField3;
    public static final SqlModel.Column<String> spareField4;
    public static final SqlModel.Column<String> spareField5;
    public static final SqlModel.Column<Long> spareNumberField1;
    public static final SqlModel.Column<Long> spareNumberField2;
    public static final SqlModel.Column<Long> spareNumberField3;
    public static final SqlModel.Column<Long> spareNumberField4;
    public static final SqlModel.Column<Long> spareNumberField5;
    public static final SqlModel.Column<Double> spareDecimalField1;
    public static final SqlModel.Column<Double> spareDecimalField2;
    public static final SqlModel.Column<Double> spareDecimalField3;
    public static final SqlModel.Column<Double> spareDecimalField4;
    public static final SqlModel.Column<Double> spareDecimalField5;
    /**
     * Read-only view of every descriptor, in the order they are added below. ProductTableModel
     * passes it as its column list, so a new column must be declared, created and added here to be
     * read.
     */
    public static final Collection<SqlModel.Column> allColumns;

    /**
     * Starts true and is set to false only by validateProductCode when it finds a duplicate
     * product number. Nothing in this class resets it.
     */
    public boolean valid = true;

    static {
        shopIdColumn = SqlModel.Column.longColumn("");
        idColumn = SqlModel.Column.longColumn("");
        productName = SqlModel.Column.stringColumn("sProductName");
        productDescription = SqlModel.Column.stringColumn("sProductDescription");
        productType = SqlModel.Column.longColumn("nProductType");
        productStatus = SqlModel.Column.longColumn("nProductStatus");
        showPrice = SqlModel.Column.doubleColumn("fShowPrice");
        buyPrice = SqlModel.Column.doubleColumn("fBuyPrice");
        stockPrice = SqlModel.Column.doubleColumn("fStockPrice");
        salePrice = SqlModel.Column.doubleColumn("fSalePrice");
        barcode = SqlModel.Column.stringColumn("sBarcode");
        image = SqlModel.Column.stringColumn("sImage");
        productUnit = SqlModel.Column.longColumn("nProductUnit");
        stockQty = SqlModel.Column.doubleColumn("nStockQty");
        currency = SqlModel.Column.longColumn("nCurrency");
        sortColumn = SqlModel.Column.longColumn("");
        text = SqlModel.Column.stringColumn("sText");
        updateFlag = SqlModel.Column.longColumn("nUpdateFlag");
        supplier = SqlModel.Column.stringColumn("sSupplier");
        isUpdated = SqlModel.Column.longColumn("nIsUpdated");
        operationTime = SqlModel.Column.longColumn("nOperationTime");
        platform = SqlModel.Column.stringColumn("sPlatform");
        productNumber = SqlModel.Column.stringColumn("sProductNumber");
        discountSalePrice = SqlModel.Column.doubleColumn("fDiscountSalePrice");
        foodCategory = SqlModel.Column.longColumn("nFoodCategory");
        spareField1 = SqlModel.Column.stringColumn("sSpareField1");
        spareField2 = SqlModel.Column.stringColumn("sSpareField2");
        spareField3 = SqlModel.Column.stringColumn("sSpareField3");
        spareField4 = SqlModel.Column.stringColumn("sSpareField4");
        spareField5 = SqlModel.Column.stringColumn("sSpareField5");
        spareNumberField1 = SqlModel.Column.longColumn("nSpareField1");
        spareNumberField2 = SqlModel.Column.longColumn("nSpareField2");
        spareNumberField3 = SqlModel.Column.longColumn("nSpareField3");
        spareNumberField4 = SqlModel.Column.longColumn("nSpareField4");
        spareNumberField5 = SqlModel.Column.longColumn("nSpareField5");
        spareDecimalField1 = SqlModel.Column.doubleColumn("fSpareField1");
        spareDecimalField2 = SqlModel.Column.doubleColumn("fSpareField2");
        spareDecimalField3 = SqlModel.Column.doubleColumn("fSpareField3");
        spareDecimalField4 = SqlModel.Column.doubleColumn("fSpareField4");
        spareDecimalField5 = SqlModel.Column.doubleColumn("fSpareField5");

        // The add order here sets the order of allColumns and so the column list that
        // ProductTableModel uses.
        ArrayList<SqlModel.Column> columns = new ArrayList<>();
        columns.add(shopIdColumn);
        columns.add(idColumn);
        columns.add(productName);
        columns.add(productDescription);
        columns.add(productType);
        columns.add(productStatus);
        columns.add(showPrice);
        columns.add(buyPrice);
        columns.add(stockPrice);
        columns.add(salePrice);
        columns.add(barcode);
        columns.add(image);
        columns.add(productUnit);
        columns.add(stockQty);
        columns.add(currency);
        columns.add(sortColumn);
        columns.add(text);
        columns.add(updateFlag);
        columns.add(supplier);
        columns.add(isUpdated);
        columns.add(operationTime);
        columns.add(platform);
        columns.add(productNumber);
        columns.add(discountSalePrice);
        columns.add(foodCategory);
        columns.add(spareField1);
        columns.add(spareField2);
        columns.add(spareField3);
        columns.add(spareField4);
        columns.add(spareField5);
        columns.add(spareNumberField1);
        columns.add(spareNumberField2);
        columns.add(spareNumberField3);
        columns.add(spareNumberField4);
        columns.add(spareNumberField5);
        columns.add(spareDecimalField1);
        columns.add(spareDecimalField2);
        columns.add(spareDecimalField3);
        columns.add(spareDecimalField4);
        columns.add(spareDecimalField5);
        // Wrapped read-only so that no caller can change the column set shared by every
        // ProductTableModel.
        allColumns = Collections.unmodifiableCollection(columns);
    }

    public ProductModel(Context context) {
        super(context);
    }

    /**
     * Runs the inherited column-match filter built from values and reports whether any row comes
     * back. A null values array or a null cursor both give false, and the cursor is closed before
     * returning.
     */
    private boolean hasMatchingRow(String[] values) {
        if (values == null) return false;
        setWhereColumns(values);
        Cursor cursor = queryCursor();
        if (cursor == null) return false;
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Returns true when another active row (status 600001 or 600002) in this shop already has this
     * product number. Despite the method name, true means the code is taken. A null or empty code
     * returns false, so a blank product number never blocks a save.
     */
    private boolean validateProductCode(String code, String excludeId) {
        if (code == null || code.length() == 0) {
            return false;
        }

        String where = "" + getShopId() + " and sProductNumber=? and (nProductStatus=600001 or nProductStatus=600002 )";
        // When updating, the row being edited is left out so that it does not count as a duplicate
        // of itself. The id is concatenated into the SQL text rather than bound.
        if (excludeId != null) {
            where = where + " and _id!=" + excludeId;
        }
        setWhere(where, new String[]{code});
        Cursor cursor = queryCursor();
        boolean exists = cursor.moveToFirst();
        cursor.close();
        // On a duplicate, the user is told and the valid field is cleared as well as returning
        // true. Callers treat true as a rejection.
        if (exists) {
            showMessage(context.getString(R.string.pos_product_exit_code));
            valid = false;
        }
        return exists;
    }

    /**
     * Returns false at once when either value is null. Otherwise it applies the inherited pair
     * filter and reports whether the first row exists.
     */
    private boolean hasMatchingPair(String first, String second) {
        if (first == null) return false;
        if (second == null) return false;
        setPairWhere(first, second);
        Cursor cursor = queryCursor();
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Like hasMatchingRow but keyed on a single id. The try/finally closes the cursor even if
     * moveToFirst throws, and a null cursor gives false.
     */
    private boolean hasMatchingId(String id) {
        if (id == null) return false;
        setKeyWhere(id);
        Cursor cursor = queryCursor();
        boolean exists = false;
        if (cursor != null) {
            try {
                exists = cursor.moveToFirst();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return exists;
    }


    /**
     * Saves only after validateBeforeSave passes. On a rejection it returns false without calling
     * super.save, and the message has already been shown by the validator.
     */
    @Override
    public boolean save() {
        boolean result = false;
        // isSyncEnabled() is called after a successful save. In this class it is a hook that
        // returns false, and its result is not used here.
        if (validateBeforeSave()) {
            result = super.save();
            isSyncEnabled();
        }
        return result;
    }

    /**
     * Writes the stock quantity as text built by string concatenation, for example 3.0 becomes
     * "3.0". Only the row selected by setIdWhere(productId) is updated, and the return value is
     * whatever executeUpdate reports.
     */
    public boolean updateStockQty(double stockQty, long productId) {
        setColumn("nStockQty", stockQty + "");
        setIdWhere(productId);
        return super.executeUpdate();
    }

    /**
     * Returns false for a null scale code without querying. Otherwise setScaleWhere builds the
     * filter from the code and productId (used during updates so the edited row can be left out),
     * and the result is true if any row matches.
     */
    public boolean hasMatchingScaleCode(String scaleCode, String productId) {
        if (scaleCode == null) return false;
        setScaleWhere(scaleCode, productId);
        Cursor cursor = queryCursor();
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Stores status as given, with no check on its value, on the row chosen by setProductIdWhere.
     */
    public boolean updateProductStatus(String status, String productId) {
        setColumn("nProductStatus", status);
        setProductIdWhere(productId);
        return executeUpdate();
    }

    /**
     * Returns sSpareField1 of the product with the given id, or an empty string.
     */
    public String getSpareField1ById(long id) {
        // Stays an empty string when no row matches or when any exception is caught. The catch
        // block swallows errors silently.
        String result = "";
        Cursor cursor = null;
        try {
            if (DbCommonMethod.Companion.isClothingMode()) {
                String where = "" + id +
                        " or T_PRODUCT_EXT1._id == " + id +
                        ") and T_PRODUCT.nShopID = " + getShopId();
                cursor = getDatabase().rawQuery(where, new String[0]);
            } else {
                // Binds the shop id and product id as arguments, so only this shop's row with that
                // _id is read.
                String[] whereArgs = new String[2];
                whereArgs[0] = getShopId();
                whereArgs[1] = String.valueOf(id);
                setWhere(" nShopID=?  and _id=? ", whereArgs);
                cursor = super.queryCursor();
            }
            // Only the first matching row is used. Its sSpareField1 is found by column name
            // because the selected column set here is not fixed.
            if (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex("sSpareField1"));
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Duplicate checks before an insert. Activation model 1 rejects a matching key-column pair,
     * then, only when scale support is on and a scale code is set, rejects a scale code already in
     * use. Model 2 rejects an existing id and then a product number already used by an active
     * product. Any other model value skips every check and returns true.
     */
    protected boolean validateBeforeSave() {
        // The activation model comes from the application instance as a string and is parsed to an
        // int before it is compared.
        int activationModel = StringUtil.parseIntOrZero(DbApplication.Companion.getInstance().getActivationModel());
        if (activationModel == 1) {
            String[] values = new String[]{getValue(keyColumns[0]), getValue(keyColumns[1])};
            if (hasMatchingRow(values)) {
                showMessage(context.getString(R.string.pos_product_exit));
                return false;
            }
            String scaleCode = super.getValue(scaleCodeColumn);
            if (LQKConfiguration.getInstance().isScaleEnabled()
                    && !StringCheck.instance.isNullOrEmpty(scaleCode)
                    && hasScaleCode(scaleCode)) {
                showMessage(context.getString(R.string.pos_product_exit_scale_code));
                return false;
            }
        } else if (activationModel == 2) {
            String id = getValue(keyColumns[0]);
            if (hasMatchingId(id)) {
                showMessage(context.getString(R.string.pos_product_exit));
                return false;
            }
            // Passing null as the excluded id means every existing row counts, which suits a new
            // insert.
            String code = getValue("sProductNumber");
            if (validateProductCode(code, null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the id filter with the flag set to false and returns the open cursor. The caller
     * must close it.
     */
    public Cursor queryById(long id) {
        setIdFilter(id, false);
        return super.queryCursor();
    }

    /**
     * Selects only nStockQty, so the value is read at index 0. Returns 0.0 when no row matches
     * this id in the current shop, and closes the cursor in both cases.
     */
    public double getStockQtyById(long id) {
        setColumns("nStockQty");
        String[] whereArgs = new String[2];
        whereArgs[0] = "" + id;
        whereArgs[1] = getShopId();
        setWhere("_id=? and nShopID=?", whereArgs);
        Cursor cursor = super.queryCursor();
        double stock = 0.0;
        if (cursor.moveToFirst()) {
            stock = cursor.getDouble(0);
        }
        cursor.close();
        return stock;
    }

    /**
     * The update counterpart of validateBeforeSave. Each check leaves out the row being edited,
     * whose id is read from the column named by currentId(), so a product does not collide with
     * its own stored values. A model other than 1 or 2 skips all checks.
     */
    protected boolean validateBeforeUpdate() {
        int activationModel = StringUtil.parseIntOrZero(DbApplication.Companion.getInstance().getActivationModel());
        if (activationModel == 1) {
            String[] values = new String[]{super.getValue(keyColumns[0]), super.getValue(keyColumns[1])};
            String id = getValue(super.currentId());
            // Both key values must be present before the duplicate query runs. A missing value
            // skips the check rather than rejecting the update.
            if (values[0] != null && values[1] != null && hasMatchingRowWithValue(values, id)) {
                showMessage(context.getString(R.string.pos_product_exit));
                return false;
            }

            if (LQKConfiguration.getInstance().isScaleEnabled()) {
                String scaleCode = super.getValue(scaleCodeColumn);
                // hasMatchingScaleCode runs first and returns false for a null code. The
                // empty-string test then stops an empty scale code from being reported as a
                // duplicate.
                if (hasMatchingScaleCode(scaleCode, id) && !StringCheck.instance.isNullOrEmpty(scaleCode)) {
                    showMessage(context.getString(R.string.pos_product_exit_scale_code));
                    return false;
                }
            }
        } else if (activationModel == 2) {
            // In model 2 the first key column and the current id form a pair. A stored row
            // matching the pair rejects the update.
            String productCode = super.getValue(keyColumns[0]);
            String id = getValue(super.currentId());
            if (hasMatchingPair(productCode, id)) {
                showMessage(context.getString(R.string.pos_product_exit));
                return false;
            }

            String code = getValue("sProductNumber");
            // Passing the current id excludes this product, so keeping its own product number does
            // not count as a clash.
            if (validateProductCode(code, id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a raw export query that returns name, barcode, stock, stock price, sale price,
     * discount price, type name from t_string, and nSpareField3. Rows with status 600003 are
     * excluded, and the shop id is inlined into the SQL. The caller owns the returned cursor.
     */
    public Cursor queryAllForExport() {
        String pSql;
        // Clothing mode also inner-joins t_product_ext1, so products without an ext1 row are left
        // out. It adds size, size group, parent id and color name columns. Each lookup falls back
        // to the localized "none" text when t_string has no match in this shop.
        if (DbCommonMethod.Companion.isClothingMode()) {
            pSql = "select p.sProductName,p.sBarcode,p.nStockQty,p.fStockPrice,p.fSalePrice,p.fDiscountSalePrice, s.sFieldName, "
                    + "p.nSpareField3"
                    + "  " +
                    ",ifnull((select sFieldValue from t_string where _id = pext.nSpareField9 AND nSHopID=" + getShopId() + "),'" + context.getString(R.string.none) + "') sizeName"
                    + " " +
                    ", ifnull((select sFieldValue from t_string where _id = ifnull((select nFieldType from t_string where _id = pext.nSpareField9 AND nSHopID = " + getShopId() + "), 0) AND nSHopID = " + getShopId() + "),'" + context.getString(R.string.none) + "')  sizeGroupName, " +
                    "pext.nSpareField4 parentId,ifnull((select sFieldName from t_string where _id = pext.nSpareField8 AND nSHopID=" + getShopId() + "),'" + context.getString(R.string.none) + "') colorName" +
                    " from t_product as p "
                    + " INNER JOIN t_product_ext1 pext on p._id = pext._id"
                    + " " +
                    " left join t_string as s on p.nProductType=s._id" +
                    " where " +
                    " p.nShopID='" + getShopId() + "'" +
                    " and p.nProductStatus<>600003"
            ;
        } else {
            // Retail mode and the remaining mode build the same query.
            if (DbCommonMethod.Companion.isRetailMode()) {
                pSql = "select p.sProductName,p.sBarcode,p.nStockQty,p.fStockPrice,p.fSalePrice,p.fDiscountSalePrice, s.sFieldName, "
                        + "p.nSpareField3"
                        + " from t_product as p "
                        + " left join t_string as s on p.nProductType=s._id" +
                        " where " +
                        " p.nShopID='" + getShopId() + "'" +
                        " and p.nProductStatus<>600003"
                ;
            } else {
                pSql = "select p.sProductName,p.sBarcode,p.nStockQty,p.fStockPrice,p.fSalePrice,p.fDiscountSalePrice, s.sFieldName, "
                        + "p.nSpareField3"
                        + " from t_product as p "
                        + " left join t_string as s on p.nProductType=s._id" +
                        " where " +
                        " p.nShopID='" + getShopId() + "'" +
                        " and p.nProductStatus<>600003";
            }
        }
        // A null argument array is passed because every value is already inlined into the SQL
        // text.
        return getDatabase().rawQuery(pSql, null);
    }

    /**
     * Returns a cursor with one count column for this shop's products whose status is not 600003.
     * The caller must move to the first row and close the cursor.
     */
    public Cursor countActiveProducts() {
        super.setColumns("count(*) as count");
        String[] whereArgs = new String[1];
        whereArgs[0] = getShopId();
        setWhere(" nShopID=?  and nProductStatus<>600003 ", whereArgs);
        return super.queryCursor();
    }

    /**
     * Checks whether this shop has at least one product with type 500000 and status 600001 or
     * 600002. A null cursor is treated as none.
     */
    public boolean hasSellableProducts() {
        super.setColumns("");
        String[] whereArgs = new String[1];
        whereArgs[0] = getShopId();
        boolean availableProduct = false;
        // The trailing limit 1 is carried inside the where text, so the query can stop after the
        // first match.
        setWhere(" nShopID=? and nProductType = 500000 and nProductStatus in (600001,600002) limit 1 ", whereArgs);
        Cursor cursor = super.queryCursor();
        if (cursor != null) {
            availableProduct = cursor.moveToFirst();
            cursor.close();
        }
        return availableProduct;
    }

    /**
     * Counts products with nFoodCategory 1 and status 600001 in this shop, and returns true when
     * the count is above zero. For example, a count of 3 gives true and a count of 0 gives false.
     */
    public boolean hasFoodCategoryProducts() {
        setColumns("count(*)");
        setCondition("nFoodCategory=1 and nProductStatus=600001 and nShopID=" + getShopId());
        Cursor cursor = super.queryCursor();
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /**
     * Returns false for a null code without querying. Otherwise it reports whether any row matches
     * the inherited scale-code filter. Called from validateBeforeSave only when the code is
     * non-empty and scale support is on.
     */
    protected boolean hasScaleCode(String scaleCode) {
        if (scaleCode == null) return false;
        setScaleCodeWhere(scaleCode);
        Cursor cursor = queryCursor();
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Like hasFoodCategoryProducts, but a product counts only when its stock is at or below the
     * value in its own fSpareField1 column. For example, a stock of 2.0 with fSpareField1 5.0
     * counts, while a stock of 6.0 does not.
     */
    public boolean hasLowStockFoodProducts() {
        setColumns("count(*)");
        setCondition("nFoodCategory=1 and nProductStatus=600001 and nStockQty<=fSpareField1 and nShopID=" + getShopId());
        Cursor cursor = super.queryCursor();
        cursor.moveToFirst();
        boolean exists = cursor.getInt(0) > 0;
        cursor.close();
        return exists;
    }

    /**
     * Returns the attribute group ids stored for the given product, or an empty string.
     */
    public String getAttributeGroupIds(String productId) {

        // The aliases tp and ext qualify the selected columns, so the from clause set next must
        // define both aliases.
        setColumns("tp._id,ext.sSpareField9 attributeGroupIDs");
        setFrom("");
        String[] whereArgs = new String[2];
        whereArgs[0] = "" + productId;
        whereArgs[1] = getShopId();
        setWhere("tp._id=? and tp.nShopID=?  and (tp.nProductStatus=600001 or tp.nProductStatus=600002) ", whereArgs);
        Cursor cursor = super.queryCursor();
        String attributeGroupIds = "";
        if (cursor != null) {
            // The loop body runs at most once: it reads the first row and breaks, so any further
            // rows are ignored. If no row matches, the empty-string default is returned.
            while (cursor.moveToFirst()) {
                attributeGroupIds = cursor.getString(cursor.getColumnIndex("attributeGroupIDs"));
                break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return attributeGroupIds;
    }

    /**
     * Targets this shop's rows whose fDiscountSalePrice is null, 0 or an empty string. The SET
     * part comes from updatePrefix(), and the statement runs directly with the shop id inlined.
     */
    public void updateMissingDiscountPrices() {
        String sql = "" + updatePrefix() +
                " where (fDiscountSalePrice is null or fDiscountSalePrice=0 or fDiscountSalePrice='') and nShopID=" + getShopId();
        getDatabase().execSQL(sql);
    }

    /**
     * Splits a comma-separated type list into one bound argument per type, trimming the spaces
     * around each. For example, "1, 2" gives the arguments [shopId, "1", "2"] and the placeholders
     * "?,?". Only status 600001, 600002 or 600004 is returned, and the caller closes the cursor.
     */
    public Cursor queryByProductType(String productTypes) {
        String[] types = productTypes == null ? new String[0] : productTypes.split(",");
        String[] whereArgs = new String[types.length + 1];
        whereArgs[0] = getShopId();
        StringBuilder placeholders = new StringBuilder();
        // Argument slot 0 holds the shop id, so type i goes to slot i+1 to keep it in line with
        // its placeholder.
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
            whereArgs[i + 1] = types[i].trim();
        }
        setWhere(" nShopID=? and nProductType in ( " + placeholders + " ) and ( nProductStatus=600001 or nProductStatus=600002 or nProductStatus=600004 )", whereArgs);
        return super.queryCursor();
    }

    /**
     * Despite its name, idList is bound as a single _id value, so at most the rows with exactly
     * that id in this shop are read. Each row is copied into a new ProductTableModel using the
     * shared column list.
     */
    public ArrayList<ProductTableModel> queryTableModelsById(String idList) {
        setWhere("_id = ? and nShopID = ?", new String[]{idList, getShopId()});

        Cursor cursor = queryCursor();
        // A null cursor is turned into an exception here instead of an empty result.
        if (cursor == null) {
            throw new NullPointerException("wrong sql");
        }
        ArrayList<ProductTableModel> models = new ArrayList<ProductTableModel>();
        ProductTableModel productModel;
        while (cursor.moveToNext()) {
            productModel = new ProductTableModel();
            SqlModel.readRow(cursor, productModel);
            models.add(productModel);
        }
        cursor.close();
        return models;
    }

    /**
     * Marks the row as updated and adds 2 to nUpdateFlag, treating a null flag as 0. For example,
     * null becomes 2 and 3 becomes 5. The id and shop id are bound as arguments.
     */
    public void markUpdated(String idList) {
        getDatabase().execSQL("UPDATE t_product set nIsUpdated = 1,nUpdateFlag= case when nUpdateFlag is null " +
                        "then 2 else nUpdateFlag+2 end Where _id = ? and nShopID = ?",
                new Object[]{idList, getShopId()});
    }

    /**
     * Same as queryProductListWithSpecial but without the special-product join.
     */
    protected Cursor queryProductList(String productType, String searchText, boolean excludeComponents) {
        return queryProductListWithSpecial(productType, searchText, excludeComponents, false);
    }

    /**
     * Rejects a null or empty values array and a null id before querying. setWhereColumns with the
     * id builds the filter that leaves out the edited row.
     */
    private boolean hasMatchingRowWithValue(String[] values, String id) {
        if (values == null || values.length == 0) return false;
        if (id == null) return false;
        setWhereColumns(values, id);
        Cursor cursor = queryCursor();
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Builds the product list query. It keeps status 600001 or 600002, then adds an optional type,
     * an optional text search, a food-category filter and the shop filter. The from clause
     * left-joins ext1, ext2 and t_string unit names, and optionally t_product_special. The caller
     * closes the cursor.
     */
    protected Cursor queryProductListWithSpecial(String productType, String searchText, boolean excludeComponents, boolean includeSpecial) {
        StringBuilder condition = new StringBuilder("(T_PRODUCT.nProductStatus=600001 or T_PRODUCT.nProductStatus=600002) ");

        String productTypeFilter = "";
        // A null productType means no type filter. Single quotes are doubled before inlining, so
        // O'Brien becomes O''Brien inside the literal.
        if (productType != null) {
            productTypeFilter = " and T_PRODUCT.nProductType='"
                    + productType.replace("'", "''") + "'";
            condition.append(productTypeFilter);
        }
        String text = "";
        // An empty search text adds no filter. Otherwise the escaped text is matched as a
        // substring of name, sText or product number. For example, "tea" matches "Green tea".
        if (!"".equals(searchText)) {
            String escapedText = searchText.replace("'", "''");
            text = " and (" +
                    "T_PRODUCT.sProductName like '%" + escapedText + "%'" +
                    " or T_PRODUCT.sText like '%" + escapedText + "%'" +
                    " or T_PRODUCT.sProductNumber like '%" + escapedText + "%'" +
                    ")";
            condition.append(text);
        }
        String foodCategoryFilter = "";
        // With excludeComponents only nFoodCategory 0 is kept. Without it both 0 and 2 are kept,
        // and category 1 is always excluded.
        if (excludeComponents) {
            foodCategoryFilter  = " and T_PRODUCT.nFoodCategory=0 ";
        } else {
            foodCategoryFilter = " and (T_PRODUCT.nFoodCategory=0 or T_PRODUCT.nFoodCategory=2)";
        }
        condition.append(foodCategoryFilter);
        String shopFilter = " and T_PRODUCT.nShopID=" + getShopId();
        condition.append(shopFilter);
        setCondition(condition.toString());
        // Left joins keep products that have no ext1, ext2 or unit-name row, whose joined columns
        // then come back null.
        String baseJoin = " T_PRODUCT" +
                " left join T_PRODUCT_EXT1" +
                " on T_PRODUCT_EXT1._id = T_PRODUCT._id" +
                " left join t_product_ext2 " +
                " on T_PRODUCT._id = t_product_ext2._id" +
                " left join t_string " +
                " on unitType in (254,255) and t_product.nProductUnit = t_string._id ";
        // The special-product table is left-joined only on request, so products without a special
        // row still appear.
        String specialJoin = includeSpecial ? (" LEFT JOIN t_product_special ON t_product_special._id = t_product._id ") : "";
        setFrom(baseJoin + specialJoin);
        return super.queryCursor();
    }

    /**
     * Like queryById, but the caller chooses the flag passed to setIdFilter. The caller closes the
     * cursor.
     */
    public Cursor queryByIdAndFlag(long id, boolean useFlag) {
        setIdFilter(id, useFlag);
        return super.queryCursor();
    }

    /**
     * The ids are joined with commas into the statement text, while the shop id is bound as the
     * only argument.
     */
    public void markProductsUpdated(List<String> productIds) {
        String idList = "" + StringUtil.instance.joinCollection(",", productIds) + ") and nShopID = ?";
        getDatabase().execSQL(idList, new Object[]{getShopId()});
    }

    /**
     * Returns false after printing the stack trace if building or running the statement throws
     * anything, and true otherwise.
     */
    public boolean updateStockOnly(long id, double stockQty) {
        try {
            String sql = "" + stockQty +
                    " where _id=" + id + " and nShopID=" + getShopId();
            getDatabase().execSQL(sql);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Adds quantityChange to the stored stock, treating a null stock as 0. For example, null plus
     * 5.0 gives 5.0, and 10.0 plus -2.0 gives 8.0. Any Throwable is printed and turned into a
     * false result.
     */
    public boolean updateStockAndPrice(long id, double quantityChange, double price) {
        try {
            String sql = "" + price + ", " +
                    "nStockQty=ifnull(nStockQty, 0)+" + quantityChange + ","
                    + updatePrefix() +
                    "where _id=" + id + " and nShopID=" + getShopId();
            getDatabase().execSQL(sql);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Re-reads each input product from the database and returns fresh entities only for those
     * still active (status 600001 or 600002) in this shop. Missing or inactive ones are dropped.
     * productNameMap is cleared first, then filled with id to current name for every product whose
     * stored name differs from the input name.
     */
    public ArrayList<ProductEntity> mergeProductEntities(ArrayList<ProductEntity> productEntities, @NonNull HashMap<Long, String> productNameMap) {
        ArrayList<ProductEntity> entities = new ArrayList<>();
        int count = productEntities.size();
        productNameMap.clear();
        if (count > 0) {
            // Fixed column order: index 0 is _id, 1 name, 2 status, 3 type and 4 sSpareField5. The
            // getters below rely on these indexes.
            setColumns("_id,sProductName,nProductStatus,nProductType,sSpareField5");
            for (int i = 0; i < count; i++) {
                ProductEntity entity = productEntities.get(i);
                long id = entity.getID();
                String[] whereArgs = new String[2];
                whereArgs[0] = "" + id;
                whereArgs[1] = getShopId();
                setWhere("_id=? and nShopID=? and (nProductStatus=600001 or nProductStatus=600002) ", whereArgs);
                Cursor cursor = super.queryCursor();
                // One query per input entity. The cursor is closed whether or not a row was found.
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(1);
                    if (!name.equals(entity.getName())) {
                        productNameMap.put(id, name);
                    }
                    // Identity, name, status and type come from the database, while the quantity
                    // is kept from the input entity.
                    ProductEntity newEntity = new ProductEntity(cursor.getLong(0),
                            name,
                            cursor.getString(4),
                            entity.getQuantity(),
                            cursor.getInt(2),
                            cursor.getLong(3));
                    // Taste and attribute rules are not stored here, so they are copied from the
                    // input entity.
                    newEntity.setsTaste(entity.getsTaste());
                    newEntity.setAttributeRuleEntities(entity.getAttributeRuleEntities());
                    entities.add(newEntity);
                }
                cursor.close();
            }
        }
        return entities;
    }

    /**
     * The ids are joined with commas straight into the where text, and only the shop id is bound.
     * A null cursor yields an empty list instead of an exception.
     */
    public ArrayList<ProductTableModel> queryTableModelsByIds(List<String> ids) {
        setWhere("" + StringUtil.instance.joinCollection(",", ids) + ") and nShopID = ?",
                new String[]{getShopId()});

        Cursor cursor = queryCursor();
        ArrayList<ProductTableModel> models = new ArrayList<ProductTableModel>();
        if (cursor != null) {
            ProductTableModel productModel;
            while (cursor.moveToNext()) {
                productModel = new ProductTableModel();
                SqlModel.readRow(cursor, productModel);
                models.add(productModel);
            }
            cursor.close();
        }
        return models;
    }

    /**
     * Delegates with an empty rule list, so no attribute rules are attached to the loaded
     * entities.
     */
    public ArrayList<ProductEntity> loadProductEntities(ArrayList<Long> productIdList,
                                                        ArrayList<String> productNameList,
                                                        @NonNull HashMap<Long, String> productNameMap) {
        return loadProductEntitiesWithRules(productIdList, productNameList, productNameMap, new ArrayList<ArrayList<ProductAttributeRuleEntity>>());
    }

    /**
     * productIdList, productNameList and, when it is non-empty, productAttributeRuleEntities are
     * parallel lists indexed together, so each needs an entry for every id. Ids not found, or not
     * in status 600001 or 600002, are skipped. productNameMap is cleared and then records id to
     * stored name for renamed products.
     */
    public ArrayList<ProductEntity> loadProductEntitiesWithRules(ArrayList<Long> productIdList,
                                                                 ArrayList<String> productNameList,
                                                                 @NonNull HashMap<Long, String> productNameMap,
                                                                 ArrayList<ArrayList<ProductAttributeRuleEntity>> productAttributeRuleEntities) {
        ArrayList<ProductEntity> entities = new ArrayList<>();
        int count = productIdList.size();
        productNameMap.clear();
        if (count > 0) {
            // The tpetp alias is the parent product joined through tpe.nSpareField4. Its id and
            // name appear as multiPortionParentID and multiPortionParentName, and
            // tpe2.nSpareField2 is read as the sell-off flag.
            setColumns("tp._id,tp.sProductName,tp.nProductStatus,tp.nProductType,tp.sSpareField5,tpetp.sProductName multiPortionParentName,tpetp._id multiPortionParentID,tp.nStockQty, tpe2.nSpareField2 isSellOff");
            setFrom("" + getShopId() + "\n\n" +
                    " left join t_product tpetp on \n" +
                    "tpe.nSpareField4 " + " = tpetp._id and tpetp.nShopID=" + getShopId() + "" + getShopId() + "\n");
            // Columns and from clause are set once before the loop and reused, and only the where
            // arguments change for each id.
            for (int i = 0; i < count; i++) {
                long id = productIdList.get(i);
                String[] whereArgs = new String[2];
                whereArgs[0] = "" + id;
                whereArgs[1] = getShopId();
                setWhere("tp._id=? and tp.nShopID=? and (tp.nProductStatus=600001 or tp.nProductStatus=600002) ", whereArgs);
                Cursor cursor = super.queryCursor();
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(1);
                    // The caller's listed name for this index is used to detect renames. It
                    // requires productNameList to be at least as long as productIdList.
                    String listedName = productNameList.get(i);
                    long speciId = cursor.getLong(0); // 规格id
                    long multiPortionParentId = StringUtil.parseLongOrZero(cursor.getString(cursor.getColumnIndex("multiPortionParentID")));
                    String multiPortionParentName = cursor.getString(cursor.getColumnIndex("multiPortionParentName"));
                    // 是否是多规格商品
                    boolean isMultiPortion = multiPortionParentId > 0;
                    // 是否沽清
                    final boolean isSellOff = cursor.getInt(cursor.getColumnIndex("isSellOff")) == 1;

                    double quantity = cursor.getDouble(cursor.getColumnIndex("nStockQty"));

                    ProductEntity newEntity;
                    // When a parent exists, the returned entity uses the parent's id and name. The
                    // actual row becomes a single specification child that carries its own
                    // sell-off flag and stock, and the parent entity also gets that stock and the
                    // specification id.
                    if (isMultiPortion) {
                        if (!name.equals(listedName) && !String.format("", multiPortionParentName ,name).equals(listedName)) {
                            productNameMap.put(id, name);
                        }

                        // 重置为父商品， 父商品id
                        newEntity = new ProductEntity(
                                multiPortionParentId,
                                multiPortionParentName,
                                cursor.getString(4),
                                cursor.getInt(2),
                                cursor.getLong(3));
                        // 如果有属性
                        if (!productAttributeRuleEntities.isEmpty() && !productAttributeRuleEntities.get(i).isEmpty()) {
                            newEntity.setAttributeRuleEntities(productAttributeRuleEntities.get(i));
                        }
                        newEntity.setSpecificationId(speciId);
                        // 设置为规格库存
                        newEntity.setQuantity(quantity);
                        // 多规格
                        ArrayList<ProductEntity> specificationEntities = new ArrayList<>();

                        ProductEntity specificationEntity = new ProductEntity(
                                speciId,
                                name,
                                multiPortionParentName,
                                0.0,
                                0.0,
                                "",
                                0.0);
                        specificationEntity.setSellOff(isSellOff);
                        specificationEntity.setQuantity(quantity);

                        specificationEntities.add(specificationEntity);
                        newEntity.setSpecificationEntities(specificationEntities);
                    } else {
                        // For a plain product, a rename is recorded whenever the stored name
                        // differs from the listed name.
                        if (!name.equals(listedName)) {
                            productNameMap.put(id, name);
                        }
                        // 不是多规格商品
                        newEntity = new ProductEntity(cursor.getLong(0),
                                name,
                                cursor.getString(4),
                                cursor.getInt(2),
                                cursor.getLong(3));
                        if (!productAttributeRuleEntities.isEmpty() && !productAttributeRuleEntities.get(i).isEmpty()) {
                            newEntity.setAttributeRuleEntities(productAttributeRuleEntities.get(i));
                        }

                        newEntity.setQuantity(quantity);
                        // 此时请把商品的售罄信息赋值到实体中
                        newEntity.setSellOff(isSellOff);
                    }
                    entities.add(newEntity);
                }
                cursor.close();
            }
        }
        return entities;
    }

    /**
     * Returns the nProductType of each matching row in cursor order, which need not follow the
     * order of productIds. Ids not found in this shop are simply absent. Returns null only when
     * the cursor is null.
     */
    @Nullable
    public long[] queryProductTypes(long[] productIds) {
        setColumns("_id,nProductType");
        setWhere("" + StringUtil.instance.joinLongs(",", productIds) + ")  and nShopID=? ",
                new String[]{getShopId()});
        Cursor cursor = super.queryCursor();
        if (cursor != null) {
            // The array is sized from the cursor's row count, so every row read has a slot.
            long[] result = new long[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                result[i++] = cursor.getLong(cursor.getColumnIndex("nProductType"));
            }
            cursor.close();
            return result;
        }
        return null;
    }

    /**
     * Writes sSpareField3 on the row selected by the product id and shop id bound in
     * setPrimaryWhere, and returns whatever executeUpdate reports.
     */
    public boolean updateSpareField3(long productId, String spareField3) {
        setPrimaryWhere("", new String[]{"" + productId, getShopId()});
        setColumn("sSpareField3", spareField3);
        return super.executeUpdate();
    }

    /**
     * Protected hook that returns false in this class. save calls it after a successful write.
     */
    protected boolean isSyncEnabled() {
        return false;
    }

    /**
     * Protected hook that returns true in this class, and subclasses can override it.
     */
    protected boolean isPriceEditable() {
        return true;
    }

    /**
     * Row container for T_PRODUCT that uses the shared allColumns list, filled by SqlModel.readRow
     * in queryTableModelsById and queryTableModelsByIds.
     */
    public static class ProductTableModel extends SqlModel.Table {
        public ProductTableModel() {
            super("T_PRODUCT", allColumns);
        }
    }

    /**
     * 会员优惠改为按会员价：还没有会员价的商品以售价为会员价
     */
    public void applyMemberPriceMode() {
        // ifnull(fDiscountSalePrice, 0) = 0 covers both null and zero. For example, a product with
        // fSalePrice 12.5 and no member price gets 12.5, while one already priced at 10.0 is left
        // unchanged. Only rows of this shop are updated.
        getDatabase().execSQL("UPDATE T_PRODUCT SET fDiscountSalePrice = fSalePrice WHERE nShopID = ? AND ifnull(fDiscountSalePrice, 0) = 0",
                new Object[]{getShopId()});
    }
}
