/*
 * Builds, stores, queries and flags the rows of the T_BPARTNER_CHARGEDOC table, where each row
 * records one change to a member's stored balance. The addChargeDoc overloads and
 * addChargeDocWithId write a row by staging each column value with the inherited putValue and then
 * calling save. Some overloads also mirror the values into a ChargeDocRecord the caller passes in.
 * The query builders set condition, column and order state on this instance and then turn it into
 * SQL text or a Cursor. The finder and marker methods run their own SQL directly and filter rows
 * by sText and by the current shop id.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.base.BaseModel;
import com.ixsalia.db.entity.BpartnerDocEntity;
import com.ixsalia.db.entity.ChargeDocParams;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.db.model.TableQueryModel;
import com.ixsalia.util.common.StringUtil;
import com.ixsalia.util.log.print.LogPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 会员充值交易模型类
 */
public class BpartnerChargeDocModel extends TableQueryModel {

    /**
     * Typed descriptors of the table's columns; their getName() values are the real column names
     * that the raw SQL strings below spell out by hand.
     */
    public static final SqlModel.Column<Long> id = SqlModel.Column.longColumn("_id");//主键
    public static final SqlModel.Column<Long> bPartnerId = SqlModel.Column.longColumn("nBPartnerID");//会员主键
    public static final SqlModel.Column<String> bPartnerNumber = SqlModel.Column.stringColumn("sBPartnerNumber");
    public static final SqlModel.Column<String> bPartnerMobile =  SqlModel.Column.stringColumn("sBPartnerMobile");//会员手机号
    public static final SqlModel.Column<String> bPartnerName = SqlModel.Column.stringColumn("sBPartnerName");//会员姓名
    public static final SqlModel.Column<Long> chargeType = SqlModel.Column.longColumn("nChargeType");
    public static final SqlModel.Column<Double> oldAmount = SqlModel.Column.doubleColumn("fOldAmount");//上次余额
    public static final SqlModel.Column<Double> chargeAmount = SqlModel.Column.doubleColumn("fChargeAmount");//充值金额
    public static final SqlModel.Column<Double> newAmount = SqlModel.Column.doubleColumn("fNewAmount");//充值后余额
    public static final SqlModel.Column<Long> dateTime = SqlModel.Column.longColumn("nDateTime");
    public static final SqlModel.Column<String> text = SqlModel.Column.stringColumn("sText");
    public static final SqlModel.Column<Long> updateFlag = SqlModel.Column.longColumn("nUpdateFlag");
    public static final SqlModel.Column<Long> shopId = SqlModel.Column.longColumn("nShopID");
    public static final SqlModel.Column<Long> userId = SqlModel.Column.longColumn("nUserID");
    public static final SqlModel.Column<Long> isUpdated = SqlModel.Column.longColumn("nIsUpdated");
    public static final SqlModel.Column<Long> operationTime = SqlModel.Column.longColumn("nOperationTime");
    public static final SqlModel.Column<String> platform = SqlModel.Column.stringColumn("sPlatform");
    public static final SqlModel.Column<Double> received = SqlModel.Column.doubleColumn("fReceived");//收取
    public static final SqlModel.Column<Long> warehouseId = SqlModel.Column.longColumn("nWarehouseID");//店铺主键
    public static final SqlModel.Column<String> spareStr1 = SqlModel.Column.stringColumn("sSpareField1");
    public static final SqlModel.Column<String> spareStr2 = SqlModel.Column.stringColumn("sSpareField2");
    public static final SqlModel.Column<String> spareStr3 = SqlModel.Column.stringColumn("sSpareField3");
    public static final SqlModel.Column<String> spareStr4 = SqlModel.Column.stringColumn("sSpareField4");
    public static final SqlModel.Column<String> spareStr5 = SqlModel.Column.stringColumn("sSpareField5");
    public static final SqlModel.Column<Long> spareNum1 = SqlModel.Column.longColumn("nSpareField1");
    public static final SqlModel.Column<Long> spareNum2 = SqlModel.Column.longColumn("nSpareField2");
    public static final SqlModel.Column<Long> spareNum3 = SqlModel.Column.longColumn("nSpareField3");
    public static final SqlModel.Column<Long> spareNum4 = SqlModel.Column.longColumn("nSpareField4");
    public static final SqlModel.Column<Long> spareNum5 = SqlModel.Column.longColumn("nSpareField5");
    public static final SqlModel.Column<Double> spareAmount1 = SqlModel.Column.doubleColumn("fSpareField1");
    public static final SqlModel.Column<Double> spareAmount2 = SqlModel.Column.doubleColumn("fSpareField2");
    public static final SqlModel.Column<Double> spareAmount3 = SqlModel.Column.doubleColumn("fSpareField3");
    public static final SqlModel.Column<Double> spareAmount4 = SqlModel.Column.doubleColumn("fSpareField4");
    public static final SqlModel.Column<Double> spareAmount5 = SqlModel.Column.doubleColumn("fSpareField5");

    /**
     * The table's columns in declaration order; ChargeDocRecord hands this collection to its
     * superclass as the column set it reads and writes.
     */
    public static final Collection<SqlModel.Column> allColumns;

    static {
        //region allColumns
        List<SqlModel.Column> _allColumns = new ArrayList<SqlModel.Column>();
        // The order of these adds sets the column order of allColumns, so a new column must be
        // declared above and also added here to take part in ChargeDocRecord reads.
        _allColumns.add(id);
        _allColumns.add(bPartnerId);
        _allColumns.add(bPartnerNumber);
        _allColumns.add(bPartnerMobile);
        _allColumns.add(bPartnerName);
        _allColumns.add(chargeType);
        _allColumns.add(oldAmount);
        _allColumns.add(chargeAmount);
        _allColumns.add(newAmount);
        _allColumns.add(dateTime);
        _allColumns.add(text);
        _allColumns.add(updateFlag);
        _allColumns.add(shopId);
        _allColumns.add(userId);
        _allColumns.add(isUpdated);
        _allColumns.add(operationTime);
        _allColumns.add(platform);
        _allColumns.add(received);
        _allColumns.add(warehouseId);
        _allColumns.add(spareStr1);
        _allColumns.add(spareStr2);
        _allColumns.add(spareStr3);
        _allColumns.add(spareStr4);
        _allColumns.add(spareStr5);
        _allColumns.add(spareNum1);
        _allColumns.add(spareNum2);
        _allColumns.add(spareNum3);
        _allColumns.add(spareNum4);
        _allColumns.add(spareNum5);
        _allColumns.add(spareAmount1);
        _allColumns.add(spareAmount2);
        _allColumns.add(spareAmount3);
        _allColumns.add(spareAmount4);
        _allColumns.add(spareAmount5);
        // Wrapped as unmodifiable so that no caller can change the column set that every
        // ChargeDocRecord shares.
        allColumns = Collections.unmodifiableCollection(_allColumns);
        //endregion
    }

    /**
     * In-memory copy of one row of T_BPARTNER_CHARGEDOC, filled either by SqlModel.readRecord from
     * a cursor or by the full addChargeDoc overload as it stages a new row.
     */
    public static class ChargeDocRecord extends SqlModel.Record {
        public ChargeDocRecord() {
            // Binds the record to the table name and the full column list, so readRecord can match
            // cursor columns to entries by name.
            super("T_BPARTNER_CHARGEDOC",
                    allColumns);
        }

        /**
         * Copy constructor; how deeply the entries are copied depends on SqlModel.Record.
         */
        public ChargeDocRecord(ChargeDocRecord chargeDocRecord) {
            super(chargeDocRecord);
        }
    }

    public BpartnerChargeDocModel(Context context) {
        super(context);
    }

    /**
     * 添加充值交易记录
     * boolean 是否添加成功
     */
    @Override
    public boolean save() {
        // Writes whatever values putValue has staged since the last save; the addChargeDoc
        // overloads fill those values first.
        return super.save();
    }

    /**
     * 之后写入的记录的时间（nDateTime），不设时为写入时的时间
     */
    public void setTime(long time) {
        // Only the full addChargeDoc overload reads this value, and it keeps applying to every
        // later write made through this instance.
        this.time = time;
    }

    /**
     * Defaults to 0, which makes the full addChargeDoc overload use the current clock.
     */
    private long time;

