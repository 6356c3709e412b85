/*
 * Reads and writes rows of T_PRODUCTDOC_EXT1, the extension records attached to a product
 * document, scoped to the shop returned by getShopId(). insert2 and saveTaxDetails stage column
 * values with setValue and persist them through commit, and both put the same document number in
 * _id and nProductDocID. They differ in the nExtendType value taken from DbApplication, and
 * saveTaxDetails stores the JSON built by taxDetailsToJson in sSpareField2. queryById and
 * queryByPlatform return only rows whose nIsUpdated is 0, and markUpdated sets that flag to 1, so
 * rows it marks drop out of both queries afterwards.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.DbApplication;
import com.ixsalia.db.entity.TaxInSettementEntity;
import com.ixsalia.db.model.BaseEditModel;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.util.common.AmountFormatUtil;
import com.ixsalia.util.common.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit model for the extension table; the constructor binds it to the table name, and every method
 * below stages or reads rows for the current shop.
 */
public class ProductDocExtModel extends BaseEditModel {

    // columns

    public static final SqlModel.Column<Long> ID = SqlModel.Column.longColumn("_id");
    public static final SqlModel.Column<Long> EXTEND_TYPE = SqlModel.Column.longColumn("nExtendType");
    public static final SqlModel.Column<Long> PRODUCT_DOC_ID = SqlModel.Column.longColumn("nProductDocID");
    public static final SqlModel.Column<String> SPARE_TEXT_1 = SqlModel.Column.stringColumn("sSpareField1");
    public static final SqlModel.Column<String> SPARE_TEXT_2 = SqlModel.Column.stringColumn("sSpareField2");
    public static final SqlModel.Column<String> SPARE_TEXT_3 = SqlModel.Column.stringColumn("sSpareField3");
    public static final SqlModel.Column<String> SPARE_TEXT_4 = SqlModel.Column.stringColumn("sSpareField4");
    public static final SqlModel.Column<String> SPARE_TEXT_5 = SqlModel.Column.stringColumn("sSpareField5");
    public static final SqlModel.Column<String> SPARE_TEXT_6 = SqlModel.Column.stringColumn("sSpareField6");
    public static final SqlModel.Column<String> SPARE_TEXT_7 = SqlModel.Column.stringColumn("sSpareField7");
    public static final SqlModel.Column<String> SPARE_TEXT_8 = SqlModel.Column.stringColumn("sSpareField8");
    public static final SqlModel.Column<String> SPARE_TEXT_9 = SqlModel.Column.stringColumn("sSpareField9");
    public static final SqlModel.Column<String> SPARE_TEXT_10 = SqlModel.Column.stringColumn("sSpareField10");
    public static final SqlModel.Column<Long> SPARE_NUMBER_1 = SqlModel.Column.longColumn("nSpareField1");
    public static final SqlModel.Column<Long> SPARE_NUMBER_2 = SqlModel.Column.longColumn("nSpareField2");
    public static final SqlModel.Column<Long> SPARE_NUMBER_3 = SqlModel.Column.longColumn("nSpareField3");
    public static final SqlModel.Column<Long> SPARE_NUMBER_4 = SqlModel.Column.longColumn("nSpareField4");
    public static final SqlModel.Column<Long> SPARE_NUMBER_5 = SqlModel.Column.longColumn("nSpareField5");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_1 = SqlModel.Column.doubleColumn("fSpareField1");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_2 = SqlModel.Column.doubleColumn("fSpareField2");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_3 = SqlModel.Column.doubleColumn("fSpareField3");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_4 = SqlModel.Column.doubleColumn("fSpareField4");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_5 = SqlModel.Column.doubleColumn("fSpareField5");
    public static final SqlModel.Column<Long> UPDATE_FLAG = SqlModel.Column.longColumn("nUpdateFlag");
    public static final SqlModel.Column<Long> DELETION_FLAG = SqlModel.Column.longColumn("nDeletionFlag");
    public static final SqlModel.Column<Long> DATE_TIME = SqlModel.Column.longColumn("nDateTime");
    public static final SqlModel.Column<Long> USER_ID = SqlModel.Column.longColumn("nUserID");
    public static final SqlModel.Column<Long> SHOP_ID = SqlModel.Column.longColumn("nShopID");
    public static final SqlModel.Column<Long> IS_UPDATED = SqlModel.Column.longColumn("nIsUpdated");
    public static final SqlModel.Column<Long> OPERATION_TIME = SqlModel.Column.longColumn("nOperationTime");
    public static final SqlModel.Column<String> PLATFORM = SqlModel.Column.stringColumn("sPlatform");

