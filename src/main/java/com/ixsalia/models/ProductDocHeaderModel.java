/*
 * Stores and reads order settlement header rows in the product document header table, scoped to a
 * shop. saveSettlementHeader queues column values with putValue and then writes them with
 * insert(). loadOrderExtra and loadOrderHead read one header row by order number, turning its JSON
 * text columns back into entities. listUnsyncedHeaders and getSyncRecords return every matching
 * row whose nIsUpdated is 0. In each query the shop-id argument only chooses the database through
 * getDatabase, while the nShopID filter always comes from getShopId().
 */
package com.ixsalia.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.db.chaininventory.ProductDocHeaderTableModel;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.entity.ReturnedInfoEntity;
import com.ixsalia.main.PosActivitySettementEntity;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.common.JsonUtil;
import com.squareup.moshi.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDocHeaderModel extends ProductDocHeaderTableModel {
    public ProductDocHeaderModel(Context context) {
        super(context);
    }




    /**
     * Returns an open cursor that the caller must close, or null if rawQuery throws. The order
     * number is bound as a parameter, while getShopId() is concatenated into the SQL text.
     */
    @Nullable
    private Cursor queryUnsyncedHeader(@NonNull String orderNo, long shopId) {
        // 订单号作为绑定参数传入，避免拼接进 SQL
        String sql = "select * from " + "T_PRODUCTDOC_HEADER" + "  where sOrderNo" + " = ? and " + "nShopID" + " = " + getShopId() + " and " + "nIsUpdated" + "=0 ";
        Cursor cursor = null;
        try {
            cursor = getDatabase(shopId, shopId).rawQuery(sql, new String[]{String.valueOf(orderNo)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }


    /**
     * 添加商品流水记录、订单金额相关信息
     */
    public boolean saveSettlementHeader(PosActivitySettementEntity settleEntity, double serviceCharge, double voucherPeopleAmount, String otherInfo) {
        // The current time in milliseconds serves as the row id, so two saves within the same
        // millisecond get the same _id.
        putValue("_id", System.currentTimeMillis() + "");
        putValue("sOrderNo", settleEntity.orderNo);
        putValue("nDateTime", settleEntity.getDateTime() + "");
        putValue("nProductTransacType", 0 + "");
        putValue("nWarehouseID", "0");
        // Without a member, nBPartnerID is set to 0 and no member name or mobile column is queued.
        if (settleEntity.vipEntity != null) {
            putValue("nBPartnerID", settleEntity.vipEntity.ID + "");
            putValue("sBPartnerName", settleEntity.vipEntity.name);
            putValue("sBPartnerMobile", settleEntity.vipEntity.phone);
        } else {
            putValue("nBPartnerID", 0 + "");
        }
        // Sums every fee that is not a payment-method amount. For example, entity service charge
        // 5, serviceCharge 2, rounding -0.5, dishware 1 and delivery 3 give 10.5. With 100
        // received, fTotalAmount becomes 89.5.
        double total_amount = settleEntity.getAmountServiceCharge() + serviceCharge + settleEntity.amountRounding + settleEntity.dishwareAmount + settleEntity.deliverAmount;//除实收以外的其他费用（即 除支付方式以外的其它信息金额）
        putValue("fAmount", settleEntity.sumAmont + "");
        putValue("fReceived", settleEntity.receivedAmount + "");
        putValue("fTotalAmount", settleEntity.receivedAmount - total_amount + "");
        putValue("fRoundingAmount", settleEntity.amountRounding + "");
        putValue("nOrderType", settleEntity.orderSource + "");
        putValue("sFlowNo", settleEntity.billNumber + "");
        putValue("sSpareField2", otherInfo);
        // The remark is wrapped as {"orderRemark": ...} so loadOrderHead can read it back with
        // optString.
        JSONObject jo = new JSONObject();
        try {
            jo.put("orderRemark", settleEntity.orderRemark);//订单备注
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putValue("sText", jo.toString());
        // The return data goes into sSpareField1 only when it is present, and loadOrderHead reads
        // that column as index 2.
        if (settleEntity.returnedInfoEntity != null) {
            putValue("sSpareField1", ReturnedInfoEntity.toJson(settleEntity.returnedInfoEntity));
        }
        // Writes all values queued by the putValue calls above and returns the result of insert().
        return insert();
    }

    /**
     * 查询流水表中的数据
     */
    public com.ixsalia.entity.OrderOtherInfoEntity loadOrderExtra(String order_id, String shop_id) {
        Cursor mCursor = null;
        com.ixsalia.entity.OrderOtherInfoEntity entityPojo = null;
        try {
            long shopId = StringUtil.parseLong(shop_id);
            // 订单号作为绑定参数传入，避免拼接进 SQL
            String sql = "select sSpareField2  from " + "t_productdoc_header" + "  where " + "sOrderNo" + " = ?  and " + "nShopID" + " =" + getShopId() + "  limit 0,1 ";
            mCursor = getDatabase(shopId, shopId).rawQuery(sql, new String[]{String.valueOf(order_id)});
            if (null != mCursor) {
                if (mCursor.moveToFirst()) {
                    String memberInfo = mCursor.getString(0);
                    if (!TextUtils.isEmpty(memberInfo)) {
                        okio.Buffer buffer = new okio.Buffer();
                        buffer.writeUtf8(memberInfo);
                        JsonReader reader = JsonReader.of(buffer);
                        // Lenient parsing lets Moshi accept loosely formatted JSON stored in
                        // sSpareField2.
                        reader.setLenient(true);
                        entityPojo = JsonUtil.fromJson(reader, com.ixsalia.entity.OrderOtherInfoEntity.class);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a JSON parse error, is logged, and the method then returns
            // null, just as it does when no row matches or the column is empty.
            e.printStackTrace();
        } finally {
            if (null != mCursor) {
                mCursor.close();
            }
        }
        return entityPojo;
    }

    /*
    * 涉及到表名修改，下面遭遇的修改也需要修改
    * */
    public void appendHeadQuery(StringBuilder query) {
        // The column order fixes the cursor indexes that loadOrderHead reads: 0 is sSpareField2, 1
        // is sText and 2 is sSpareField1.
        query.append("select ").append("sSpareField2");//父对象OtherConsumption其它消费方式+vipEntity记录会员
        query.append(",").append("sText");//记录订单备注
        query.append(",").append("sSpareField1");//记录会员退货订单数据
        query.append(" from ").append("t_productdoc_header");
        // The two placeholders are filled in order by buildQueryArgs.
        query.append("  where ").append("sOrderNo").append(" = ? ");
        query.append(" and " + "nShopID").append(" = ?");
        query.append("  limit 0,1 ");
    }

    @NonNull
    public String[] buildQueryArgs(String order_id) {
        // The argument order must match the placeholders in appendHeadQuery, with the order number
        // first and the shop id second.
        return new String[]{order_id, getShopId()};
    }

    /**
     * 查询流水表中的数据 ：会员信息、退货信息、其他消费方法、备注
     *
     * @return entity is null when an error occurs.
     */
    public OrderHeadEntity loadOrderHead(String order_id, String shop_id) {
        Cursor mCursor = null;
        OrderHeadEntity entity = null;
        try {
            long shopId = StringUtil.parseLong(shop_id);
            SQLiteDatabase db = getDatabase(shopId, shopId);
            StringBuilder query = new StringBuilder();
            appendHeadQuery(query);
            mCursor = db.rawQuery(query.toString(), buildQueryArgs(order_id));
            // Returning here still runs the finally block below.
            if (null == mCursor) {
                return null;
            }
            if (mCursor.moveToFirst()) {
                com.ixsalia.entity.OrderOtherInfoEntity otherConsumptionMethodEntity = null;
                String memberInfo = mCursor.getString(0);
                if (!TextUtils.isEmpty(memberInfo)) {
                    okio.Buffer buffer = new okio.Buffer();
                    buffer.writeUtf8(memberInfo);
                    JsonReader reader = JsonReader.of(buffer);
                    reader.setLenient(true);
                    otherConsumptionMethodEntity = JsonUtil.fromJson(reader, com.ixsalia.entity.OrderOtherInfoEntity.class);
                }
                String orderRemark = null;
                try {
                    // If sText is null or not valid JSON, the constructor throws, the error is
                    // logged and the remark stays null. A valid object without the key yields "".
                    JSONObject remarkObj = new JSONObject(mCursor.getString(1));
                    orderRemark = remarkObj.optString("orderRemark", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //会员退货订单数据
                ReturnedInfoEntity returnedInfoEntity = null;
                String returnedToWxOrderStr = mCursor.getString(2);
                if (!TextUtils.isEmpty(returnedToWxOrderStr)) {
                    returnedInfoEntity = ReturnedInfoEntity.fromJson(returnedToWxOrderStr);
                }
                // The entity is built only when a row was found, so the method returns null both
                // when no row matches and when an error occurs.
                OrderHeadEntity.Builder builder = new OrderHeadEntity.Builder();
                builder.setOtherInfo(otherConsumptionMethodEntity);
                builder.setOrderRemark(orderRemark);
                builder.setReturnedInfo(returnedInfoEntity);
                entity = builder.build();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != mCursor) {
                mCursor.close();
            }
        }
        return entity;
    }

    /**
     * 订单中尚未上传的订单头
     *
     * @param orderTime 订单时间，用来选择数据库
     */
    public ArrayList<Row> getSyncRecords(String orderNo, long orderTime) {
        // orderTime is passed in the shopId position of listUnsyncedHeaders, where it is used only
        // to choose the database.
        return listUnsyncedHeaders(orderNo, orderTime);
    }

    /**
     * 根据流水单号查询所有新建/未同步（nIsUpdated=0）的修改信息
     *
     * @param flowNumber 流水单号
     */
    public ArrayList<Row> listUnsyncedHeaders(String flowNumber, long shopId) {
        Cursor cursor = queryUnsyncedHeader(flowNumber, shopId);
        if (null == cursor) {
            // A null cursor means the query threw inside queryUnsyncedHeader, and that failure is
            // turned into an exception here.
            throw new NullPointerException("wrong sql");
        }
        ArrayList<Row> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            Row entity = new Row();
            // Copies the columns of the current row into a new Row, so each element of the list
            // holds one table row.
            SqlModel.fillFromCursor(cursor, entity);
            list.add(entity);
        }
        // Closing the cursor here releases the cursor that queryUnsyncedHeader handed over.
        cursor.close();
        return list;
    }
}