    /**
     * 添加充值记录
     *
     * @param received  收取
     */
    public boolean addChargeDoc(long bpartnerId, double  newAmount, long nChargeType,  double received, String text, String  id, int points,long  nSpareField2, long  nSpareField3, @NonNull VipEntity mBpartner) {
        // Passes a null userID, so the row's nUserID falls back to getUserId().
        return addChargeDoc(bpartnerId, newAmount, nChargeType, received, text, id, points, nSpareField2, nSpareField3,mBpartner ,(String)null);
    }
    public boolean addChargeDoc(long bpartnerId, double newAmount, long nChargeType, double received, String text, String id, int points,long  nSpareField2, long  nSpareField3, @NonNull VipEntity mBpartner ,String userID) {
        // Turns an empty or literal "null" id into a real null, so _id is not written with that
        // text.
        if ("".equals(id) || "null".equals(id)) {
            id = null;
        }

        // Snapshot of the member's balance before this change; this overload adds the charge to it
        // unconditionally further down.
        double oldAmount = mBpartner.balance;

        super.putValue("_id",id);
        super.putValue("nBPartnerID",bpartnerId+"");
        super.putValue("sBPartnerNumber",mBpartner.card);
        super.putValue("sBPartnerMobile",mBpartner.phone);
        super.putValue("sBPartnerName",mBpartner.name);
        super.putValue("fOldAmount",mBpartner.balance + "");
        // A userID counts as valid only when it parses to a number above zero; for "0", an empty
        // string or null, the branch at the next check writes getUserId() instead, so nUserID is
        // always set.
        if (!TextUtils.isEmpty(userID)&&StringUtil.instance.parseDouble(userID)>0) {
            super.putValue("nUserID",userID);
        }
        super.putValue("nChargeType",nChargeType+"");
        // The parameter named newAmount is stored as the charge amount, not as the resulting
        // balance.
        super.putValue("fChargeAmount",newAmount+"");
        // Example: a balance of 50.0 and a newAmount of 20.0 give fChargeAmount 20.0 and
        // fNewAmount 70.0, whatever the payment mode in nSpareField2.
        super.putValue("fNewAmount",(newAmount + oldAmount) + "");
        // This overload ignores the time field and reads the clock separately for nDateTime and
        // nOperationTime, so the two values can differ by a few milliseconds.
        super.putValue("nDateTime",(System.currentTimeMillis())+"");
        super.putValue("sText",text);
        super.putValue("nUpdateFlag","0");

        // Stamps the row with the shop this model currently works for; every finder below filters
        // on the same value.
        super.putValue("nShopID",getShopId()+"");
        if (TextUtils.isEmpty(userID) || !(StringUtil.instance.parseDouble(userID) > 0)) {
            super.putValue("nUserID",getUserId()+"");
        }
        super.putValue("nIsUpdated","0");
        super.putValue("nOperationTime",(System.currentTimeMillis())+"");
        super.putValue("sPlatform","");

        super.putValue("fReceived",received+"");
        // nSpareField3 is only written when non-zero, so a zero leaves whatever the column would
        // otherwise hold.
        super.putValue("nSpareField1",points + "");//积分
        super.putValue("nSpareField2",nSpareField2+"");
        if(nSpareField3 != 0L){
            super.putValue("nSpareField3",nSpareField3+"");
        }
        // nWarehouseID takes the member's home shop, while nShopID above takes the current shop.
        super.putValue("nWarehouseID",mBpartner.belongShopID + "");
        // fSpareField3 gets the member's current point total as is; the full overload instead
        // stores that total plus the points of this row.
        super.putValue(spareAmount3.getName(),mBpartner.point + "");
        super.putValue("fSpareField2","0");
        // fSpareField4 and fSpareField5 both take the member's chargeGrantAmount here, while the
        // full overload takes them from its own parameters.
        super.putValue("fSpareField4",mBpartner.chargeGrantAmount + "");
        super.putValue("fSpareField5",mBpartner.chargeGrantAmount + "");
        // Returns the result of the inherited save without touching any ChargeDocRecord.
        return super.save();
    }

