/*
 * Reads and writes member charge records tied to one order, whose number is kept in sText.
 * getBpartnerDocEntities rebuilds BpartnerDocEntity objects from the rows, insertChargeDoc hands
 * writes to the inherited addChargeDocWithId, and markSynced flags the order's rows for upload
 * through SyncMarks.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.BpartnerDocEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.model.SqlModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员交易记录（t_bpartner_chargedoc）中按订单读写的部分：sText 为订单号
 */
public class BPartnerChargeDocTableModel extends BpartnerChargeDocModel {

    public BPartnerChargeDocTableModel(Context context) {
        super(context);
    }

    /**
     * 订单的会员交易记录
     *
     * @param orderTime 订单时间，用来选择数据库
     */
    public List<BpartnerDocEntity> getBpartnerDocEntities(String orderNo, long orderTime) {
        List<BpartnerDocEntity> entities = new ArrayList<>();
        // SQLite table names ignore case, so t_bpartner_chargedoc is the T_BPARTNER_CHARGEDOC
        // table. ifnull turns missing amounts, warehouse and spare values into 0 before the
        // primitive getters read them, and ordering by _id returns the rows in id order.
        Cursor cursor = getDatabase(orderTime, orderTime).rawQuery("select nBPartnerID, ifnull(fOldAmount, 0), "
                        + "ifnull(fNewAmount, 0), ifnull(nWarehouseID, 0), ifnull(fChargeAmount, 0), ifnull(fReceived, 0), "
                        + "ifnull(nSpareField1, 0), ifnull(nSpareField2, 0), sBPartnerNumber, sBPartnerName, sBPartnerMobile "
                        + "from t_bpartner_chargedoc where sText = ? and nShopID = ? order by _id",
                new String[]{orderNo, getShopId()});
        try {
            while (cursor.moveToNext()) {
                BpartnerDocEntity entity = new BpartnerDocEntity(cursor.getLong(0), cursor.getDouble(1),
                        cursor.getDouble(2), cursor.getInt(3));
                entity.chargeAmount = cursor.getDouble(4);
                entity.received = cursor.getDouble(5);
                // Spare columns hold extra fields: nSpareField1 is read as the points change and
                // nSpareField2 as chageType.
                entity.changePoint = cursor.getLong(6);
                entity.chageType = cursor.getLong(7);
                entity.card = cursor.getString(8);
                entity.name = cursor.getString(9);
                entity.phone = cursor.getString(10);
                entities.add(entity);
            }
        } finally {
            cursor.close();
        }
        return entities;
    }

    /**
     * 写入一条会员交易记录
     *
     * @param chargeAmount 余额变动
     * @param newAmount    变动后的余额
     * @param received     收取金额
     * @param points       积分变动
     * @param totalPoint   变动后的积分
     * @param payType      支付方式
     * @param payChannel   支付通道
     */
    public boolean insertChargeDoc(long id, VipEntity vip, long chargeType, double chargeAmount, double newAmount,
                                   long time, String orderNo, double received, long points, long totalPoint,
                                   long payType, long payChannel) {
        // Passes every argument through unchanged and in the same order. The caller supplies id
        // because the table's (_id, nShopID) key is not auto-assigned.
        return addChargeDocWithId(id, vip, chargeType, chargeAmount, newAmount, time, orderNo, received, points,
                totalPoint, payType, payChannel);
    }

    /**
     * 订单的会员交易记录已上传
     *
     * @param orderTime 订单时间，用来选择数据库
     */
    public boolean markSynced(long orderTime, String orderNo) {
        // Works like AccountDocModel.markSynced but names the table directly instead of using
        // getTableName.
        return SyncMarks.markSynced(getDatabase(orderTime, orderTime), "t_bpartner_chargedoc", "sText", orderNo,
                getShopId());
    }

    /**
     * 会员交易记录的一行（全部列）
     */
    public static class Row extends SqlModel.Row {
        public Row() {
            super("T_BPARTNER_CHARGEDOC", null);
        }
    }
}
