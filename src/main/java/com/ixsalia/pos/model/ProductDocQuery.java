/*
 * Loads every line of one product document by order number from SQLite and turns the rows into a
 * ProductDocEntity. findProductDoc opens the database for the parsed shopId, runs the SQL built by
 * appendQuerySql with the arguments from buildQueryArgs, takes header fields from the first row
 * and adds one item for each row. The two helpers must be used together: the SQL has exactly two
 * placeholders, order number then shop id, and it also writes getShopId() straight into its
 * subqueries.
 */
package com.ixsalia.pos.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.ixsalia.db.chaininventory.OrderDetailTable;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.report.models.ProductDocEntity;
import com.ixsalia.util.StringUtil;
import com.ixsalia.vip.R;

public class ProductDocQuery extends OrderDetailTable {
    public ProductDocQuery(Context context) {
        super(context);
    }

    /**
     * Returns null when the database cannot be opened or when no row matches. The parameter
     * inventoryInOpen decides which stock-direction code in column 17 makes an item's flag true.
     */
    public ProductDocEntity findProductDoc(String id, String shopId, boolean inventoryInOpen) {
        // shopId is used only to open the database; the query's shop filter uses getShopId().
        final long userId = StringUtil.parseLong(shopId);
        String queryStr = "";
        Cursor adCursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            // Any exception from getDatabase is printed and swallowed, and the null check below
            // turns it into a null result.
            sqLiteDatabase = getDatabase(userId,userId);
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (null == sqLiteDatabase){
            return null;
        }
        StringBuilder builder = new StringBuilder();

        appendQuerySql(builder);
        queryStr = builder.toString();
        adCursor = sqLiteDatabase.rawQuery(queryStr, buildQueryArgs(id));

        ProductDocEntity productDocEntity = null;
        if (adCursor != null) {
            // The header fields (user, time, header text, payment, remark, source) are read only
            // from the first row and are assumed to be the same on every row of one order.
            boolean isFirst = true;
            while (adCursor.moveToNext()) {
                int index = 0;
                final int transactionType = adCursor.getInt(index++);

                if (isFirst) {
                    // Columns 5 and 6 come from the user joined through nUserID; if the name is
                    // null or empty, the phone number is shown instead.
                    String userName = adCursor.getString(5);
                    if (userName == null || userName.length() == 0) {
                        // fall back to the user's phone
                        userName = adCursor.getString(6);
                    }
                    productDocEntity = new ProductDocEntity(id, transactionType,
                            userName,
                            adCursor.getLong(7),
                            adCursor.getInt(8),
                            adCursor.getString(9), //sHeaderText
                            adCursor.getString(16),
                            adCursor.getString(18)
                    );
                    productDocEntity.setPayment(adCursor.getDouble(19));
                    // Column 20 is the aliased guiderName and column 28 is guiderUserID, so the
                    // remark holds the guide's user name and the source id holds the guide's id.
                    productDocEntity.setRemark(adCursor.getString(20));
                    productDocEntity.setSourceId(adCursor.getLong(28));
                    isFirst = false;
                }

                // Columns 1 to 4 are name, quantity, fSpareField1 and fReceived, so the price
                // comes from fSpareField1 and the receivable amount comes from fReceived.
                index = 1;
                String productName = adCursor.getString(index++);   //商品名称
                double productQty = adCursor.getDouble(index++);    //商品数量
                double productPrice = adCursor.getDouble(index++);
                double fPayAmount = adCursor.getDouble(index++);    //应收金额
                // The colour and size columns come from subqueries, so they are found by alias
                // instead of by position. A missing colour becomes an empty string, and a missing
                // size becomes the localized "none" text.
                int color = adCursor.getInt(adCursor.getColumnIndex("color"));
                String colorName = adCursor.getString(adCursor.getColumnIndex("colorName"));
                ColorInfo colorInfo = new ColorInfo(color, colorName , false, true,adCursor.getLong(adCursor.getColumnIndex("colorID")));
                SizeInfo sizeInfo = new SizeInfo(adCursor.getString(adCursor.getColumnIndex("size")), adCursor.getLong(adCursor.getColumnIndex("sizeID")), false, true,-1);
                // The size info is stamped with the current time, so it differs each time the
                // document is loaded.
                ClothesSizeInfo productSize = new ClothesSizeInfo(colorInfo,sizeInfo,0,true,System.currentTimeMillis(),0);
                // productDocEntity is never null here, because the first row always creates it
                // before the first item is added.
                productDocEntity.addItemLegacy(
                        transactionType,
                        adCursor.getInt(17)==(inventoryInOpen? 300001:300002),
                        adCursor.getLong(12),//productID
                        productName,
                        adCursor.getString(13),//sSpareField5
                        productQty,
                        productPrice,
                        fPayAmount,
                        adCursor.getDouble(10),
                        adCursor.getInt(11),
                        adCursor.getLong(14),
                        adCursor.getInt(15),
                        adCursor.getLong(21),//productDocID
                        adCursor.getDouble(22),//fAmount
                        productSize
                );
            }
            adCursor.close();
        }

        return productDocEntity;
    }