    /**
     * Returns the fChargeAmount of the first row that SQLite yields for this member and shop with
     * nChargeType 370011, or 0.0 when there is none; with no ORDER BY, the row picked among
     * several is not defined.
     */
    public double getChargeAmount(long bPartnerId) throws Exception {
        String sql = "select fChargeAmount from t_bpartner_chargedoc where  nChargeType=370011 and nBPartnerID="+bPartnerId+" and t_bpartner_chargedoc.nShopID=" + getShopId();
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        double result ;
        // Reads only one row even when several match.
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("fChargeAmount"));
        }else{
            result= 0.0;
        }
        cursor.close();

        return result;
    }
    /**
     * 查询会员充值流水的支付方式和操作时间
     * @param extendsCondition 附加条件
     */
    public Cursor queryChargeRows(String[] timeCondition
            , String pausedCondition
            , String[] groupBy
            , String shopCondition
            , String having
            , String orderBy
            , String extendsCondition, String activeCondition
            , boolean isSum
            ) {
        // Folds the nine filter arguments into one WHERE text through the inherited
        // buildWhereClause; this method only adds the column list and the ordering.
        String sqlWhere = buildWhereClause(timeCondition,
                pausedCondition
                ,groupBy
                , shopCondition
                , having
                , orderBy
                , extendsCondition, activeCondition
                , isSum);
        StringBuilder stringBuilder = new StringBuilder();
        Cursor cursor = null;
        try {
            // The WHERE text is concatenated as is, so each condition string must already be valid
            // SQL.
            stringBuilder.append("SELECT nSpareField2,nSpareField3,nOperationTime FROM T_BPARTNER_CHARGEDOC where " + sqlWhere);
            stringBuilder.append(" ORDER BY nOperationTime  desc ");
            cursor = getDatabase().rawQuery(stringBuilder.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when the query threw; otherwise the caller owns the cursor and must close
        // it.
        return cursor;
    }

    /**
     * 添加充值记录，并写入充值记录对象
     *
     * @param received  收取
     */
    public boolean addChargeDoc(long bpartnerId, double newAmount, long nChargeType, double received, String text, String id, int points, long nSpareField2, long nSpareField3, @NonNull VipEntity mBpartner ,@NonNull  ChargeDocRecord chargeDocRecord) {
      // Passes a null userID, which the full overload replaces with getUserId().
      return addChargeDoc(bpartnerId, newAmount, nChargeType, received, text, id, points, nSpareField2, nSpareField3, mBpartner ,chargeDocRecord,null);
    }
    public boolean addChargeDoc(long bpartnerId, double newAmount, long nChargeType, double received, String text, String id, int points, long nSpareField2, long nSpareField3, @NonNull VipEntity mBpartner,@NonNull  ChargeDocRecord chargeDocRecord,String userID) {
        // Uses the member's current point total as the base that the full overload adds this row's
        // points to.
        return addChargeDoc(bpartnerId, newAmount, nChargeType, received, text, id, points, nSpareField2, nSpareField3, mBpartner, chargeDocRecord, userID,mBpartner.point);
    }
    public boolean addChargeDoc(long bpartnerId, double newAmount, long nChargeType, double received, String text, String id, int points, long nSpareField2,long nSpareField3,  @NonNull VipEntity mBpartner,@NonNull  ChargeDocRecord chargeDocRecord,String userID,long point) {
        // Stages fSpareField2, fSpareField4 and fSpareField5 as 0.0 when the caller has no values
        // for them.
        return addChargeDoc( bpartnerId,  newAmount,  nChargeType, received,  text,  id,  points,  nSpareField2,  nSpareField3, mBpartner, chargeDocRecord, userID, point, 0, 0, 0);
    }
    /**
     * Stages every column with putValue and mirrors almost all of them into chargeDocRecord, so
     * after a successful save the caller holds the same values as the new row without reading it
     * back.
     */
    public boolean addChargeDoc(long bpartnerId, double newAmount, long nChargeType, double received, String text, String id, int points,long  nSpareField2, long  nSpareField3, @NonNull VipEntity mBpartner ,@NonNull ChargeDocRecord chargeDocRecord,String userID ,long point,double fSpareField2,double fSpareField4,double fSpareField5){
        if ("".equals(id) || "null".equals(id)) {
            id = null;
        }
        // A non-null id must be a decimal long, or Long.parseLong throws NumberFormatException
        // before anything is saved.
        if(null != id){
            chargeDocRecord.entry(BpartnerChargeDocModel.id).setValue(Long.parseLong(id));
        }
        // A null id is staged as null and leaves the record's id entry unset.
        super.putValue("_id",id);

        chargeDocRecord.entry(bPartnerId).setValue(bpartnerId);
        super.putValue("nBPartnerID",bpartnerId+"");
        // Starts the new balance from the member's stored balance; it only grows in the 10006 case
        // below.
        double balance = mBpartner.balance;
        super.putValue("sBPartnerNumber",mBpartner.card);
        super.putValue("sBPartnerMobile",mBpartner.phone);
        super.putValue("sBPartnerName",mBpartner.name);
        super.putValue("fOldAmount",mBpartner.balance + "");

        chargeDocRecord.entry(chargeType).setValue(nChargeType);
        super.putValue("nChargeType",nChargeType+"");

        chargeDocRecord.entry(chargeAmount).setValue(newAmount);
        super.putValue("fChargeAmount",newAmount+"");

        // 支付方式为 10006 时新余额累加充值金额
        if(nSpareField2 == 10006L){
            balance += newAmount;
        }
        // Example: a balance of 50.0 and a charge of 20.0 give 70.0 when nSpareField2 is 10006,
        // and 50.0 for any other payment value.
        chargeDocRecord.entry(BpartnerChargeDocModel.newAmount).setValue(balance);
        super.putValue("fNewAmount",(balance) + "");

        // A time set through setTime wins; otherwise the clock is read once, and that same value
        // goes to both nDateTime and nOperationTime.
        long dateTime = time > 0 ? time : System.currentTimeMillis();
        chargeDocRecord.entry(BpartnerChargeDocModel.dateTime).setValue(dateTime);
        super.putValue("nDateTime",(dateTime)+"");
        chargeDocRecord.entry(BpartnerChargeDocModel.text).setValue(text);
        super.putValue("sText",text);
        chargeDocRecord.entry(updateFlag).setValue(0L);
        super.putValue("nUpdateFlag","0");

        chargeDocRecord.entry(shopId).setValue(Long.valueOf(getShopId()));
        super.putValue("nShopID",getShopId()+"");
        // The same validity test as the first overload: a userID that is missing, or parses to
        // zero or less, is replaced by getUserId().
        if (TextUtils.isEmpty(userID) || !(StringUtil.instance.parseDouble(userID) > 0)) {
            userID= getUserId()+"";
        }
        // Long.valueOf throws for a userID that parses as a double but not as a long, such as
        // "3.5".
        chargeDocRecord.entry(BpartnerChargeDocModel.userId).setValue(Long.valueOf(userID));
        super.putValue("nUserID",userID);


        chargeDocRecord.entry(isUpdated).setValue(0L);
        super.putValue("nIsUpdated","0");

        chargeDocRecord.entry(operationTime).setValue(dateTime);
        super.putValue("nOperationTime",(dateTime)+"");
        chargeDocRecord.entry(platform).setValue("");
        super.putValue("sPlatform","");
        chargeDocRecord.entry(BpartnerChargeDocModel.received).setValue(received);
        super.putValue("fReceived",received+"");
        chargeDocRecord.entry(spareNum1).setValue((long) points);
        super.putValue("nSpareField1",points + "");//积分
        chargeDocRecord.entry(spareNum2).setValue(nSpareField2);
        super.putValue("nSpareField2",nSpareField2 + "");
        chargeDocRecord.entry(spareNum3).setValue(nSpareField3);
        super.putValue("nSpareField3", nSpareField3 + "");
        // nWarehouseID is staged for the row but never copied into chargeDocRecord.
        super.putValue("nWarehouseID",mBpartner.belongShopID + "");
        // Example: a base point of 100 plus 15 points for this row stores "115.0" in fSpareField3,
        // because the sum is a double.
        double totalPoint = point + points;
        super.putValue(spareAmount3.getName(),totalPoint + "");//积分
        chargeDocRecord.entry(spareAmount3).setValue(totalPoint);
        // sSpareField5 records the configured source type as text.
        chargeDocRecord.entry(spareStr5).setValue(String.valueOf(LQKConfiguration.getInstance().getSourceType()));
        super.putValue("sSpareField5", String.valueOf(LQKConfiguration.getInstance().getSourceType()));
        chargeDocRecord.entry(spareAmount2).setValue(fSpareField2);
        super.putValue("fSpareField2",String.valueOf(fSpareField2));
        chargeDocRecord.entry(spareAmount4).setValue(fSpareField4);
        super.putValue("fSpareField4",String.valueOf(fSpareField4));
        chargeDocRecord.entry(spareAmount5).setValue(fSpareField5);
        super.putValue("fSpareField5",String.valueOf(fSpareField5));
        // Calls this class's save, which in turn calls the inherited save.
        return save();
    }

    /**
     * 按指定主键、时间和积分添加充值记录
     */
    public boolean addChargeDocWithId(long id, VipEntity mBpartner, long nChargeType, double chargeAmount, double newAmount, long operationTime, String text, double received, long points, long totalPoint, long nSpareField2, long nSpareField3) {
        // Unlike addChargeDoc, the caller supplies the primary key, both balances and the
        // timestamp, and nothing is derived from the member's balance.
        super.putValue("_id", String.valueOf(id));
        super.putValue("nBPartnerID", String.valueOf(mBpartner.ID));
        super.putValue("sBPartnerNumber", mBpartner.card);
        super.putValue("sBPartnerMobile", mBpartner.phone);
        super.putValue("sBPartnerName", mBpartner.name);
        super.putValue("fOldAmount", mBpartner.balance + "");
        super.putValue("nChargeType", String.valueOf(nChargeType));
        super.putValue("fChargeAmount", String.valueOf(chargeAmount));
        super.putValue("fNewAmount", String.valueOf(newAmount));
        super.putValue("nDateTime", String.valueOf(operationTime));
        super.putValue("sText", text);
        super.putValue("nUpdateFlag", "0");
        // getShopId() and getUserId() are passed as they are here, where the other writers append
        // an empty string first.
        super.putValue("nShopID", getShopId());
        super.putValue("nUserID", getUserId());
        super.putValue("nIsUpdated", "0");
        super.putValue("nOperationTime", String.valueOf(operationTime));
        super.putValue("sPlatform", "");
        super.putValue("fReceived", received + "");
        super.putValue("nSpareField1", points + "");
        super.putValue("nSpareField2", nSpareField2 + "");
        super.putValue("nSpareField3", nSpareField3 + "");
        super.putValue("nWarehouseID", mBpartner.belongShopID + "");
        // The caller supplies the point total directly instead of having it summed from a base and
        // this row's points.
        super.putValue(spareAmount3.getName(), String.valueOf(totalPoint));
        super.putValue("sSpareField5", String.valueOf(LQKConfiguration.getInstance().getSourceType()));
        return save();
    }

    /**
     * 获取会员积分查询语句
     * @throws Exception
     */
    public String buildPointsSql(String[] timeCondition
            , String activeCondition
            , String[] pausedCondition
            , String groupBy
            , String having
            , String orderBy
            , String orderCondition) throws Exception {
        // Applies the shared time, active, paused, group, having and order conditions, with the
        // two extra slots null and the flag false, before setting columns and ordering.
        setQueryConditions(timeCondition, activeCondition, pausedCondition, groupBy, having, orderBy, null, null, false, orderCondition);
        // A NULL nSpareField1 becomes 0, so the points column is never NULL.
        super.setColumns(" ifnull(nSpareField1,0) as points,nBPartnerID,nOperationTime");
        // Set after the conditions, so the rows always come out newest operation first.
        super.setOrderBy(" nOperationTime  desc ");
        return super.buildQuerySql();
    }
    /**
     * 查询会员积分流水
     */
    public Cursor queryPointsDocs(String[] timeCondition
        , String activeCondition
        , String[] pausedCondition
        , String groupBy
        , String having
        , String orderBy
        , String orderCondition) {
        // Same conditions as buildPointsSql, but it runs the query and returns a cursor without
        // nOperationTime in the columns.
        setQueryConditions(timeCondition, activeCondition, pausedCondition, groupBy, having, orderBy, null, null, false, orderCondition);
        super.setColumns(" ifnull(nSpareField1,0) as points,nBPartnerID");
        super.setOrderBy(" nOperationTime  desc ");
        return super.query();
    }

    /**
     * Builds the SQL text for charge flows filtered by everything in params; buildChargeListSql
     * differs only by the true flag, one extra charge type, one extra column, _id ordering and its
     * string builder.
     */
    public String buildChargeSql(ChargeDocParams params) throws Exception {

        // Each bound must be numeric text, or Long.valueOf throws; a null range leaves the start
        // and end times as they were.
        String[] limit = params.getTimeRange();
        if (limit != null) {
            setStartTime(Long.valueOf(limit[0]));
            setEndTime(Long.valueOf(limit[1]));
        }

        // The same time range is also handed over as a condition, and the false flag is the only
        // argument that differs from the list variant.
        setQueryConditions(params.getTimeRange(), params.getActiveCondition(), params.getPausedCondition(), params.getGroupBy(), params.getHaving(), params.getOrderBy(),
                params.getExtendsCondition(), params.getAllianceCondition(), params.getPayModeCondition(), params.getChargeTypeCondition(), false,params.getKeyword(), params.getUserCondition());

        // The CASE yields the signed amount: fChargeAmount when nSpareField2 is 10006, NULL or 0,
        // or when nChargeType is 370004, 370010 or 370011; otherwise -fReceived. Example:
        // nSpareField2 5, type 370005 and fReceived 30 give -30. fIncrementAmount is computed from
        // the stored column, not from that alias.
        String column = "_id,nWarehouseID,nBPartnerID,nOperationTime,fOldAmount,fNewAmount,fReceived,"
                + "sBPartnerNumber,sBPartnerName,nChargeType,nSpareField2,nSpareField3,fReceived,(fChargeAmount-fReceived) as fIncrementAmount," +
                "ifnull(nSpareField1,0) as points,sSpareField5,case when nSpareField2=10006 or nSpareField2 is null or nSpareField2=0 then fChargeAmount else (case when nChargeType=370004 or nChargeType=370010 or nChargeType=370011 then fChargeAmount else -fReceived end ) end fChargeAmount,nUserID,sBPartnerMobile,sSpareField5,nDateTime,sText,nSpareField5";

        super.setColumns(column);
        super.setOrderBy(" nOperationTime  desc ");

        // Uses the inherited buildQuerySql, which may apply state beyond what buildSelectSql
        // reads.
        return super.buildQuerySql();
    }

    /**
     * List variant of buildChargeSql, for the same params object.
     */
    public String buildChargeListSql(ChargeDocParams params) throws Exception {

        String[] limit = params.getTimeRange();
        if (limit != null) {
            setStartTime(Long.valueOf(limit[0]));
            setEndTime(Long.valueOf(limit[1]));
        }

        // Passes true where buildChargeSql passes false; what the flag changes is decided inside
        // setQueryConditions.
        setQueryConditions(params.getTimeRange(), params.getActiveCondition(), params.getPausedCondition(), params.getGroupBy(), params.getHaving(), params.getOrderBy(),
                params.getExtendsCondition(), params.getAllianceCondition(), params.getPayModeCondition(), params.getChargeTypeCondition(), true,params.getKeyword(), params.getUserCondition());

        // Also keeps fChargeAmount positive for nChargeType 370018, and adds sSpareField4 to the
        // columns.
        String column = "_id,nWarehouseID,nBPartnerID,nOperationTime,fOldAmount,fNewAmount,fReceived,"
                + "sBPartnerNumber,sBPartnerName,nChargeType,nSpareField2,nSpareField3,fReceived,(fChargeAmount-fReceived) as fIncrementAmount," +
                "ifnull(nSpareField1,0) as points,sSpareField5,case when nSpareField2=10006 or nSpareField2 is null or nSpareField2=0 then fChargeAmount else (case when nChargeType=370004 or nChargeType=370010 or nChargeType=370011 or nChargeType=370018 then fChargeAmount else -fReceived end ) end fChargeAmount,nUserID,sBPartnerMobile,sSpareField5,nDateTime,sText,nSpareField5,sSpareField4";

        super.setColumns(column);
        // Orders by primary key, newest row first, instead of by operation time.
        super.setOrderBy(" _id  desc ");

        // Uses this class's buildSelectSql, which returns null instead of throwing when no table
        // or column names are set.
        return buildSelectSql();
    }

    /**
     * Runs the charge flow query directly and returns a cursor the caller must close.
     */
    public Cursor queryChargeDocs(String[] timeCondition
        , String activeCondition
        , String[] pausedCondition
        , String groupBy
        , String having
        , String orderBy
        ) {

        // Applies the six-argument form of the conditions, without extension, alliance, payment or
        // charge type filters.
        setQueryConditions(timeCondition, activeCondition, pausedCondition, groupBy, having, orderBy);

        // Here the bounds are set after the conditions, while buildChargeSql sets them before.
        if (timeCondition!=null) {
            super.setStartTime(Long.valueOf(timeCondition[0]));
            super.setEndTime(Long.valueOf(timeCondition[1]));
        }
        // Query type 1 is passed to the inherited query logic as is.
        super.setQueryType(1);

        // This CASE is simpler than buildChargeSql's: any payment value other than 10006, NULL or
        // 0 gives -fReceived, whatever the charge type. It also adds fSpareField3, nDateTime and
        // fSpareField5.
        String columns = "_id,nOperationTime,fOldAmount,fNewAmount,fReceived,sBPartnerNumber,sBPartnerName,nChargeType,nSpareField2,nSpareField3,fReceived,(fChargeAmount-fReceived) as fIncrementAmount,ifnull(nSpareField1,0) as points,case when nSpareField2=10006 or nSpareField2 is null or nSpareField2=0 then fChargeAmount else -fReceived  end fChargeAmount,fSpareField3,nDateTime,fSpareField5";
        super.setColumns(columns);
        super.setOrderBy(" nOperationTime  desc ");
        return super.query();
    }

    /**
     * Returns the same columns as queryChargeDocs, minus nDateTime and fSpareField5, as SQL text
     * built by buildSelectSql.
     */
    public String buildDetailSql(String[] timeCondition
        , String activeCondition
        , String[] pausedCondition
        , String groupBy
        , String having
        , String orderBy
        ) throws Exception {

        setQueryConditions(timeCondition, activeCondition, pausedCondition, groupBy, having, orderBy);

        super.setColumns("_id,nOperationTime,fOldAmount,fNewAmount,fReceived,sBPartnerNumber,sBPartnerName,nChargeType,nSpareField2,nSpareField3,fReceived,(fChargeAmount-fReceived) as fIncrementAmount,ifnull(nSpareField1,0) as points,case when nSpareField2=10006 or nSpareField2 is null or nSpareField2=0 then fChargeAmount else -fReceived  end fChargeAmount,fSpareField3");
        super.setOrderBy(" nOperationTime  desc ");
        // Returns null when the table name or the column list is empty.
        return buildSelectSql();
    }

    /**
     * Same column list and ordering as buildDetailSql, but the text comes from the inherited
     * buildQuerySql.
     */
    public String buildChargeRecordSql(String[] timeCondition
        , String activeCondition
        , String[] pausedCondition
        , String groupBy
        , String having
        , String orderBy
      ) throws Exception {

        setQueryConditions(timeCondition, activeCondition, pausedCondition, groupBy, having, orderBy);

        super.setColumns("_id,nOperationTime,fOldAmount,fNewAmount,fReceived,sBPartnerNumber,sBPartnerName,nChargeType,nSpareField2,nSpareField3,fReceived,(fChargeAmount-fReceived) as fIncrementAmount,ifnull(nSpareField1,0) as points,case when nSpareField2=10006 or nSpareField2 is null or nSpareField2=0 then fChargeAmount else -fReceived  end fChargeAmount,fSpareField3");
        super.setOrderBy(" nOperationTime  desc ");
        return super.buildQuerySql();
    }

    /**
     * The shopId argument only chooses which database to open; the rows are filtered by the
     * current getShopId().
     */
    public boolean markUpdatedByText(long shopId, String text) throws Exception {

        String table = getTableName();
        // nUpdateFlag goes up by 2 (NULL counts as 0, so it becomes 2; 4 becomes 6), and
        // nIsUpdated is set to 1 for every row with this sText.
        SQLiteStatement statement = openDatabase(shopId, shopId).compileStatement("UPDATE " + table
                + " set nUpdateFlag= case when nUpdateFlag is null then 2 else nUpdateFlag+2 end, nIsUpdated = 1 "
                + " where sText= ? and nShopID= ? ");
        statement.bindString(1, text);
        // Shop id is bound as text, and SQLite compares it against the stored column.
        statement.bindString(2, getShopId() + "");
        // Returns true when at least one row was changed; the statement is closed before
        // returning.
        int rows = statement.executeUpdateDelete();
        statement.close();
        return rows>0;
    }

    /**
     * Matches rows whose nOperationTime equals startTime or endTime exactly; it is not a range
     * test.
     */
    public void markUpdated(String text, long startTime, long endTime) {
        String[] params = new String[] {  text, getShopId()+"",startTime+"",endTime+""  };

        // Same update as markUpdatedByText: nUpdateFlag plus 2 (NULL becomes 2) and nIsUpdated set
        // to 1.
        String sqlStr = "UPDATE t_bpartner_chargedoc " +
                "set nUpdateFlag= case when nUpdateFlag is null then 2 else nUpdateFlag+2 end, " +
                "nIsUpdated = 1 " +
                " Where sText = ? and nShopID = ? and (nOperationTime =? or nOperationTime =?)";
        // Runs on the shared database without reporting how many rows changed.
        BaseModel.sharedDatabase.execSQL(sqlStr, params);
    }

    public void setLimit(long limit) {
        setStartTime(limit);
    }

    /**
     * Puts together "select <columns> from <table> [where ...] [order by ...] [limit ...]" from
     * the state held by this model.
     */
    public String buildSelectSql() {
        String tableName = getTableName();
        // Returns null when the table name is empty; the exception is only printed and never
        // thrown.
        if (tableName.equals("")) {
            new Exception("no sSqlModelTableName").printStackTrace();
            return null;
        }

        String columnNames = getColumnNames();
        if (columnNames==null || columnNames.equals(null) || columnNames.length()==0) {
            new Exception("no Column Names").printStackTrace();
            return null;
        }

        // The keywords where, order by and limit are only added when their clause is non-empty, so
        // unset parts leave no dangling keyword.
        String whereClause = getWhereClause();
        if (whereClause==null) {
            whereClause = "";
        }
        if (!whereClause.equals("")) {
            whereClause = " where " + whereClause;
        }

        String orderByClause = getOrderBy();
        if (orderByClause==null) {
            orderByClause = "";
        }
        if (!orderByClause.equals("")) {
            orderByClause = " order by " + orderByClause;
        }

        // Example: columns "_id", no where and order "_id desc" give "select _id from
        // T_BPARTNER_CHARGEDOC   order by _id desc " with extra spaces that SQL ignores.
        String limitClause = getLimit();
        if (limitClause==null) {
            limitClause = "";
        }
        if (!limitClause.equals("")) {
            limitClause = " limit " + limitClause;
        }

        return "select "+ columnNames + " from " + tableName + " " + whereClause + " " + orderByClause + " " + limitClause;
    }

    /**
     * Reads every row with this _id in the current shop into a new ChargeDocRecord; the list is
     * empty when none match.
     */
    public ArrayList<ChargeDocRecord> findById(String id) {
        // Selecting all columns lets readRecord fill every entry of the record.
        setSelectAll(true);

        // Both values are bound, and the where state stays set on this model for any later query
        // made through it.
        setWhere("_id = ? and nShopID = ?", new String[] {id, getShopId() + ""});

        Cursor cursor = query();
        // A null cursor is thrown as a NullPointerException instead of being treated as no rows.
        if (cursor==null) throw new NullPointerException("cursor is null");
        ArrayList<ChargeDocRecord> res = new ArrayList<ChargeDocRecord>();
        while (cursor.moveToNext()) {
            ChargeDocRecord data = new ChargeDocRecord();
            SqlModel.readRecord(cursor, data);
            res.add(data);
        }
        cursor.close();
        return res;
    }
    /**
     * Same as findById, but matches rows of one sText in the current shop that still have
     * nIsUpdated 0.
     */
    public ArrayList<ChargeDocRecord> findUnsyncedByText(String text) {
        setSelectAll(true);

        // The where state replaces any earlier one on this model.
        setWhere("sText = ? and nShopID = ? and nIsUpdated=0", new String[] {text, getShopId() + ""});

        Cursor cursor = query();
        if (cursor==null) throw new NullPointerException("cursor is null");
        ArrayList<ChargeDocRecord> res = new ArrayList<ChargeDocRecord>();
        while (cursor.moveToNext()) {
            ChargeDocRecord data = new ChargeDocRecord();
            SqlModel.readRecord(cursor, data);
            res.add(data);
        }
        cursor.close();
        return res;
    }

    /**
     * Reads the rows of one sText in the current shop that are not yet synced, from the database
     * that id selects.
     */
    public ArrayList<ChargeDocRecord> findUnsyncedDocs(String sText, long id) throws Exception {
        // The shop id is concatenated into the SQL, while sText is bound below.
        String query = "select * from T_BPARTNER_CHARGEDOC "
                + " where sText = ? and nShopID = " + getShopId()
                + " and nIsUpdated=0 ";

        // String.valueOf turns a null sText into the text "null", so a null matches only rows that
        // hold that literal value.
        Cursor cursor = openDatabase(id, id).rawQuery(query, new String[] {String.valueOf(sText)});
        if (cursor==null) throw new NullPointerException("cursor is null");

        ArrayList<ChargeDocRecord> res = new ArrayList<ChargeDocRecord>();
        while (cursor.moveToNext()) {
            ChargeDocRecord data = new ChargeDocRecord();
            SqlModel.readRecord(cursor, data);
            res.add(data);
        }
        cursor.close();

        return res;
    }

    /**
     * Sets nIsUpdated to "1" or "0" for one row in the current shop on the shared database.
     */
    public boolean setUpdated(boolean flag, String id) {
        String sql =
                "UPDATE " + getTableName() + " set nIsUpdated = ? " + "Where _id = ? and nShopID = ?";
        // Values are bound positionally: the flag, then _id, then shop id.
        Object[] params = new Object[] { flag?"1":"0", id, getShopId()+""};
        BaseModel.sharedDatabase.execSQL(sql, params);

        // Always returns true; a failed execSQL throws instead of returning false.
        return true;
    }

    /**
     * Sets nSpareField5 to "1" or "0" for one row on the shared database.
     */
    public boolean setSpareFlag(long id, boolean setSVoucher) {

        String sql =
                "UPDATE " + getTableName() + " set nSpareField5 = ?  ";
        // When the flag is true, the row is also marked not yet synced (nIsUpdated 0) and
        // nUpdateFlag goes up by 2, with NULL becoming 2.
        if(setSVoucher){
            sql += ", nIsUpdated = 0 " +
                            " , nUpdateFlag= case when nUpdateFlag is null then 2 else nUpdateFlag+2 end ";
        }
        sql += "   Where _id = ? and nShopID = ?";
        // The WHERE placeholders follow the SET placeholder, so the order here must match the SQL
        // text.
        Object[] params = new Object[] {setSVoucher? "1":"0", id, getShopId()+""};

        BaseModel.sharedDatabase.execSQL(sql, params);
        return true;
    }

    /**
     * Same update as the other setSpareFlag, but run on the database that shopId selects; the row
     * filter still uses getShopId().
     */
    public boolean setSpareFlag(long id, long shopId, boolean setsVoucher)
            throws Exception {

        String sql =
                "UPDATE " + getTableName() + " set nSpareField5 = ?  ";

        if(setsVoucher){
            sql += ", nIsUpdated = 0 " +
                            " , nUpdateFlag= case when nUpdateFlag is null then 2 else nUpdateFlag+2 end ";
        }

        sql += "   Where _id = ? and nShopID = ?";

        Object[] params = new Object[] { setsVoucher? "1":"0", id, getShopId()+""};
        // execSQL errors propagate, as the method declares Exception.
        openDatabase(shopId,shopId).execSQL(sql, params);
        return true;
    }

    //查询会员的单据明细
    public Cursor queryDocDetail(long _id, long id) throws Exception {
        // _id only chooses the database; the row itself is picked by id.
        SQLiteDatabase db = openDatabase(_id,_id);

        // The LEFT JOIN keeps the charge row when no t_user row matches nUserID, and then
        // sUserName and sUserPhone are NULL; sSpareField4 is returned as guiderCommission.
        String query = "select t_bpartner_chargedoc.sBPartnerNumber as sBPartnerNumber," +
                "t_bpartner_chargedoc.sBPartnerMobile as sBPartnerMobile, t_bpartner_chargedoc.nSpareField5 as nSpareField5, " +
                "t_bpartner_chargedoc.sBPartnerName as sBPartnerName, t_bpartner_chargedoc.fOldAmount as fOldAmount, " +
                " t_bpartner_chargedoc.fNewAmount as fNewAmount, " +
                " t_bpartner_chargedoc.sText as sText, " +
                " t_bpartner_chargedoc.fReceived as fReceived, " +
                " t_bpartner_chargedoc.fChargeAmount as fChargeAmount, " +
                " t_bpartner_chargedoc.fChargeAmount -  t_bpartner_chargedoc.fReceived as fIncrementAmount, " +
                " t_bpartner_chargedoc.nOperationTime as nOperationTime, " +
                "  t_bpartner_chargedoc.nChargeType nChargeType , " +
                "t_bpartner_chargedoc.fSpareField3 fSpareField3 ," +
                "t_bpartner_chargedoc.nSpareField1 nSpareField1,t_bpartner_chargedoc.nSpareField2 as nSpareField2, " +
                "t_bpartner_chargedoc.nSpareField3 as nSpareField3, t_user.sUserName as sUserName, " +
                "  t_user.sUserPhone as sUserPhone, t_bpartner_chargedoc.sSpareField4 guiderCommission  from t_bpartner_chargedoc left join t_user on t_bpartner_chargedoc.nUserID =t_user._id  where t_bpartner_chargedoc._id ="+id+
                " and t_bpartner_chargedoc.nShopID=" + getShopId();

        // Returns an open cursor that the caller must close.
        return db.rawQuery(query, null);
    }

    /**
     * Deletes on the current database by _id alone, without a shop filter.
     */
    public void deleteById(String id) {
        String sql = "delete from t_bpartner_chargedoc where _id=?";
        try {
            // Failures are printed and swallowed, so the caller cannot tell whether a row was
            // removed.
            getDatabase().execSQL(sql, new Object[] {id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns SQL text only; the caller runs it.
     */
    public String buildDocQuerySql(String text) {
        // sqlEscapeString quotes the value and doubles embedded quotes, so text is inlined as one
        // literal; a null becomes the literal 'null'.
        return "select t_bpartner_chargedoc.fNewAmount,t_bpartner_chargedoc.fOldAmount,t_bpartner_chargedoc.fChargeAmount,t_bpartner_chargedoc.nWarehouseID,t_bpartner_chargedoc.nBPartnerID,t_bpartner_chargedoc._id,t_bpartner_chargedoc.nSpareField2,t_bpartner_chargedoc.nChargeType,t_bpartner_chargedoc.fSpareField5,t_bpartner_chargedoc.fSpareField4 from t_bpartner_chargedoc where t_bpartner_chargedoc.sText="
                + DatabaseUtils.sqlEscapeString(String.valueOf(text)) + " and t_bpartner_chargedoc.nShopID=" + getShopId();
    }

    //查询会员
    public BpartnerDocEntity loadDocEntity(String sText, long id) throws Exception {
        // Builds one BpartnerDocEntity from every row of one sText in the current shop; returns
        // null when there are no rows, or only 370016 rows, or when the read fails.
        Cursor cursor = null;
        BpartnerDocEntity memberEntity = null;
        String query;
            // Later code reads columns 0 to 9 by position, so their order in this list must stay
            // as it is; the columns after them are read by name.
            query = "SELECT " +
                    "t_bpartner_chargedoc.nBPartnerID nBPartnerID," +
                    "t_bpartner.fAmount fAmount," +
                    "t_bpartner_chargedoc.sBPartnerNumber sBPartnerNumber," +
                    "t_bpartner_chargedoc.sBPartnerName sBPartnerName," +
                    "t_bpartner_chargedoc.nSpareField1 nSpareField1," +
                    "t_bpartner_chargedoc.sBPartnerMobile sBPartnerMobile," +
                    "t_bpartner_chargedoc.fOldAmount fOldAmount," +
                    "t_bpartner_chargedoc.fChargeAmount fChargeAmount," +
                    "t_bpartner_chargedoc.fNewAmount fNewAmount," +
                    "t_bpartner_chargedoc.nWarehouseID nWarehouseID, t_bpartner_chargedoc.fSpareField3 fSpareField3, t_bpartner_chargedoc.nChargeType, t_bpartner_chargedoc.fSpareField2, t_bpartner_chargedoc.fSpareField4, t_bpartner_chargedoc.fSpareField5 " +
                    "FROM t_bpartner_chargedoc " +
                    "LEFT JOIN t_bpartner on t_bpartner_chargedoc.nBPartnerID = t_bpartner._id " +
                    "WHERE t_bpartner_chargedoc.sText=? AND t_bpartner_chargedoc.nShopID=" + getShopId();

        // Any exception is printed and the method then returns whatever memberEntity holds, which
        // is null if it fails before the entity is built.
        try {
            cursor = getDatabase().rawQuery(query, new String[] {String.valueOf(sText)});
            List<Map<String, String>> amountList = new LinkedList<>();
            double firstSpendingCredits =0;
            while (cursor.moveToNext()){
                // Rows with nChargeType 370016 feed only firstSpendingCredits; if there are
                // several, the last one read wins.
                if (cursor.getString(cursor.getColumnIndex("nChargeType")).equals("370016")){
                    firstSpendingCredits = StringUtil.instance.parseDouble(cursor.getString(cursor.getColumnIndex(spareAmount5.getName())));
                    continue;
                }
                // Each remaining row is copied into a string map, so the rows can be reread after
                // the cursor is closed.
                Map<String, String> amountHash = new HashMap<>();
                amountHash.put("id", String.valueOf(cursor.getLong(0)));
                amountHash.put("balance", String.valueOf(cursor.getDouble(1)));
                amountHash.put("number", cursor.getString(2));
                amountHash.put("name", cursor.getString(3));
                amountHash.put("points", String.valueOf(cursor.getInt(4)));//积分
                amountHash.put("phone", cursor.getString(5));
                amountHash.put("fOldAmount", String.valueOf(cursor.getDouble(6)));
                amountHash.put("fChargeAmount", String.valueOf(cursor.getDouble(7)));
                amountHash.put("fNewAmount", String.valueOf(cursor.getDouble(8)));
                amountHash.put("nWarehouseID", String.valueOf(cursor.getInt(9)));
                amountHash.put(spareAmount5.getName(), cursor.getString(cursor.getColumnIndex(spareAmount5.getName())));
                amountHash.put(spareAmount2.getName(), cursor.getString(cursor.getColumnIndex(spareAmount2.getName())));
                amountHash.put(spareAmount4.getName(), cursor.getString(cursor.getColumnIndex(spareAmount4.getName())));
                amountList.add(amountHash);
            }
            cursor.close();
            // Everything but the display balance and fSpareField5 comes from the first remaining
            // row.
            if (!amountList.isEmpty()) {
                Map<String, String> amountHash = amountList.get(0);
                long id_bpartner = StringUtil.parseLong(amountHash.get("id"));
                double balance = StringUtil.instance.parseDouble(amountHash.get("balance"));
                String number = amountHash.get("number");
                String name = amountHash.get("name");
                int points = (int) StringUtil.instance.parseDouble(amountHash.get("points"));
                String phone = amountHash.get("phone");
                double oldAmount = StringUtil.instance.parseDouble(amountHash.get("fOldAmount"));
                double chargeAmount = StringUtil.instance.parseDouble(amountHash.get("fChargeAmount"));
                double newAmount = StringUtil.instance.parseDouble(amountHash.get("fNewAmount"));
                double canUseGiftAmount = StringUtil.instance.parseDouble(amountHash.get(spareAmount4.getName()));
                int warehouseId = StringUtil.parseInt(amountHash.get("nWarehouseID"));
                String  spareAmount5Value = amountHash.get(spareAmount5.getName());
                //如果第一条充值金额为0，则使用最后一条的新余额为显示的新余额
                if (chargeAmount == 0) {
                    // The loop overwrites on every pass, so the last row wins. Example: charges 0,
                    // 20 and 10 with new balances 50, 70 and 80 give a newAmount of 80.
                    for (int i=1;i<amountList.size();i++) {
                        amountHash = amountList.get(i);
                        newAmount = StringUtil.instance.parseDouble(amountHash.get("fNewAmount"));
                        spareAmount5Value = amountHash.get(spareAmount5.getName());
                    }
                }
                // balance is t_bpartner.fAmount from the join, which is separate from the row's
                // fNewAmount.
                memberEntity = new BpartnerDocEntity(id_bpartner, number, name, phone, balance, points, oldAmount, newAmount, warehouseId);
                memberEntity.canUseGiftAmount = canUseGiftAmount;
                memberEntity.firstSpendingCredits = firstSpendingCredits;
                // fSpareField5 is negated, so a stored -15 gives a nowUseGiftAmount of 15.
                memberEntity.nowUseGiftAmount = -StringUtil.instance.parseDouble(spareAmount5Value);

            }
        } catch (Exception e) {
            // Closing here as well as in finally is harmless, because closing a closed cursor has
            // no effect.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return memberEntity;
    }


    /**
     * Like loadDocEntity but on the database that id selects, and with no catch, so errors
     * propagate to the caller.
     */
    public BpartnerDocEntity findDocByText(long id, String sText) throws Exception {
        Cursor cursor = null;
        BpartnerDocEntity memberEntity = null;
        String query = "SELECT " +
                "t_bpartner_chargedoc.nBPartnerID," +
                "t_bpartner.fAmount," +
                "t_bpartner_chargedoc.sBPartnerNumber," +
                "t_bpartner_chargedoc.sBPartnerName," +
                "t_bpartner.fPoints," +
                "t_bpartner_chargedoc.sBPartnerMobile," +
                "t_bpartner_chargedoc.fOldAmount," +
                "t_bpartner_chargedoc.fChargeAmount," +
                "t_bpartner_chargedoc.fNewAmount," +
                "t_bpartner_chargedoc.nWarehouseID, t_bpartner_chargedoc.fSpareField3, t_bpartner.bIsActive, t_bpartner_chargedoc.nChargeType, t_bpartner_chargedoc.fSpareField5, t_bpartner_chargedoc.fSpareField2, t_bpartner_chargedoc.fSpareField4, t_bpartner_chargedoc.nSpareField1 creditPoint " +
                "FROM t_bpartner_chargedoc " +
                "LEFT JOIN t_bpartner on t_bpartner_chargedoc.nBPartnerID = t_bpartner._id " +
                "WHERE t_bpartner_chargedoc.sText=? AND t_bpartner_chargedoc.nShopID=" + getShopId();

        // Unlike loadDocEntity, the entity's balance argument is the first row's fNewAmount, not
        // t_bpartner.fAmount.
        SQLiteDatabase db = openDatabase(id,id);
        cursor = db.rawQuery(query, new String[] {String.valueOf(sText)});
        List<Map<String, String>> amountList = new LinkedList<>();
        double firstSpendingCredits =0;
        while (cursor.moveToNext()){
            // As in loadDocEntity, 370016 rows only set firstSpendingCredits, and the last one
            // wins.
            if (cursor.getString(cursor.getColumnIndex("nChargeType")).equals("370016")){
                firstSpendingCredits = StringUtil.instance.parseDouble(cursor.getString(cursor.getColumnIndex(spareAmount5.getName())));
                continue;
            }
            Map<String, String> amountHash = new HashMap<>();
            amountHash.put("id", String.valueOf(cursor.getLong(0)));
            amountHash.put("number", cursor.getString(2));
            amountHash.put("name", cursor.getString(3));
            // Points are taken from the row's fSpareField3, not from t_bpartner.fPoints.
            amountHash.put("points", String.valueOf(cursor.getDouble(cursor.getColumnIndex("fSpareField3"))));
            amountHash.put("phone", cursor.getString(5));
            amountHash.put("fOldAmount", String.valueOf(cursor.getDouble(6)));
            amountHash.put("fChargeAmount", String.valueOf(cursor.getDouble(7)));
            amountHash.put("fNewAmount", String.valueOf(cursor.getDouble(8)));
            amountHash.put("nWarehouseID", String.valueOf(cursor.getInt(9)));
            amountHash.put("bIsActive", cursor.getString(cursor.getColumnIndex("bIsActive")));
            amountHash.put(spareAmount5.getName(), cursor.getString(cursor.getColumnIndex(spareAmount5.getName())));
            amountHash.put(spareAmount4.getName(), cursor.getString(cursor.getColumnIndex(spareAmount4.getName())));
            amountHash.put(spareAmount2.getName(), cursor.getString(cursor.getColumnIndex(spareAmount2.getName())));
            amountHash.put("creditPoint", cursor.getString(cursor.getColumnIndex("creditPoint")));
            amountList.add(amountHash);
        }
        cursor.close();
        // With no rows left after skipping 370016 types, null is returned.
        if (!amountList.isEmpty()) {
            Map<String, String> amountHash = amountList.get(0);
            long id_bpartner = StringUtil.parseLong(amountHash.get("id"));
            String number = amountHash.get("number");
            String name = amountHash.get("name");
            int points = (int) StringUtil.instance.parseDouble(amountHash.get("points"));
            String phone = amountHash.get("phone");
            double oldAmount = StringUtil.instance.parseDouble(amountHash.get("fOldAmount"));
            double chargeAmount = StringUtil.instance.parseDouble(amountHash.get("fChargeAmount"));
            double newAmount = StringUtil.instance.parseDouble(amountHash.get("fNewAmount"));
            double canUseGiftAmount = StringUtil.instance.parseDouble(amountHash.get(spareAmount4.getName()));
            int warehouseId = StringUtil.parseInt(amountHash.get("nWarehouseID"));
            String isActive = amountHash.get("bIsActive");
            String creditPoint = amountHash.get("creditPoint");
            String  spareAmount5Value = amountHash.get(spareAmount5.getName());
            boolean active;
            // An empty or NULL bIsActive counts as active, and otherwise only "Y" does.
            if (TextUtils.isEmpty(isActive)) {
                active = true;
            } else {
                active = "Y".equals(isActive);
            }
            // newAmount stays as the first row's balance, and only the displayed balance may
            // change below.
            double displayNewAmount = newAmount;
            //如果第一条充值金额为0，则使用最后一条的新余额为显示的新余额
            if (chargeAmount == 0) {
                // When the first row charged 0, the display balance, gift amount and fSpareField5
                // come from the last row in the list.
                for (int i=1;i<amountList.size();i++) {
                    Map<String, String> nextHash = amountList.get(i);
                    displayNewAmount = StringUtil.instance.parseDouble(nextHash.get("fNewAmount"));
                    canUseGiftAmount = StringUtil.instance.parseDouble(nextHash.get(spareAmount4.getName()));
                    spareAmount5Value = nextHash.get(spareAmount5.getName());
                    if (!StringUtil.isEmpty(amountHash.get("points"))) {
                        points = (int) StringUtil.instance.parseDouble(amountHash.get("points"));
                    }
                }
            }
            // The first row's fNewAmount is passed as the balance, and displayNewAmount as the
            // shown new balance.
            memberEntity = new BpartnerDocEntity(id_bpartner, number, name, phone, newAmount, points, oldAmount, displayNewAmount, warehouseId);
            memberEntity.canUseGiftAmount = canUseGiftAmount;
            memberEntity.firstSpendingCredits = firstSpendingCredits;
            memberEntity.nowUseGiftAmount = -StringUtil.instance.parseDouble(spareAmount5Value);
            memberEntity.isActive = active;
            // changePoint comes from that row's nSpareField1, and a NULL parses through
            // StringUtil.
            memberEntity.changePoint = StringUtil.instance.parseDouble(creditPoint);
        }
        return memberEntity;
    }

    /**
     * Returns one entity per matching row, 370016 rows included, read from the current database.
     */
    public List<BpartnerDocEntity> findDocsByText(String sText, long id) {
        Cursor cursor = null;
        final List<BpartnerDocEntity> vipEntityList = new ArrayList<>();
        try {
            // Columns 0 to 13 are read by position below, so their order must stay as it is.
            String query = "SELECT " +
                    "t_bpartner_chargedoc.nBPartnerID nBPartnerID," +
                    "t_bpartner.fAmount fAmount," +
                    "t_bpartner_chargedoc.sBPartnerNumber sBPartnerNumber," +
                    "t_bpartner_chargedoc.sBPartnerName sBPartnerName," +
                    "t_bpartner.fPoints fPoints," +
                    "t_bpartner_chargedoc.sBPartnerMobile sBPartnerMobile," +
                    "t_bpartner_chargedoc.fOldAmount fOldAmount," +
                    "t_bpartner_chargedoc.fChargeAmount fChargeAmount," +
                    "t_bpartner_chargedoc.fNewAmount fNewAmount," +
                    "t_bpartner_chargedoc.nWarehouseID nWarehouseID, t_bpartner_chargedoc.fSpareField3 fSpareField3, t_bpartner_chargedoc.fReceived fReceived, t_bpartner_chargedoc.nSpareField1 nSpareField1, t_bpartner_chargedoc.nSpareField2 nSpareField2 FROM t_bpartner_chargedoc LEFT JOIN t_bpartner on t_bpartner_chargedoc.nBPartnerID = t_bpartner._id WHERE t_bpartner_chargedoc.sText=?"
                    + " AND t_bpartner_chargedoc.nShopID=" + getShopId();

            SQLiteDatabase db = getDatabase();
            // The id parameter is not used for this query; the current database is read.
            cursor = db.rawQuery(query, new String[] {String.valueOf(sText)});
            while (cursor.moveToNext()) {
                long memberId = cursor.getLong(0);
                String number = cursor.getString(2);
                String name = cursor.getString(3);
                int points = cursor.getInt(4);
                String phone = cursor.getString(5);
                double oldAmount = cursor.getDouble(6);
                double chargeAmount = cursor.getDouble(7);
                double newAmount = cursor.getDouble(8);
                int warehouseId = cursor.getInt(9);
                double pay = cursor.getDouble(11);
                double point = cursor.getDouble(12);
                long nSpareField2 = cursor.getLong(13);
                // fSpareField3 replaces t_bpartner.fPoints as the points only when it is not NULL.
                if (!cursor.isNull(cursor.getColumnIndex("fSpareField3"))) {
                    points = (int) cursor.getDouble(cursor.getColumnIndex("fSpareField3"));
                }
                // fNewAmount is passed as both the balance and the new amount, and pay is
                // fReceived.
                BpartnerDocEntity memberEntity = new BpartnerDocEntity(memberId, number, name, phone, newAmount, points, oldAmount, newAmount, warehouseId, chargeAmount, pay);
                memberEntity.changePoint = point;
                memberEntity.chageType = nSpareField2;
                vipEntityList.add(memberEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // When nothing matched or the read failed, an immutable empty list is returned instead of
        // the mutable one.
        if (vipEntityList.isEmpty()) {
            return Collections.emptyList();
        } else {
            return vipEntityList;
        }
    }

    /**
     * Builds a small entity from the rows of one sText on the database that id selects; returns
     * null when none match.
     */
    public BpartnerDocEntity findLatestDoc(long id, String sText) throws Exception {
        BpartnerDocEntity docEntity = null;
        String query = "select t_bpartner_chargedoc.fNewAmount,t_bpartner_chargedoc.fOldAmount,t_bpartner_chargedoc.fChargeAmount,t_bpartner_chargedoc.nWarehouseID,t_bpartner_chargedoc.nBPartnerID from t_bpartner_chargedoc where t_bpartner_chargedoc.sText=? and t_bpartner_chargedoc.nShopID=" + getShopId();
        SQLiteDatabase db = openDatabase(id,id);
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(sText)});
        // The member, old balance and warehouse always come from the first row.
        if (cursor.moveToFirst()) {
            long bPartnerId = cursor.getLong(4);
            double oldAmount = cursor.getDouble(1);
            int warehouseId = cursor.getInt(3);
            double chargeAmount = cursor.getDouble(2);
            double newAmount = cursor.getDouble(0);
            //如果没有充值金额，则使用后续第一条有充值金额记录的新余额为显示的新余额
            while (chargeAmount == 0 && cursor.moveToNext()) {
                chargeAmount = cursor.getDouble(2);
                newAmount = cursor.getDouble(0);
            }
            // Example: rows (charge 0, balance 50), (0, 60) and (20, 80) stop at the third row,
            // giving newAmount 80 and the first row's old balance; if every charge is 0, the last
            // row's balance is used.
            docEntity = new BpartnerDocEntity(bPartnerId, oldAmount, newAmount, warehouseId);
        }
        cursor.close();
        return docEntity;
    }

    /**
     * Reads the newest row of one sText by _id on the current database; the id parameter is not
     * used.
     */
    public BpartnerDocEntity findLatestDetail(long id, String sText) {
        BpartnerDocEntity docEntity = null;
        Cursor cursor = null;
        try {
            // Columns 0 to 9 are read by position and fSpareField3 by name, so the order here must
            // stay as it is.
            String sql = "SELECT " +
                    "t_bpartner_chargedoc.nBPartnerID nBPartnerID," +
                    "t_bpartner.fAmount fAmount," +
                    "t_bpartner_chargedoc.sBPartnerNumber sBPartnerNumber," +
                    "t_bpartner_chargedoc.sBPartnerName sBPartnerName," +
                    "t_bpartner.fPoints fPoints," +
                    "t_bpartner_chargedoc.sBPartnerMobile sBPartnerMobile," +
                    "t_bpartner_chargedoc.fOldAmount fOldAmount," +
                    "t_bpartner_chargedoc.fChargeAmount fChargeAmount," +
                    "t_bpartner_chargedoc.fNewAmount fNewAmount," +
                    "t_bpartner_chargedoc.nWarehouseID nWarehouseID, t_bpartner_chargedoc.fSpareField3 fSpareField3, t_bpartner_chargedoc._id id" +
                    " FROM t_bpartner_chargedoc " +
                    "LEFT JOIN t_bpartner on t_bpartner_chargedoc.nBPartnerID = t_bpartner._id " +
                    "WHERE t_bpartner_chargedoc.sText=?" +
                    " AND t_bpartner_chargedoc.nShopID=" + getShopId() + " ORDER BY";
            // Descending _id makes moveToFirst land on the most recently inserted row.
            sql += " t_bpartner_chargedoc._id desc";
            //根据充值单据查询会员详情
            cursor = getDatabase().rawQuery(sql, new String[] {String.valueOf(sText)});

            // With no rows, docEntity stays null.
            if (cursor.moveToFirst()) {
                long bPartnerId = cursor.getLong(0);
                String bPartnerNumber = cursor.getString(2);
                String bPartnerName = cursor.getString(3);
                // Read once with getInt, then replaced by the truncated double when the column is
                // not NULL.
                int bPartnerPoints = cursor.getInt(cursor.getColumnIndex("fSpareField3"));
                String bPartnerMobile = cursor.getString(5);
                double oldAmount = cursor.getDouble(6);
                double chargeAmount = cursor.getDouble(7);
                double newAmount = cursor.getDouble(8);
                int warehouseId = cursor.getInt(9);
                if (!cursor.isNull(cursor.getColumnIndex("fSpareField3"))) {
                    bPartnerPoints = (int) cursor.getDouble(cursor.getColumnIndex("fSpareField3"));
                }
                //如果没有充值金额，则使用最后一条的新余额为显示的新余额
                double displayNewAmount = newAmount;
                // chargeAmount is not reassigned in the loop, so a zero charge on the newest row
                // walks to the last row, the one with the smallest _id, and uses its fNewAmount
                // for display.
                while (chargeAmount == 0 && cursor.moveToNext()) {
                    displayNewAmount = cursor.getDouble(8);
                }
                // Errors are printed and null is returned instead of being thrown.
                docEntity = new BpartnerDocEntity(bPartnerId, bPartnerNumber, bPartnerName, bPartnerMobile, newAmount, bPartnerPoints, oldAmount, displayNewAmount, warehouseId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return docEntity;
    }

    /**
     * Flags one row of the current shop on the shared database: sSpareField1 is set to 1,
     * nIsUpdated to 0, and nUpdateFlag goes up by 2 with NULL becoming 2.
     */
    public boolean markPending(String _id) {
        String nIsUpdated = " nIsUpdated = 0 ";
        String nUpdateFlag = " , nUpdateFlag= case when nUpdateFlag is null then 2 else nUpdateFlag+2 end ";
        String sSpareField1 = "sSpareField1 = 1 ";

        // The three SET fragments are joined in order, so the comma before nUpdateFlag lives
        // inside its fragment.
        String query = "UPDATE " + getTableName() + " set " + sSpareField1 +" , " + nIsUpdated  + nUpdateFlag + "   Where _id = ? and nShopID = ?";

        // Always returns true after this; a failed execSQL throws.
        String[] params = new String[] {_id, getShopId() + ""};
        BaseModel.sharedDatabase.execSQL(query, params);

        return true;
    }

    /**
     * 按日期汇总会员在时间段内的消费金额
     */
    public LinkedHashMap<String, Double> queryDailyConsume(long bPartnerId, long startTime, long endTime) throws Exception {
        // The map keys are day strings and its values are summed fChargeAmount; insertion order
        // follows the SQL ordering.
        LinkedHashMap<String, Double> map = new LinkedHashMap<>();
        // The CASE applies the filters for each type: 370005 rows count only when nSpareField2 is
        // 10006, while 370004 and 370007 rows need the time, member, empty sSpareField1 and shop
        // filters. Any other type yields NULL and is dropped. nDateTime/1000 turns milliseconds
        // into seconds, and 'unixepoch' without 'localtime' groups by UTC day.
        String sql = "SELECT  strftime('%d/%m/%Y',nDateTime/1000,'unixepoch') as 'date',sum(ifnull(fChargeAmount,0)) as 'consume' FROM t_bpartner_chargedoc where  (case when nChargeType=370005 then nSpareField2=10006 and nOperationTime between "
                + startTime + " and " + endTime + " and nBPartnerID = " + bPartnerId
                + "  and (sSpareField1 is null or sSpareField1='')  and nChargeType =370005  and nShopID=" + getShopId()
                + " when nChargeType=370004 then   nOperationTime between " + startTime + " and " + endTime + " and nBPartnerID = "
                + bPartnerId + "  and (sSpareField1 is null or sSpareField1='')  and nChargeType =370004  and nShopID=" + getShopId()
                + " when nChargeType=370007 then  nOperationTime between  " + startTime + " and " + endTime + " and nBPartnerID = "
                + bPartnerId + "  and (sSpareField1 is null or sSpareField1='')  and nChargeType =370007  and nShopID=" + getShopId()
                + " end)  group by strftime('%d/%m/%Y',nDateTime/1000,'unixepoch')  order by nDateTime desc";
        // Logs the full SQL at debug level.
        LogPrinter.debug("sql", sql);
        Cursor cursor = getDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // sum(ifnull(...)) counts a NULL fChargeAmount as 0, so two rows of 20 and 30 on one
            // day give 50.0 under that day's key.
            map.put(cursor.getString(cursor.getColumnIndex("date")), cursor.getDouble(cursor.getColumnIndex("consume")));
        }
        cursor.close();
        return map;
    }


    /**
     * 订单中尚未上传的会员交易记录
     *
     * @param orderTime 订单时间，用来选择数据库
     */
    public java.util.List<ChargeDocRecord> getSyncRecords(String orderNo, long orderTime) {
        java.util.List<ChargeDocRecord> records = new ArrayList<>();
        // orderTime picks the database that holds the order, and only rows with nIsUpdated 0 are
        // returned.
        Cursor cursor = getDatabase(orderTime, orderTime).rawQuery("select * from t_bpartner_chargedoc "
                + "where sText = ? and nShopID = ? and nIsUpdated = 0", new String[]{orderNo, getShopId()});
        // The finally block closes the cursor even when readRecord throws.
        try {
            while (cursor.moveToNext()) {
                ChargeDocRecord record = new ChargeDocRecord();
                SqlModel.readRecord(cursor, record);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * 订单的会员交易记录已上传
     *
     * @param originTime 订单时间，用来选择数据库
     * @param time       本次操作时间
     */
    public boolean markSynced(String orderNo, long originTime, long time) {
        // Marks every row of the order in the current shop as synced, and returns true when at
        // least one row changed.
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("nIsUpdated", 1);
        // The database is chosen from the order's time together with the time of this call.
        return getDatabase(originTime, time).update("t_bpartner_chargedoc", values, "sText = ? and nShopID = ?",
                new String[]{orderNo, getShopId()}) > 0;
    }

    /**
     * 要实时同步的充值流水（主键为 id 的行）
     */
    public List<SqlModel.Row> getSyncData(String id) {
        // Row selection and column mapping are done by the inherited querySyncRows.
        return querySyncRows("T_BPARTNER_CHARGEDOC", id);
    }

    /**
     * 主键为 id 的充值流水已上传（或需要重新上传）
     */
    public boolean markSynced(boolean synced, String id) {
        // Sets nIsUpdated to 1 when synced and to 0 otherwise, so a row can be queued to upload
        // again; returns true when a row in the current shop matched.
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("nIsUpdated", synced ? 1 : 0);
        return getDatabase().update("T_BPARTNER_CHARGEDOC", values, "_id = ? and nShopID = ?",
                new String[]{id, getShopId()}) > 0;
    }
}
