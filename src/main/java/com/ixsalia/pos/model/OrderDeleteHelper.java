/*
 * Reverses or voids a sales order by marking its rows in the product, header, extension, payment
 * and member-charge tables and inserting mirrored red-reversal rows, and also reads an order's
 * product lines back for display. deleteOrder walks the tables in a fixed order: header, product
 * lines with their extension rows and stock updates, payments, then member charges and the member
 * balance. Every reversal row it inserts takes its _id from one counter seeded with the current
 * time and bumped once per inserted line, payment or charge. Each red extension row stores the
 * original order number in sSpareField4. deleteOrderInTransaction and queryRelatedOrderNos use
 * that column to find and mark related orders inside one transaction. The same column lets
 * appendProductDocSelect list those orders' lines next to the original's.
 */
package com.ixsalia.pos.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.chaininventory.OrderDetailTable;
import com.ixsalia.db.chaininventory.StockChangeLogger;
import com.ixsalia.db.model.ProductDao;
import com.ixsalia.db.entity.BpartnerDocEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.entity.ReturnedInfoEntity;
import com.ixsalia.infrastructure.R;
import com.ixsalia.models.SpareIdGenerator;
import com.ixsalia.report.models.ProductDocEntity;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderDeleteHelper extends OrderDetailTable {
    public OrderDeleteHelper(Context context) {
        super(context);
    }

    /**
     * Outcome of a delete; success is true only through the four-argument constructor, and message
     * is null exactly then.
     */
    public class DeleteResult {
        public final boolean success;
        public final String message;
        public final long time;
        public final long shopId;
        public final long lastId;
        public final String orderNo;

        /**
         * Failure result: success is false, the numeric fields are zero and orderNo is the empty
         * string, so callers should check success before reading them.
         */
        private DeleteResult(String message) {
            this.message = message;
            success = false;
            time = 0;
            shopId = 0;
            lastId = 0;
            orderNo = "";
        }

        /**
         * Success result; deleteOrder fills shopId with its nUserID argument and lastId with the
         * next unused reversal id, while deleteOrderInTransaction passes 0 and "".
         */
        private DeleteResult(long time, long shopId, long lastId, String orderNo) {
            this.time = time;
            this.shopId = shopId;
            success = true;
            message = null;
            this.orderNo = orderNo;
            this.lastId = lastId;
        }
    }

    /**
     * 删除指定订单，并生成对应订单号的红冲数据
     *
     * @param orderNo                  订单号
     * @param nUserID                  打开数据库使用的ID，同时作为被标记记录的操作时间
     * @param shouldAffectPartnerModel 为true时不更新T_BPARTNER中的会员信息
     * @param deletePaymentAmount      会员消费金额。null-不处理会员交易流水
     * @param isDeleting               true-删除订单；false-作废订单。
     * @param isPayTyep                作废时是否回冲支付明细
     * @param changeSpareFilds         写入红冲标题头的附加信息
     * @param partnerModel             会员信息，提供可用赠送金额
     * @param preOrderNo               指定生成的红冲单号，为null时按当前时间生成
     */
    @NonNull
    public DeleteResult deleteOrder(String orderNo, long nUserID, boolean shouldAffectPartnerModel, @Nullable Double deletePaymentAmount, boolean isDeleting, boolean isPayTyep, ReturnedInfoEntity changeSpareFilds, BpartnerDocEntity partnerModel, String preOrderNo) {

        // Running _id for every reversal row inserted below; it starts at startTime_long and grows
        // by one per product line, payment row and member-charge row, so one call with two lines
        // and one payment finishes at startTime_long + 3.
        long lngOldProductDocID = 0;

        StringBuilder sql_str = new StringBuilder();
        ContentValues values;
        // 交易时间
        long startTime_long = 0;
        Date now = null;
        SQLiteDatabase db;
        RootApplication.getDbHelper().prepareDatabase();
        // Running gift balance; each member-charge reversal below starts from this value and
        // writes its result back, so consecutive rows chain onto each other.
        Double deleteGiftAmount = (partnerModel == null) ? null : partnerModel.canUseGiftAmount;
        try {

            boolean is_exists_doc = false; // 记录是否存在商品流水

            // nUserID is used both to open the database and, through executeDeleteSql, as the
            // nOperationTime written on every marked original row.
            db = getDatabase(nUserID, nUserID);

            ProductDao productDaoOld = new ProductDao(context);

            // 重置操作时间为当前系统时间
            startTime_long = System.currentTimeMillis();
            // Starts at the same time value and grows by 2 before each stock-change log call, so
            // every logged change gets its own increasing value.
            long used_value = System.currentTimeMillis();
            String spareId = SpareIdGenerator.generate();
            // 商品交易流水数据
            String productDocsONsQuery = "select * from t_productdoc where sOrderNo = ?";
            Cursor productDocsCursor, productDocsCursor1;
            String[] mindou_column = null;
            String[] minus_column = null;
            //1.生成红冲记录
            //1.1  商品交易
            now = new Date(startTime_long);
            // Originals are flagged before they are read back; the query below has no
            // deletion-flag filter, so the flagged rows are still returned.
            executeDeleteSql(db, sql_str, isDeleting, "sorderno", orderNo, "t_productdoc", "ndeletionflag", nUserID, null);
            productDocsCursor = db.rawQuery(productDocsONsQuery, new String[]{orderNo});
            //如果是删除订单,则生成原来数目的负数,如果只作废,则只反转交易类型和库存方向
            if (isDeleting) {
                // Only a full delete negates amounts; a void leaves both lists null, so rows are
                // copied as-is and reversed by flipping transaction type and stock direction
                // instead.
                mindou_column = new String[]{"nproductqty", "fstockamount", "famount", "fstockamount","freceived"};
                minus_column = new String[]{"famount", "freceived", "ftotalamount","ftoundingamount"};
            }
            // The red order number is the caller's preOrderNo when given, otherwise the current
            // time formatted by ToastUtil.formatDateTime.
            String redOrderNo = preOrderNo == null ? ToastUtil.formatDateTime(false, now) : preOrderNo;
            //1.1.1 订单抬头记录
            executeDeleteSql(db, sql_str, isDeleting, "sorderno", orderNo, "t_productdoc_header", "ndeletionflag", nUserID, null);
            productDocsCursor1 = db.query("t_productdoc_header", null, "sOrderNo=?", new String[]{orderNo}, null, null, null);
            if (productDocsCursor1.moveToFirst()) {
                // Only the first header row is copied; it gets _id startTime_long, the red order
                // number and the serialised ReturnedInfoEntity in ssparefield1.
                values = cursorToContentValues(productDocsCursor1, minus_column, startTime_long, startTime_long);
                values.put("sorderno", redOrderNo);
                values.put("ssparefield1", ReturnedInfoEntity.toJson(changeSpareFilds));
                ToastUtil.log("生成标题头交易表时插入数据的返回值：" + db.insert("t_productdoc_header", null, values));
            }
            productDocsCursor1.close();
            //1.1.2 订单明细记录
            StockChangeLogger stockChangeLogger = new StockChangeLogger(context);
            // The first product line reuses startTime_long as its _id; the header copy above
            // already used it, but in a different table.
            lngOldProductDocID = startTime_long;
            productDocsCursor.moveToNext();
            String productDocID;
            while (!productDocsCursor.isAfterLast()) {
                productDocID = productDocsCursor.getLong(productDocsCursor.getColumnIndex("_id")) + "";
                // Marks extension rows whose _id equals the product line id, while the query below
                // looks them up by nProductDocID.
                executeDeleteSql(db, sql_str, isDeleting, "_id", productDocID, "t_productdoc_ext1", "ndeletionflag", nUserID, null);
                is_exists_doc = true;
                productDocsCursor1 = db.query("t_productdoc_ext1", null, "nProductDocID=?", new String[]{productDocID}, null, null, null);
                long idExt = 0;
                if (productDocsCursor1.moveToFirst()) {
                    // The extension row is copied without negation, repointed to the new line's
                    // id, tagged with the original order number in ssparefield4 and given
                    // nextendtype 5; queryRelatedOrderNos later finds reversals through
                    // ssparefield4.
                    values = cursorToContentValues(productDocsCursor1, null, startTime_long, lngOldProductDocID);
                    values.put("nproductdocid", lngOldProductDocID);
                    // 记录对应的原订单号
                    values.put("ssparefield4", orderNo);
                    values.put("nextendtype", "5");
                    idExt = db.insert("t_productdoc_ext1", null, values);
                }
                productDocsCursor1.close();
                ToastUtil.log("生成拓展交易表时插入数据的返回值：" + idExt);
                // idExt stays 0 when the line has no extension row, so only a failed insert, which
                // returns -1, aborts here.
                if (idExt < 0) {
                    closeDetailResources(productDocsCursor, stockChangeLogger, productDaoOld);
                    return new DeleteResult("生成拓展交易表回冲记录失败");
                }
                // The line copy shares its _id with the extension copy above, keeping the
                // nproductdocid link between them.
                values = cursorToContentValues(productDocsCursor, mindou_column, startTime_long, lngOldProductDocID);
                // 作废订单
                if (!isDeleting) {
                    // Voiding flips the copy instead of negating it: type 100001 becomes 100015,
                    // direction 300002 becomes 300001, and any other direction becomes 300002.
                    if (values.getAsLong("nproducttransactype") == 100001L) {
                        values.put("nproducttransactype", 100015);
                    }
                    if (values.getAsLong("nstcokdirection") == 300002L) {
                        values.put("nstcokdirection", 300001);
                    } else {
                        values.put("nstcokdirection", 300002);
                    }
                    values.put("ssparefield1", spareId);
                    values.put("ndatetime", now.getTime());
                    values.put("sorderno", redOrderNo);
                    if(LQKConfiguration.getInstance().isChainInventoryEnabled()) {
                        // With chain inventory on, the void copy records stock after the reversal,
                        // for example nstockqty 10 and nproductqty 3 give 7.
                        values.put("nstockqty", values.getAsDouble("nstockqty") - values.getAsDouble("nproductqty"));
                    }
                }
                long id = db.insert("t_productdoc", null, values);
                ToastUtil.log("生成商品交易表时插入数据的返回值：" + id);
                if (id < 0) {
                    closeDetailResources(productDocsCursor, stockChangeLogger, productDaoOld);
                    return new DeleteResult("生成商品交易表回冲记录失败");
                }

                // update the product stock quantity
                long product_id = values.getAsLong("nproductid");
                if (product_id > 0) {

                    String product_name = values.getAsString("sproductname");
                    double product_qty = values.getAsDouble("nproductqty");

                    double total_amount = values.getAsDouble("fstockamount");

                    // Both modes return the same stock: deleting a line of 3 with direction 300002
                    // gives -3, flipped to 3 by the direction check; voiding keeps 3 and flips the
                    // direction to 300001. Either way updateStockQty receives 3, and a zero
                    // quantity skips every stock change.
                    if (product_qty != 0) {
                        if (300002L == values.getAsLong("nstcokdirection")) {
                            product_qty *= -1;
                        }
                        if (!productDaoOld.updateStockQty(product_id, product_qty)) {
                            closeDetailResources(productDocsCursor, stockChangeLogger, productDaoOld);
                            return new DeleteResult("修改商品库存失败");
                        }

                        if(LQKConfiguration.getInstance().isChainInventoryEnabled()) {
                            if (product_id != 7 && product_id != 8) {
                                // The row's own quantity is non-zero here and carries the same
                                // sign as fstockamount, so the unit cost divides one by the other.
                                ProductEntity product = new ProductEntity.ProductEntityBuilder(product_id, product_name, "").qty(product_qty).price(total_amount / values.getAsDouble("nproductqty")).build();
                                long orderId = StringUtil.parseLong(productDocID);
                                // Logs the change under type 100015 against the original line's
                                // id; if it fails, the logger's own error message becomes the
                                // result message.
                                if (!stockChangeLogger.logChange(product, "100015", orderId, used_value += 2)) {
                                    String error = stockChangeLogger.getErrorMessage();
                                    closeDetailResources(productDocsCursor, stockChangeLogger, productDaoOld);
                                    return new DeleteResult(error);
                                }
                            }
                        }
                    }
                }

                // Advances the shared id whether or not the line changed stock, so every reversal
                // line gets a distinct _id.
                lngOldProductDocID = lngOldProductDocID + 1;
                productDocsCursor.moveToNext();
            }

            // On the normal path the three detail resources are closed here; the early returns in
            // the loop close them through closeDetailResources.
            stockChangeLogger.close();

            productDocsCursor.close();

            productDaoOld.close();

            //1.2  支付明细
            executeDeleteSql(db, sql_str, isDeleting, "sText", orderNo, "t_accountdoc", "ndeletionflag", nUserID, null);

            // Payment rows get reversal copies only when voiding with isPayTyep; a full delete
            // only flags them.
            if (!isDeleting && isPayTyep) {
                String product_accountdoc = "select * from T_ACCOUNTDOC where sText = ?";
                productDocsCursor = db.rawQuery(product_accountdoc, new String[]{orderNo});
                mindou_column = new String[]{"nmoneydirection"};
                productDocsCursor.moveToNext();
                while (!productDocsCursor.isAfterLast()) {
                    values = cursorToContentValues(productDocsCursor, mindou_column, startTime_long, lngOldProductDocID);
                    // Type 800001 becomes 800002 and every other type becomes 800001, while
                    // nmoneydirection is negated by the copy.
                    if (values.getAsLong("naccounttransactype") == 800001L) {
                        values.put("naccounttransactype", 800002);
                    } else {
                        values.put("naccounttransactype", 800001);
                    }
                    values.put("stext", redOrderNo);
                    values.put("ndatetime", now.getTime());
                    long id = db.insert("t_accountdoc", null, values);
                    if (id < 0) {
                        productDocsCursor.close();
                        return new DeleteResult("生成支付表回冲记录失败");
                    }

                    lngOldProductDocID = lngOldProductDocID + 1;
                    productDocsCursor.moveToNext();
                }
                productDocsCursor.close();
            }

            //1.3  会员交易流水
            if (deletePaymentAmount != null) {
                double dElectedRefund = 0;
                String payRefund = "";
                // When voiding without payment reversal, charges of type 370005 are left out of
                // both the flagging and the copies; the condition is appended to the SQL text.
                if (!isDeleting && !isPayTyep) {
                    payRefund = " and nChargeType!=370005";
                }
                // For this table the deletion flag goes into sSpareField1, and executeDeleteSql
                // also sets sSpareField2 to 1.
                executeDeleteSql(db, sql_str, isDeleting, "sText", orderNo, "t_bpartner_chargedoc", "sSpareField1", nUserID, payRefund);

                // 会员交易流水
                productDocsCursor = db.rawQuery("select * from t_bpartner_chargedoc where sText = ? " + payRefund, new String[]{orderNo});

                if (productDocsCursor.getCount() > 0) {
                    double accountamount;
                    // Always takes the else branch, because the enclosing check already rejects a
                    // null deletePaymentAmount.
                    if (deletePaymentAmount == null) {
                        accountamount = 0;
                    } else {
                        accountamount = deletePaymentAmount;
                    }
                    double yhjeAmount = 0;
                    long memberid = 0;
                    int referMemberId = 0;
                    // Negates the charge amount, received amount and nsparefield1 in each
                    // member-charge copy.
                    mindou_column = new String[]{"fchargeamount", "freceived", "nsparefield1"};
                    productDocsCursor.moveToNext();
                    ContentValues memberValues;
                    while (!productDocsCursor.isAfterLast()) {
                        memberValues = cursorToContentValues(productDocsCursor, mindou_column, startTime_long, lngOldProductDocID);
                        double oldAmount;
                        double newAmount;
                        if (deletePaymentAmount != null) {
                            // Every row uses the same base: with deletePaymentAmount 100 and a
                            // negated charge of 30, foldamount is 100 and fnewamount 130 for that
                            // row, regardless of the rows before it.
                            newAmount = memberValues.getAsDouble("fchargeamount") + accountamount;
                            oldAmount = accountamount;
                        } else {
                            ToastUtil.log("回冲会员支付方式的时候，没有会员信息。理论上不会进来");
                            oldAmount = memberValues.getAsDouble("fnewamount");
                            newAmount = memberValues.getAsDouble("foldamount");
                        }
                        memberValues.put("foldamount", oldAmount);
                        memberValues.put("fnewamount", newAmount);
                        double giftAmount;
                        double giftChange;
                        double newGiftAmount;
                        // Gift balances chain from row to row: starting at 50, a row whose
                        // fsparefield5 is -10 records old 50, change 10 and new 60, and the next
                        // row starts from 60.
                        if (deleteGiftAmount != null) {
                            giftAmount = deleteGiftAmount;
                            giftChange = -memberValues.getAsDouble("fsparefield5");
                            newGiftAmount = giftAmount + giftChange;
                            deleteGiftAmount = newGiftAmount;
                        } else {
                            ToastUtil.log("回冲会员支付方式的时候，没有会员信息。理论上不会进来");
                            // Without a partner model the copy swaps the row's own fsparefield4
                            // and fsparefield2 values and negates fsparefield5.
                            giftChange = -memberValues.getAsDouble("fsparefield5");
                            giftAmount = memberValues.getAsDouble("fsparefield4");
                            newGiftAmount = memberValues.getAsDouble("fsparefield2");
                        }
                        memberValues.put("fsparefield2", giftAmount);
                        memberValues.put("fsparefield4", newGiftAmount);
                        memberValues.put("fsparefield5", giftChange);
                        // Sums the negated nsparefield1 values; the total is added to fPoints in
                        // the member update below.
                        referMemberId += memberValues.getAsLong("nsparefield1");
                        // 作废时写入红冲单号和时间
                        if (!isDeleting) {
                            memberValues.put("stext", redOrderNo);
                            memberValues.put("ndatetime", now.getTime());
                        }
                        // tmp is the original fchargeamount. For a charge of -30, tmp is -30,
                        // yhjeAmount falls by 30 and dElectedRefund rises by 30. A zero charge
                        // adds the negated freceived to yhjeAmount instead.
                        double tmp = -memberValues.getAsDouble("fchargeamount");
                        if (tmp == 0) {
                            yhjeAmount += memberValues.getAsDouble("freceived");
                        } else {
                            yhjeAmount += tmp;
                        }
                        dElectedRefund -= tmp;
                        // The member to update is the first positive nbpartnerid found among the
                        // charge rows.
                        if (memberid == 0) {
                            long t;
                            if ((t = memberValues.getAsLong("nbpartnerid")) > 0) {
                                memberid = t;
                            }
                        }
                        if (db.insert("t_bpartner_chargedoc", null, memberValues) < 0) {
                            productDocsCursor.close();
                            return new DeleteResult("生成会员交易表回冲记录失败");
                        }
                        lngOldProductDocID = lngOldProductDocID + 1;
                        productDocsCursor.moveToNext();
                    }

                    // Member totals change only when a member id was found and
                    // shouldAffectPartnerModel is false. The computed amounts are concatenated
                    // into the SQL, and the statement runs on the parameterless getDatabase().
                    if (memberid != 0 && !shouldAffectPartnerModel) {
                        String updateSql = "update T_BPARTNER set [fAmount]=[fAmount]+ " + dElectedRefund + ",nSpareField2=nSpareField2-1,"
                                + "fSpareField1=fSpareField1+" + yhjeAmount + ","
                                + "fPoints = fPoints+" + referMemberId +","
                                + getUpdateFlagSql()
                                + " where _id = " + memberid;
                        ToastUtil.log("修改会员信息的SQL语句：" + updateSql);
                        getDatabase().execSQL(updateSql);
                    }

                }
                productDocsCursor.close();
            }

            // is_exists_doc is set only inside the product-line loop, so an order with no
            // t_productdoc rows ends here with a request to download transaction data first,
            // worded differently for delete and void.
            if (!is_exists_doc) {
                return new DeleteResult(RootApplication.getAppResources().getString(isDeleting ? R.string.please_download_transaction_data_and_retry_delete : R.string.please_download_transaction_data_and_retry));
            }

            // lastId is the next id after the last reversal row written, not the last id itself.
            return new DeleteResult(startTime_long, nUserID, lngOldProductDocID, redOrderNo);

        } catch (Throwable e) {
            e.printStackTrace();
            return new DeleteResult("删除订单时，未知错误");
        }
    }

    /**
     * 在事务中删除订单及其关联订单
     *
     * @param orderNo 订单号
     * @param shopId 店铺ID
     * @return 删除结果
     */
    public DeleteResult deleteOrderInTransaction(String orderNo, String shopId) {

        DeleteResult result;
        // All marking below happens in one transaction; setTransactionSuccessful is reached only
        // when every update and the related-order lookup complete without throwing.
        beginTransaction();
        try {
            long vshopId = StringUtil.parseLong(shopId);
            SQLiteDatabase db = getDatabase(vshopId, vshopId);

            // 重置操作时间为当前系统时间
            long startTime_long = System.currentTimeMillis();

            StringBuilder sql_str = new StringBuilder();
            // Extension rows are marked first, through the product line ids of the order; the same
            // four tables are then flagged with isDeleting true and the current time as
            // nOperationTime.
            markProductExtDeleted(orderNo, db, startTime_long, sql_str);

            executeDeleteSql(db, sql_str, true, "sOrderNo", orderNo, "t_productdoc", "nDeletionFlag", startTime_long, null);

            executeDeleteSql(db, sql_str, true, "sOrderNo", orderNo, "t_productdoc_header", "nDeletionFlag", startTime_long, null);

            executeDeleteSql(db, sql_str, true, "sText", orderNo, "t_accountdoc", "nDeletionFlag", startTime_long, null);

            executeDeleteSql(db, sql_str, true, "sText", orderNo, "t_bpartner_chargedoc", "sSpareField1", startTime_long, null);


            // Related orders are those whose extension rows carry this order number in
            // sSpareField4, as deleteOrder's reversal rows do; only that one level is followed,
            // not orders related to the related ones.
            List<String> orderNos = queryRelatedOrderNos(orderNo, vshopId);
            for (String related : orderNos) {

                markProductExtDeleted(related, db, startTime_long, sql_str);

                executeDeleteSql(db, sql_str, true, "sOrderNo", related, "t_productdoc", "nDeletionFlag", startTime_long, null);

                executeDeleteSql(db, sql_str, true, "sOrderNo", related, "t_productdoc_header", "nDeletionFlag", startTime_long, null);

                executeDeleteSql(db, sql_str, true, "sText", related, "t_accountdoc", "nDeletionFlag", startTime_long, null);

                executeDeleteSql(db, sql_str, true, "sText", related, "t_bpartner_chargedoc", "sSpareField1", startTime_long, null);
            }

            // Success reports the shop id and the operation time, with lastId 0 and an empty order
            // number.
            setTransactionSuccessful();
            result = new DeleteResult(startTime_long, vshopId, 0, "");

        } catch (Throwable e) {
            e.printStackTrace();
            result = new DeleteResult("删除订单时，未知错误");
        }finally {
            endTransaction();
        }

        return result;
    }

    /**
     * Closes the product cursor, stock logger and product DAO, in that order, for the early
     * returns inside deleteOrder's product-line loop.
     */
    private static void closeDetailResources(Cursor cursor, StockChangeLogger logger, ProductDao dao) {
        cursor.close();
        logger.close();
        dao.close();
    }

    /**
     * Copies the cursor's current row into lower-cased ContentValues, negating any column named in
     * mindou_column, then overrides _id, nuserid and noperationtime so the copy can be inserted as
     * a new reversal row.
     */
    @NonNull
    private ContentValues cursorToContentValues(Cursor productDocsCursor, String[] mindou_column, long startTime_long, long lngOldProductDocID) {
        ContentValues values;
        values = new ContentValues();
        for (int j = 0; j < productDocsCursor.getColumnCount(); j++) {
            String colName = productDocsCursor.getColumnName(j).toLowerCase();
            // 需要取反的列
            if (ToastUtil.contains(colName, mindou_column)) {
                // Negated integer columns stay integral; every other negated type is read and
                // stored as a double.
                if (productDocsCursor.getType(j) == Cursor.FIELD_TYPE_INTEGER) {
                    values.put(colName, -productDocsCursor.getLong(j));
                } else {
                    values.put(colName, -productDocsCursor.getDouble(j));
                }
            } else {
                // Untouched columns keep their SQLite storage type; any type other than integer or
                // float is copied as a string.
                switch (productDocsCursor.getType(j)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        values.put(colName, productDocsCursor.getLong(j));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        values.put(colName, productDocsCursor.getDouble(j));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                    default:
                        values.put(colName, productDocsCursor.getString(j));
                        break;
                }
            }
        }
        // _id is stored as a string of the running reversal id, and nuserid becomes the current
        // user instead of the original operator.
        values.put("_id", lngOldProductDocID + "");
        // 把原单据中的用户信息替换为当前用户信息
        values.put("nuserid", getUserId());
        values.put("noperationtime", startTime_long);
        return values;
    }

    /**
     * Marks the extension rows of every product line of the order, looked up by each line's _id,
     * using isDeleting true and the given time.
     */
    private void markProductExtDeleted(String orderNo, SQLiteDatabase db, long startTime_long, StringBuilder sql_str) {
        Cursor cursor = db.query("t_productdoc", new String[]{"_id"}, "sOrderNo=?", new String[]{orderNo}, null, null, null);
        while (cursor.moveToNext()) {
            executeDeleteSql(db, sql_str, true, "_id", cursor.getLong(0) + "", "t_productdoc_ext1", "nDeletionFlag", startTime_long, null);
        }
        cursor.close();
    }

    /**
     * Selects the distinct order numbers whose product lines have an extension row with
     * sSpareField4 equal to the single bound parameter; it returns the builder so callers can
     * append further conditions.
     */
    @NonNull
    public StringBuilder buildOrderNoQuery() {
        return new StringBuilder()
                .append("SELECT distinct doc.sOrderNo ")
                .append("FROM t_productdoc_ext1 ext INNER JOIN t_productdoc doc ON doc._id = ext.nProductDocID ")
                .append("WHERE ext.sSpareField4=? ");
    }

    /**
     * Builds and runs one UPDATE that flags rows of a table where column equals value; the value
     * is bound as a parameter, but table, column names and payCond are inserted as SQL text.
     */
    private void executeDeleteSql(SQLiteDatabase db, StringBuilder sql_str, boolean isDeleting,
                                  String column, String value, String table, String deletionFlagColumn,
                                  long utcTime, String payCond) {
        // The builder is shared between calls, so it is emptied first.
        sql_str.setLength(0);
        sql_str.append("update ");
        sql_str.append(table);
        sql_str.append(" set nIsUpdated = 0,");
        // The member-charge table also gets sSpareField2 = 1; the check ignores case, so both
        // spellings used by the callers match.
        if ("t_bpartner_chargedoc".equalsIgnoreCase(table))
            sql_str.append("sSpareField2= 1,");
        // A delete sets the given deletion column to 1 and adds 10000 to nUpdateFlag, a void only
        // adds 100; a null flag starts at 10000 or 100, so repeated calls keep accumulating.
        if (isDeleting) {
            //此条订单已经删除
            sql_str.append(deletionFlagColumn).append("= 1");
            //删除类型，数据是否上传的标志+10000
            sql_str.append(",nUpdateFlag= case when nUpdateFlag is null then 10000 else nUpdateFlag+10000 end");
        } else
            //订单已经修改
            sql_str.append("nUpdateFlag= case when nUpdateFlag is null then 100 else nUpdateFlag+100 end");
        sql_str.append(",nOperationTime=").append(utcTime);
        sql_str.append(" where ");
        sql_str.append(column);
        sql_str.append("= ? ");
        // payCond is appended after the bound condition and must begin with its own " and ".
        if (payCond != null && payCond.length() > 0)
            sql_str.append(payCond);

        ToastUtil.log(OrderDeleteHelper.class.getSimpleName() + "/executeDeleteSQL执行删除订单SQL语句：" + sql_str);
        db.execSQL(sql_str.toString(), new Object[]{value});
    }

    /**
     * Reads an order's live product lines, excluding rows whose nDeletionFlag is 1; with
     * cStcokDirection only direction-300001 lines are kept and the entity type is forced to
     * 100001.
     */
    public ProductDocEntity queryProductDocs(String sOrderNo, String nShopID, boolean cStcokDirection) {
        return queryProductDocEntity(sOrderNo, nShopID, cStcokDirection, " AND (nDeletionFlag ISNULL OR nDeletionFlag != 1) " +
                (cStcokDirection ? " and nStcokDirection=300001" : ""));
    }

    /**
     * Builds one ProductDocEntity from all matching lines ordered by transaction type, or returns
     * null when no line matches.
     */
    private ProductDocEntity queryProductDocEntity(String sOrderNo, String nShopID, boolean cStcokDirection, String otherWhereClause) {
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        StringBuilder sql_str = new StringBuilder();
        appendProductDocSelect(sql_str, otherWhereClause);
        // The three parameters fill the select's placeholders: the order number, the same number
        // again for the related-order subquery, and the shop id.
        Cursor cursor = db.rawQuery(sql_str.append(" order by t_productdoc.nProductTransacType").toString(), new String[]{sOrderNo, sOrderNo, getShopId()});

        ProductDocEntity entity = null;
        boolean first = true;

        while (cursor.moveToNext()) {
            int productTransacType = cursor.getInt(0);
            // Order-level fields come only from the first row, which is the one with the lowest
            // transaction type.
            if (first) {
                first = false;
                int productType = cursor.getInt(6);
                String orderNo;
                // A value of 7 or 14 at position 6 takes the entity's order number from position
                // 19, any other from position 14.
                if (productType == 7 || productType == 14) {
                    orderNo = cursor.getString(19);
                } else {
                    orderNo = cursor.getString(14);
                }
                entity = new ProductDocEntity(sOrderNo, cStcokDirection ? 100001 : productTransacType, cursor.getLong(5), cursor.getInt(6), cursor.getString(7), orderNo, cursor.getString(17), cursor.getString(20));
            }
            // The note is overwritten on every row, so the last row's value remains.
            entity.setNote(cursor.getString(18));

            String productName = cursor.getString(1);
            double productQty = cursor.getDouble(2);
            double fSpareField1 = cursor.getDouble(3);
            double fStockAmount = cursor.getDouble(4);
            // Columns are read by position in the select list of appendProductDocSelect, except
            // numDecimal, which is read by name; reordering that list shifts every positional
            // read.
            entity.addDiscountedItem(productTransacType, cursor.getInt(15) == 300002, cursor.getLong(10), productName, cursor.getString(11), productQty, fSpareField1, fStockAmount, cursor.getDouble(8), cursor.getInt(9), cursor.getLong(12), cursor.getInt(13), cursor.getDouble(16), cursor.getDouble(21), cursor.getLong(22), cursor.getInt(cursor.getColumnIndex("numDecimal")));
        }
        cursor.close();

        return entity;
    }

    /**
     * 商品交易记录select语句
     */
    public void appendProductDocSelect(StringBuilder sql_str, String end) {
        // Writes the product-line select with three placeholders: the order number, the number
        // matched against extension sSpareField4, and the shop id. The caller appends its extra
        // conditions through end, which must start with " AND".
        sql_str.append("select t_productdoc.nProductTransacType ");
        sql_str.append(",t_productdoc.sProductName,t_productdoc.nProductQty");
        sql_str.append(",t_productdoc.fSpareField1 ,t_productdoc.fReceived ");
        sql_str.append(",tu1.sUserName,tu1.sUserPhone,t_productdoc.nDateTime");
        sql_str.append(",t_productdoc.nSpareField2,t_productdoc.sHeaderText");
        sql_str.append(",t_productdoc.fSpareField4,t_productdoc.sItemNo");
        sql_str.append(",t_productdoc.nProductID,t_product.sSpareField5,");
        sql_str.append("t_product.nProductType,t_productdoc.nSpareField3");
        sql_str.append(",t_productdoc.nPhysicalInventoryID,t_productdoc.nStcokDirection");
        sql_str.append(",t_productdoc.sSpareField1,t_productdoc.fSpareField2 ");
        sql_str.append(",t_user.sUserName as guiderName,t_productdoc._id as productDocID");
        sql_str.append(",t_productdoc.fAmount fAmount");
        sql_str.append(",t_productdoc.fSpareField5 numDecimal,t_productdoc.fStockAmount fStockAmount,t_productdoc.sSpareField5 guiderUserID,t_productdoc.sOrderNo ");
        sql_str.append(" from ");
        sql_str.append("t_productdoc ");
        sql_str.append(" left join t_product on t_product._id=t_productdoc.nProductID and t_product.nShopID=t_productdoc.nShopID");
        sql_str.append(" left join t_product_ext1 pext on t_productdoc.nProductID = pext._id and pext.nShopID = " + getShopId());
        sql_str.append(" left join t_user as tu1 on tu1._id=t_productdoc.nUserID and tu1.nShopID=t_productdoc.nShopID ");
        sql_str.append(" left JOIN t_user ON t_user._id = t_productdoc.sSpareField5 and t_user.nShopID=t_productdoc.nShopID ");
        sql_str.append(" where (t_productdoc.sOrderNo=? ");
        // Also pulls in lines of orders whose extension rows point back at the requested order,
        // the same link queryRelatedOrderNos follows.
        sql_str.append(" or t_productdoc.sOrderNo IN (SELECT doc.sOrderNo FROM T_PRODUCTDOC doc WHERE doc._id IN (SELECT ext.nProductDocID ");
        sql_str.append("FROM T_PRODUCTDOC_EXT1 ext WHERE ext.sSpareField4=? and ext.nShopID = " + getShopId() + ")))");
        // Only the listed transaction types are returned, including 100001 and the 100015 type
        // written by voids.
        sql_str.append(" and t_productdoc.nShopID=? and t_productdoc.nProductTransacType in(100001,100015,100045,100060,100066,100047,100068)");
        sql_str.append(end);
    }

    /**
     * 查询以该订单为原单的关联订单号
     * @param orderNo 订单号
     * @param vShopId 店铺ID
     * @return 关联订单号列表
     */
    public  List<String> queryRelatedOrderNos(String orderNo, long vShopId) {
        // Returns an empty list when nothing matches and never returns null.
        List<String> orders = new ArrayList<>();
        String sql = buildOrderNoQuery().toString();
        // The cursor is closed by try-with-resources, and a query error is only printed, so the
        // caller gets whatever was collected before it.
        try (Cursor cursor = getDatabase(vShopId, vShopId).rawQuery(sql, new String[]{orderNo})) {
            while (cursor.moveToNext()) {
                orders.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return orders;
    }
}