    @NonNull
    public String[] buildQueryArgs(String id) {
        // The order of the arguments must match the placeholders: the first binds sOrderNo and the
        // second binds nShopID.
        return new String[]{id, getShopId()};
    }

    public void appendQuerySql(StringBuilder builder) {
        // The numbers in the trailing comments are the result positions that findProductDoc reads
        // with fixed indexes. Inserting or reordering a column shifts every read after it. The
        // real positions are 24 colorID, 25 sizeID, 26 color, 27 size, 28 guiderUserID and 29
        // colorName.
        builder.append("select t_productdoc.nProductTransacType ")//0
                .append(",t_productdoc.sProductName,t_productdoc.nProductQty")//1-2
                .append(",t_productdoc.fSpareField1 ,t_productdoc.fReceived ")//3-4
                .append(",tu1.sUserName,tu1.sUserPhone,t_productdoc.nDateTime")//5-7
                .append(",t_productdoc.nSpareField2,t_productdoc.sHeaderText")//8-9
                .append(",t_productdoc.fSpareField4,t_productdoc.sItemNo")//10-11
                .append(",t_productdoc.nProductID,t_product.sSpareField5,")//12-13
                .append("t_product.nProductType,t_productdoc.nSpareField3")//14-15
                .append(",t_productdoc.nPhysicalInventoryID,t_productdoc.nStcokDirection")//16-17
                .append(",t_productdoc.sSpareField1,t_productdoc.fSpareField2 ")//18-19
                .append(",t_user.sUserName as guiderName,t_productdoc._id as productDocID")//20-21
                .append(",t_productdoc.fAmount fAmount")//22
                .append(",t_productdoc.fSpareField5 numDecimal")//23
                .append(",pext.nSpareField8 colorID, pext.nSpareField9 sizeID,ifnull((select sFieldValue from t_string where t_string._id = pext.nSpareField8 AND t_string.nSHopID=") //24-26
                .append(getShopId()).append("),'') color")
                .append(",ifnull((select sFieldValue from t_string where _id = pext.nSpareField9 AND t_string.nSHopID=").append(getShopId()).append(" LIMIT 1),'").append(context.getString(R.string.none)).append("') size ,t_productdoc.sSpareField5 guiderUserID ")  //27-28
                .append(",ifnull((select sFieldName from t_string where t_string._id = pext.nSpareField8 AND t_string.nSHopID=").append(getShopId()).append("),'') colorName")  //29
                .append(" from ")
                .append("t_productdoc ")
                .append(" left join t_product on t_product._id=t_productdoc.nProductID and t_product.nShopID=t_productdoc.nShopID")
                .append(" left join t_product_ext1 pext on t_productdoc.nProductID = pext._id ")
                .append(" left join t_user as tu1 on tu1._id=t_productdoc.nUserID and tu1.nShopID=t_productdoc.nShopID ")
                .append(" left JOIN t_user ON t_user._id = t_productdoc.sSpareField5 and t_user.nShopID=t_productdoc.nShopID ")
                .append(" where t_productdoc.sOrderNo=? and t_productdoc.nShopID=?");
        // Only rows with one of these two transaction types are returned, so other kinds of
        // document under the same order number are ignored.
        builder.append(" and t_productdoc.nProductTransacType in(100004,100005)");
    }

}