    /**
     * Every column in declaration order, handed to each ProductDocExtModelRow so SqlModel.Row
     * knows the table's columns; a new column constant is not part of a row until it is also
     * appended in the static block.
     */
    public static final Collection<SqlModel.Column> ALL_COLUMNS;

    static {
        ArrayList<SqlModel.Column> columns = new ArrayList<>();
        columns.add(ID);
        columns.add(EXTEND_TYPE);
        columns.add(PRODUCT_DOC_ID);
        columns.add(SPARE_TEXT_1);
        columns.add(SPARE_TEXT_2);
        columns.add(SPARE_TEXT_3);
        columns.add(SPARE_TEXT_4);
        columns.add(SPARE_TEXT_5);
        columns.add(SPARE_TEXT_6);
        columns.add(SPARE_TEXT_7);
        columns.add(SPARE_TEXT_8);
        columns.add(SPARE_TEXT_9);
        columns.add(SPARE_TEXT_10);
        columns.add(SPARE_NUMBER_1);
        columns.add(SPARE_NUMBER_2);
        columns.add(SPARE_NUMBER_3);
        columns.add(SPARE_NUMBER_4);
        columns.add(SPARE_NUMBER_5);
        columns.add(SPARE_DECIMAL_1);
        columns.add(SPARE_DECIMAL_2);
        columns.add(SPARE_DECIMAL_3);
        columns.add(SPARE_DECIMAL_4);
        columns.add(SPARE_DECIMAL_5);
        columns.add(UPDATE_FLAG);
        columns.add(DELETION_FLAG);
        columns.add(DATE_TIME);
        columns.add(USER_ID);
        columns.add(SHOP_ID);
        columns.add(IS_UPDATED);
        columns.add(OPERATION_TIME);
        columns.add(PLATFORM);
        // Wrapped read-only, so any later add or remove on ALL_COLUMNS throws
        // UnsupportedOperationException instead of changing the shared column set.
        ALL_COLUMNS = Collections.unmodifiableCollection(columns);
    }

    public ProductDocExtModel(Context context) {
        // The table name is also hard-coded in the SQL of queryById and in ProductDocExtModelRow,
        // so all three must change together.
        super(context, "T_PRODUCTDOC_EXT1");
    }


    @Override
    public boolean commit() {

        return super.commit();
    }

