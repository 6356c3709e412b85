/*
 * Runs read-only queries over a settled order for a given shop. querySettlementItems hands back a
 * raw cursor that joins each line with its order header and product. queryExtraDiscounts turns
 * TYPE_EXTRA lines into ExtraDiscount objects, and queryRounding reads the header's rounding
 * amount. Line queries treat a null nDeletionFlag as not deleted and drop only rows with 1.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.ExtraDiscount;
import com.ixsalia.db.model.SqlModel;

import java.util.ArrayList;

/**
 * 已结算订单的本地报表数据：商品流水（T_PRODUCTDOC）和订单头（T_PRODUCTDOC_HEADER）
 */
public class LocalReportDb extends SqlModel {
    public static final SqlModel.Column<Long> PRODUCT_ID = SqlModel.Column.longColumn("nProductID");
    /** 流水行的 ID */
    public static final SqlModel.Column<Long> ID = SqlModel.Column.longColumn("_id");
    /** 服务费行（100068）的金额 */
    public static final SqlModel.Column<Double> SERVICE_CHARGE = SqlModel.Column.doubleColumn("fAmount");

    /** 附加费用或优惠行的流水类型，nSpareField4 为其序号，fAmount 为带符号的金额 */
    public static final long TYPE_EXTRA = 100045L;

    public LocalReportDb(Context context) {
        super(context, "T_PRODUCTDOC");
    }

    /**
     * 订单的全部流水行（作废的除外），按流水 ID 排列。流水 ID 在名为 "" 的列中，
     * sSpareField1 为小票流水号，nBPartnerID 为会员，sBarcode 为商品条码，productInfo 为商品附加信息。
     */
    public Cursor querySettlementItems(String orderNo, long shopId) {
        // The caller owns the returned cursor and must close it. The left joins keep lines with no
        // header or product row, giving a null flow number and barcode and a member id of 0.
        // Columns must be read by their aliases, such as "" for the line id.
        return getDatabase(shopId, shopId).rawQuery("select doc._id as \"\", doc.nProductTransacType, doc.nProductID, "
                        + "doc.sProductName, doc.nProductQty, doc.fPrice, doc.fAmount, doc.fReceived, doc.fDiscount, "
                        + "doc.fSpareField1, doc.fSpareField4, doc.nSpareField3, doc.sSpareField5, doc.nDateTime, "
                        + "doc.sText as productInfo, h.sFlowNo as sSpareField1, ifnull(h.nBPartnerID, 0) as nBPartnerID, "
                        + "p.sBarcode as sBarcode "
                        + "from T_PRODUCTDOC doc "
                        + "left join T_PRODUCTDOC_HEADER h on h.sOrderNo = doc.sOrderNo and h.nShopID = doc.nShopID "
                        + "left join T_PRODUCT p on p._id = doc.nProductID and p.nShopID = doc.nShopID "
                        + "where doc.sOrderNo=? and doc.nShopID=? and (doc.nDeletionFlag is null or doc.nDeletionFlag<>1) "
                        + "order by doc._id",
                new String[]{orderNo, String.valueOf(shopId)});
    }

    /**
     * 订单的附加费用和优惠（服务费以外的配送费、餐具费、整单优惠、抹零、优惠券等）
     */
    public ArrayList<ExtraDiscount> queryExtraDiscounts(String orderNo, long shopId) {
        ArrayList<ExtraDiscount> discounts = new ArrayList<>();
        Cursor cursor = getDatabase(shopId, shopId).rawQuery("select ifnull(nSpareField4, 0), sProductName, "
                        + "ifnull(fAmount, 0) from T_PRODUCTDOC where sOrderNo=? and nShopID=? and nProductTransacType=? "
                        + "and (nDeletionFlag is null or nDeletionFlag<>1) order by _id",
                new String[]{orderNo, String.valueOf(shopId), String.valueOf(TYPE_EXTRA)});
        try {
            while (cursor.moveToNext()) {
                double amount = cursor.getDouble(2);
                // The sign becomes the flag. For example, -5 gives amount 5 and false, and 0
                // counts as positive.
                discounts.add(new ExtraDiscount(cursor.getLong(0), cursor.getString(1), Math.abs(amount), amount >= 0));
            }
        } finally {
            cursor.close();
        }
        return discounts;
    }

    /**
     * 订单的抹零金额，没有订单头时为 null
     */
    public Double queryRounding(String orderNo, long shopId) {
        Cursor cursor = getDatabase(shopId, shopId).rawQuery("select ifnull(fRoundingAmount, 0) from T_PRODUCTDOC_HEADER "
                + "where sOrderNo=? and nShopID=? limit 1", new String[]{orderNo, String.valueOf(shopId)});
        try {
            // Returns null when the order has no header. A header whose fRoundingAmount is NULL
            // gives 0.0.
            return cursor.moveToFirst() ? cursor.getDouble(0) : null;
        } finally {
            cursor.close();
        }
    }
}