    /**
     * Looks up rows by _id for the current shop that are not yet marked updated, and has three
     * outcomes: the matching rows; an empty list when rawQuery throws, because the exception is
     * only printed and the cursor stays null; or a NullPointerException with the message "没有数据"
     * (no data) when the query runs but matches nothing.
     */
    public ArrayList<ProductDocExtModelRow> queryById(String id,long time) {
        setReadOnly(true);
        String sql = "select * from T_PRODUCTDOC_EXT1 " +//附加信息
                " where _id = ? and nShopID = " + getShopId() + " and nIsUpdated=0 ";
        Cursor cursor = null;

        try {
            cursor = getDatabase(time,time).rawQuery(
                    sql,
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();

        }
        ArrayList<ProductDocExtModelRow> productDocExtEntityList = new ArrayList<>();
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                // The cursor is closed before the throw, so an empty result does not leave it
                // open.
                throw new NullPointerException("没有数据");
            }
            while (cursor.moveToNext()) {
                ProductDocExtModelRow row = new ProductDocExtModelRow();
                // Copies the cursor's current row into the row object; each row gets a fresh
                // instance, so list entries share no state.
                SqlModel.fillRow(cursor, row);
                productDocExtEntityList.add(row);
            }
            cursor.close();
        }
        return productDocExtEntityList;
    }

    /**
     * 根据单据号，新增附加信息
     * @param nID 单据号
     */
    public boolean insert2(long nID) {
        // The same document number goes into _id and nProductDocID, for example nID 1024 gives
        // "1024" in both.
        setValue("_id", "" + nID);
        setValue("nShopID", getShopId());
        setValue("nUserID", getUserId());
        // The extend type comes from the application singleton; saveTaxDetails uses
        // getTaxExtendType instead, which keeps these rows apart from the tax rows.
        setValue("nExtendType", DbApplication.Companion.getInstance().getDocExtendType());//附加信息类型
        setValue("nProductDocID", "" + nID);
        // nDateTime and nOperationTime each call currentTimeMillis on their own, so the two values
        // can differ by a millisecond.
        setValue("nDateTime", "" + System.currentTimeMillis());
        setValue("nOperationTime", "" + System.currentTimeMillis());
        setValue("nSpareField1",  "0");
        setValue("sPlatform", "Android");
        // Returns whatever the inherited commit reports for the staged values.
        return commit();
    }

    /**
     * Filters on sSpareField6, not on the sPlatform column, for the current shop and nIsUpdated 0.
     * Unlike queryById, no match returns an empty list, and only a null cursor throws a
     * NullPointerException.
     */
    public ArrayList<ProductDocExtModelRow> queryByPlatform(String platform) {
        setReadOnly(true);
        // Both the value and the shop id are bound as selection arguments, so getShopId() is
        // passed in its string form.
        setSelection("sSpareField6 = ? and nShopID = ? and nIsUpdated=0", new String[]{platform, getShopId()});
        Cursor cursor = query();
        if (cursor == null)
            throw new NullPointerException("cursor is null");
        ArrayList<ProductDocExtModelRow> arrayList = new ArrayList<>();
        while (cursor.moveToNext()) {
            ProductDocExtModelRow row = new ProductDocExtModelRow();
            SqlModel.fillRow(cursor, row);
            arrayList.add(row);
        }
        cursor.close();
        return arrayList;
    }

    /**
     * 保存分税种的信息到扩展信息表中
     *
     * @param nID 单据号
     * @param mapTaxInSettement 分税种的信息
     */
    public boolean saveTaxDetails(long nID, Map<Long, TaxInSettementEntity> mapTaxInSettement) {
        // Unlike insert2, this does not set nUserID, nDateTime, nOperationTime or sPlatform.
        setValue("_id", "" + nID);
        setValue("nShopID", getShopId());
        setValue("nExtendType", "" + DbApplication.Companion.getInstance().getTaxExtendType());
        setValue("nProductDocID", "" + nID);
        setValue("sSpareField1", "");
        // Holds an empty string when the map is null or empty or no entry could be serialised.
        setValue("sSpareField2", taxDetailsToJson(mapTaxInSettement));
        // fSpareField2 is written as "0", and sSpareField10 below as an empty JSON object.
        setValue("fSpareField2","0");
        setValue("sSpareField10", "{}");
        return commit();
    }

    /**
     * 分税种的信息转成json
     * @param mapTaxInSettement 不同税种的金额
     */
    public String taxDetailsToJson(Map<Long,TaxInSettementEntity> mapTaxInSettement){
        // One JSON object per map entry; the map keys are not written, and order follows the map's
        // iteration. A null or empty map, or one where every entry failed, yields "". An entry
        // whose put throws JSONException is skipped while the others are still added. The three
        // amounts go through AmountFormatUtil.format with the same flags and 4 as the last argument.
        JSONArray jsonArray=new JSONArray();
        if(mapTaxInSettement!=null&&mapTaxInSettement.size()>0){
            for(Map.Entry<Long,TaxInSettementEntity> entry:mapTaxInSettement.entrySet()){
                // A null map value makes the getter calls below throw NullPointerException, which
                // leaves the method because only JSONException is caught.
                TaxInSettementEntity taxInSettementEntity=entry.getValue();
                JSONObject jsonObject=new JSONObject();
                try {
                    jsonObject.put("taxID",taxInSettementEntity.getTaxID());
                    jsonObject.put("taxName",taxInSettementEntity.getTaxName());
                    jsonObject.put("taxValue",taxInSettementEntity.getTaxValue());
                    jsonObject.put("amountOfTax", AmountFormatUtil.Companion.format(Double.valueOf(taxInSettementEntity.getAmountOfTax()),true,false,4));
                    jsonObject.put("amountOfProductList",AmountFormatUtil.Companion.format(Double.valueOf(taxInSettementEntity.getAmountOfProductList()),true,false,4));
                    jsonObject.put("spareField1",AmountFormatUtil.Companion.format(Double.valueOf(taxInSettementEntity.getSpareField1()),true,false,4));
                    jsonObject.put("taxType",taxInSettementEntity.getTaxType());
                    // Appended only after all seven puts succeed, so an entry is never stored
                    // half-filled.
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // A non-empty array serialises to text such as "[{...}]", so only an array with no entries
        // reaches the empty-string branch.
        if(StringUtil.isEmpty(jsonArray.toString())||jsonArray.toString().equals("[]")){
            return "";
        }else {
            return jsonArray.toString();
        }
    }

    /**
     * 根据 sSpareField6 修改多条扩展信息
     * @param operationTime
     * @param nID sSpareField6 的值
     */
    public boolean markUpdated(long operationTime, String nID) {
        // Marks every extension row whose sSpareField6 equals nID for the current shop, in two
        // separate statements.
        String table_Name = getTableName();
        ContentValues values = new ContentValues();
        // Setting nIsUpdated to 1 hides these rows from queryById and queryByPlatform, which both
        // require nIsUpdated=0.
        values.put("nIsUpdated", "1");
        int i = 0;
        try {
            // Raises nUpdateFlag by 2 and treats null as 0, so null becomes 2 and 2 becomes 4; a
            // second call adds 2 again.
            getDatabase(operationTime,operationTime).execSQL("update " + table_Name + " set nUpdateFlag = case when nUpdateFlag is null then 2 else nUpdateFlag+2 end where sSpareField6=? and nShopID = ?", new Object[]{nID,getShopId()});
            // If the increment above throws, this update is skipped and the method returns false;
            // if only this update fails, the increment has already been applied.
            i = getDatabase(operationTime,operationTime).update(table_Name, values, "sSpareField6=? and nShopID = ?", new String[]{nID,getShopId()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // True only when the nIsUpdated update touched at least one row; the increment's effect is
        // not counted.
        return i > 0;
    }

    /**
     * Row object for this table, carrying ALL_COLUMNS; queryById and queryByPlatform fill one per
     * result row.
     */
    public static class ProductDocExtModelRow extends SqlModel.Row {
        public ProductDocExtModelRow() {
            super("T_PRODUCTDOC_EXT1", ALL_COLUMNS);
        }
    }


    // 按列名取列（Kotlin 调用方用列名作字段名）
    public static final SqlModel.Column<Long> _id = ID;
    /**
     * Each alias is the same Column instance as its constant, so the two names can be used in its
     * place.
     */
    public static final SqlModel.Column<Long> nProductDocID = PRODUCT_DOC_ID;
    public static final SqlModel.Column<String> sSpareField4 = SPARE_TEXT_4;
    public static final SqlModel.Column<String> sSpareField5 = SPARE_TEXT_5;
    public static final SqlModel.Column<Long> nShopID = SHOP_ID;
    public static final SqlModel.Column<Long> nUserID = USER_ID;

    /**
     * 同 {@link ProductDocExtModelRow}
     */
    public static class Row extends ProductDocExtModelRow {
    }

}
