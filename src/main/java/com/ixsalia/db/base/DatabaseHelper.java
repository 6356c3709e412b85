/*
 * Creates the schema of the one local SQLite file that every shop writes into: when a new file is
 * first opened, onCreate creates all tables and the two order-number indexes in one pass. Most
 * business tables use the composite key (_id, nShopID), so the same _id can exist once per shop
 * and a read or write must filter on nShopID to stay inside one shop. Those tables append the
 * shared SYNC_COLUMNS fragment, and most also SPARE_COLUMNS, which expands to thirty spare
 * columns: ten each of TEXT, INTEGER and REAL. Held orders, the upload queue, payment scratch
 * rows, recipes, messages and login logs take an AUTOINCREMENT _id instead, and T_SHOP_SETTING is
 * keyed by (nShopID, sKey), so a shop has one value per key.
 */
package com.ixsalia.db.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;


/**
 * 本地数据库。所有店铺的数据都在这一个文件中，按 nShopID 区分。
 * 单据类表带统一的同步字段（nUpdateFlag、nIsUpdated、nOperationTime、sPlatform）和备用字段
 * sSpareField1..10、nSpareField1..10、fSpareField1..10。
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * File name handed to SQLiteOpenHelper, which keeps the file in the app's database directory;
     * renaming it makes the helper create a new empty file and leaves the existing data where it
     * is, unread.
     */
    public static final String DATABASE_NAME = "ixsalia.db";
    /**
     * Compared with the user_version stored in the file: a new file (version 0) goes through
     * onCreate, a file with a lower version goes through onUpgrade, and one with a higher version
     * goes through onDowngrade, whose SQLiteOpenHelper default throws.
     */
    public static final int DATABASE_VERSION = 1;

    /** 同步字段 */
    private static final String SYNC_COLUMNS =
            "nUpdateFlag INTEGER DEFAULT 0, nIsUpdated INTEGER DEFAULT 0, nOperationTime INTEGER, sPlatform TEXT";

    /** 备用字段 */
    private static final String SPARE_COLUMNS =
            "sSpareField1 TEXT, sSpareField2 TEXT, sSpareField3 TEXT, sSpareField4 TEXT, sSpareField5 TEXT, "
                    + "sSpareField6 TEXT, sSpareField7 TEXT, sSpareField8 TEXT, sSpareField9 TEXT, sSpareField10 TEXT, "
                    + "nSpareField1 INTEGER, nSpareField2 INTEGER, nSpareField3 INTEGER, nSpareField4 INTEGER, nSpareField5 INTEGER, "
                    + "nSpareField6 INTEGER, nSpareField7 INTEGER, nSpareField8 INTEGER, nSpareField9 INTEGER, nSpareField10 INTEGER, "
                    + "fSpareField1 REAL, fSpareField2 REAL, fSpareField3 REAL, fSpareField4 REAL, fSpareField5 REAL, "
                    + "fSpareField6 REAL, fSpareField7 REAL, fSpareField8 REAL, fSpareField9 REAL, fSpareField10 REAL";

    /**
     * Does no I/O. SQLiteOpenHelper creates or opens the file only on the first
     * getWritableDatabase or getReadableDatabase call, and that is when onCreate or onUpgrade
     * runs.
     */
    public DatabaseHelper(Context context) {
        // A null CursorFactory makes every query on this file return the platform's default
        // cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only for a file whose version is still 0. It wraps the call in a
     * transaction and stores the version after the call returns, so if any CREATE throws, every
     * table made so far is rolled back and the next open starts over. In tables keyed by (_id,
     * nShopID), _id is not a rowid alias: SQLite never assigns it, callers must supply it, and a
     * plain INSERT of an existing (_id, nShopID) pair is rejected. Each index must follow its own
     * table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 商品
        db.execSQL("CREATE TABLE T_PRODUCT (_id INTEGER, nShopID INTEGER, nUserID INTEGER, "
                + "sProductName TEXT, sProductDescription TEXT, nProductType INTEGER, nProductStatus INTEGER, "
                + "fShowPrice REAL, fBuyPrice REAL, fStockPrice REAL, fSalePrice REAL, fDiscountSalePrice REAL, "
                + "sBarcode TEXT, sImage TEXT, nProductUnit INTEGER, nStockQty REAL, nCurrency INTEGER, "
                + "sText TEXT, sSupplier TEXT, sProductNumber TEXT, nFoodCategory INTEGER DEFAULT 0, nDateTime INTEGER, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 商品扩展：热键、称重码、颜色尺码、规格父商品等
        db.execSQL("CREATE TABLE T_PRODUCT_EXT1 (_id INTEGER, nShopID INTEGER, nUserID INTEGER, nExtendType INTEGER, "
                + "sText TEXT, " + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 商品扩展：沽清等
        db.execSQL("CREATE TABLE T_PRODUCT_EXT2 (_id INTEGER, nShopID INTEGER, nUserID INTEGER, "
                + "sText TEXT, " + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 特价商品
        db.execSQL("CREATE TABLE T_PRODUCT_SPECIAL (_id INTEGER, nShopID INTEGER, nUserID INTEGER, "
                + "sText TEXT, " + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 字典：商品分类、单位、颜色、尺码等
        db.execSQL("CREATE TABLE T_STRING (_id INTEGER, nShopID INTEGER, nUserID INTEGER, nFieldType INTEGER, "
                + "sFieldName TEXT, sFieldValue TEXT, unitType INTEGER, nSortNo INTEGER, sIsActive TEXT DEFAULT 'Y', "
                + "sText TEXT, " + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 商品流水（销售、退货、服务费、税等明细）
        db.execSQL("CREATE TABLE T_PRODUCTDOC (_id INTEGER, nShopID INTEGER, nUserID INTEGER, sOrderNo TEXT, "
                + "nProductTransacType INTEGER, nProductID INTEGER, sProductName TEXT, nProductQty REAL, "
                + "fPrice REAL, fAmount REAL, fReceived REAL, fDiscount REAL, fStockAmount REAL, nStockQty REAL, "
                + "nDateTime INTEGER, nDeletionFlag INTEGER, nPhysicalInventoryID INTEGER, nStcokDirection INTEGER, "
                + "sHeaderText TEXT, sItemNo TEXT, nWarehouseID INTEGER, nBPartnerID INTEGER, sText TEXT, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // Lets a lookup of one order's detail rows by sOrderNo and nShopID use an index instead of
        // scanning, since the primary key starts with _id. Because sOrderNo is the leading column,
        // the index also serves a filter on sOrderNo alone, but not one on nShopID alone.
        db.execSQL("CREATE INDEX IDX_PRODUCTDOC_ORDER ON T_PRODUCTDOC (sOrderNo, nShopID)");
        // 商品流水扩展
        db.execSQL("CREATE TABLE T_PRODUCTDOC_EXT1 (_id INTEGER, nShopID INTEGER, nUserID INTEGER, "
                + "nProductDocID INTEGER, nExtendType INTEGER, nDateTime INTEGER, sText TEXT, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 订单头
        db.execSQL("CREATE TABLE T_PRODUCTDOC_HEADER (_id INTEGER, nShopID INTEGER, nUserID INTEGER, sOrderNo TEXT, "
                + "nDateTime INTEGER, nProductTransacType INTEGER, nWarehouseID INTEGER, nBPartnerID INTEGER, "
                + "sBPartnerName TEXT, sBPartnerMobile TEXT, fAmount REAL, fReceived REAL, fTotalAmount REAL, "
                + "fRoundingAmount REAL, nOrderType INTEGER, sFlowNo TEXT, nDeletionFlag INTEGER, sText TEXT, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // Same layout as the detail index, so rows of both T_PRODUCTDOC_HEADER and T_PRODUCTDOC
        // can be found by order number and shop without a full table scan.
        db.execSQL("CREATE INDEX IDX_PRODUCTDOC_HEADER_ORDER ON T_PRODUCTDOC_HEADER (sOrderNo, nShopID)");
        // 库存盘点单：nOrderType 0 门店盘点，nOrderStatus 0 盘点中、1 已提交
        db.execSQL("CREATE TABLE T_CHAIN_INVENTORY_ORDER (_id INTEGER, nShopID INTEGER, nCompanyID INTEGER, "
                + "nAreaID INTEGER, sOrderNo TEXT, nOrderType INTEGER, nWarehouseID INTEGER, nUserID INTEGER, "
                + "sWarehouseName TEXT, sUserName TEXT, nOrderStatus INTEGER DEFAULT 0, sReason TEXT, sNote TEXT, "
                + "sExtraParameter TEXT, nDateTime INTEGER, nIsActive INTEGER, nStatus INTEGER DEFAULT 0, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 盘点单明细：nRelatedID 盘点单，fStockQuantity 盘点时的库存，fQuantity 盘点数量，
        // nInventoryReason 盘点原因，nStatus 0 在单中、1 已删除
        db.execSQL("CREATE TABLE T_CHAIN_INVENTORY_ORDER_DETAIL (_id INTEGER, nShopID INTEGER, nCompanyID INTEGER, "
                + "nAreaID INTEGER, nWarehouseID INTEGER, nRelatedID INTEGER, nUserID INTEGER, sUserName TEXT, "
                + "nProductID INTEGER, nStockDirection INTEGER, sProductName TEXT, nInventoryReason INTEGER, "
                + "fQuantity REAL, fStockPrice REAL, fStockQuantity REAL, nUnit INTEGER, sUnitName TEXT, sNote TEXT, "
                + "nDateTime INTEGER, nIsActive INTEGER, nStatus INTEGER DEFAULT 0, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 盘点记录：确认盘点时每个商品一行，fStockQuantity 盘点前库存，fQuantity 盘点数量
        db.execSQL("CREATE TABLE T_INVENTORY_RECORD (_id INTEGER, nShopID INTEGER, nUserID INTEGER, sOrderNo TEXT, "
                + "nProductID INTEGER, sProductName TEXT, sBarcode TEXT, fStockQuantity REAL, fQuantity REAL, "
                + "nInventoryReason INTEGER, fSalePrice REAL, fStockPrice REAL, nDateTime INTEGER, "
                + SYNC_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 收款流水（每种支付方式一行，sText 为订单号）
        db.execSQL("CREATE TABLE T_ACCOUNTDOC (_id INTEGER, nShopID INTEGER, nUserID INTEGER, sText TEXT, "
                + "nAccountID INTEGER, sAccountName TEXT, fAccountAmount REAL, nAccountTransacType INTEGER, "
                + "nMoneyDirection INTEGER, nDeletionFlag INTEGER, nBPartnerID INTEGER, nDateTime INTEGER, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 会员
        db.execSQL("CREATE TABLE T_BPARTNER (_id INTEGER, nShopID INTEGER, nUserID INTEGER, sNumber TEXT, "
                + "sName TEXT, sContactMobilePhone TEXT, nBPartnerType INTEGER, fAmount REAL DEFAULT 0, "
                + "fPoints REAL DEFAULT 0, bIsActive TEXT DEFAULT 'Y', nWarehouseID INTEGER, nRankID INTEGER, nDateTime INTEGER, sText TEXT, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 会员等级
        db.execSQL("CREATE TABLE T_BPARTNER_RANK (_id INTEGER, nShopID INTEGER, nUserID INTEGER, nRankNo INTEGER, "
                + "sRankName TEXT, fUpgradeAmount REAL, fDiscount REAL, sIsActive TEXT DEFAULT 'Y', sText TEXT, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 会员充值、消费、积分流水
        db.execSQL("CREATE TABLE T_BPARTNER_CHARGEDOC (_id INTEGER, nShopID INTEGER, nUserID INTEGER, "
                + "nBPartnerID INTEGER, sBPartnerNumber TEXT, sBPartnerMobile TEXT, sBPartnerName TEXT, "
                + "nChargeType INTEGER, fOldAmount REAL, fChargeAmount REAL, fNewAmount REAL, fReceived REAL, "
                + "nDateTime INTEGER, sText TEXT, nWarehouseID INTEGER, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 店铺用户（店长、收银员、导购）
        db.execSQL("CREATE TABLE T_USER (_id INTEGER, nShopID INTEGER, sUserName TEXT, sUserPhone TEXT, "
                + "sUserPassword TEXT, sMail TEXT, sUserType TEXT DEFAULT '', sIsActive TEXT DEFAULT 'Y', "
                + "nUserID INTEGER, nDateTime INTEGER, sText TEXT, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 员工权限：每个员工拥有的权限码（900xx）一行
        db.execSQL("CREATE TABLE T_USER_PERMISSION (_id INTEGER, nShopID INTEGER, nUserID INTEGER, "
                + "sPermissionCode TEXT, sValue TEXT, " + SYNC_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 税率
        db.execSQL("CREATE TABLE T_TAX (_id INTEGER, nShopID INTEGER, nUserID INTEGER, sName TEXT, fValue REAL, "
                + "nTaxType INTEGER, sIsActive TEXT DEFAULT 'Y', sText TEXT, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 挂单：每个商品一行，同一订单号的行组成一张挂单
        db.execSQL("CREATE TABLE T_ORDER (_id INTEGER PRIMARY KEY AUTOINCREMENT, nShopID INTEGER, nUserID INTEGER, "
                + "sOrderNo TEXT, sOrderName TEXT, sTableNumbers TEXT, nOrderType INTEGER, nOrderSource INTEGER, "
                + "nOrderID INTEGER, nProductID INTEGER, sProductName TEXT, fPrice REAL, fCostPrice REAL, "
                + "nProductQty REAL, sIsChecked TEXT, nSortNo INTEGER, fActualPrice REAL, fFinalPrice REAL, "
                + "nSerialNo INTEGER, fAmount REAL, fDiscount REAL, nProductType INTEGER, sRemark TEXT, "
                + "sIsActive TEXT DEFAULT 'Y', nPhysicalInventoryID INTEGER, nDateTime INTEGER, sText TEXT, "
                + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ")");
        // 促销活动：nPromotionType 1 整单打折、2 整单满减、4 满额赠、5 单品促销；时间、顾客和参加条件；
        // sText 为明细 JSON：{"fitProductType": [{"id", "name", "typeDiscount"}],
        // "products": [{"productID", "promotionType", "discount", "price", "buyNum", "giftNum", "bundleDiscounts": [{"quantity", "discount"}]}],
        // "giftProduct": {"productIds": [...], "giftNum"}}
        db.execSQL("CREATE TABLE T_PROMOTION (_id INTEGER, nShopID INTEGER, nUserID INTEGER, sName TEXT, "
                + "nPromotionType INTEGER, fDiscount REAL DEFAULT 100, fDeductAmount REAL DEFAULT 0, fAddAmount REAL DEFAULT 0, "
                + "fMinBuyAmount REAL DEFAULT 0, fMinBuyNum REAL DEFAULT 0, nStartTime INTEGER DEFAULT 0, "
                + "nEndTime INTEGER DEFAULT 0, nDailyStart INTEGER DEFAULT -1, nDailyEnd INTEGER DEFAULT -1, sWeekdays TEXT, "
                + "nPeopleType INTEGER, sPeopleTypeName TEXT, nStorewideType INTEGER DEFAULT 0, sIsActive TEXT DEFAULT 'Y', "
                + "nDateTime INTEGER, sText TEXT, " + SYNC_COLUMNS + ", " + SPARE_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 促销赠品剩余数量
        db.execSQL("CREATE TABLE T_PROMOTION_GIFT (_id INTEGER, nShopID INTEGER, fRemainder REAL, sText TEXT, "
                + SYNC_COLUMNS + ", PRIMARY KEY (_id, nShopID))");
        // 商品属性（口味、做法）及其加价规则：sName 名称，nRuleType 0 加价金额、1 售价百分比，sRuleValue 值，
        // sTypeIDs 适用的商品分类（逗号分隔，空为全部），sRemark 备注
        db.execSQL("CREATE TABLE T_ATTRIBUTE_RULE (_id INTEGER, nShopID INTEGER, nUserID INTEGER, sName TEXT, nRuleType INTEGER, "
                + "sRuleValue TEXT, sTypeIDs TEXT, sRemark TEXT, sIsActive TEXT DEFAULT 'Y', " + SYNC_COLUMNS
                + ", PRIMARY KEY (_id, nShopID))");
        // 店铺设置（协议签署、会员最大折扣等），一个键一行
        db.execSQL("CREATE TABLE T_SHOP_SETTING (nShopID INTEGER, sKey TEXT, sValue TEXT, nOperationTime INTEGER, "
                + "PRIMARY KEY (nShopID, sKey))");
        // 待上传的数据变更
        db.execSQL("CREATE TABLE T_SYNC_RECORD (_id INTEGER PRIMARY KEY AUTOINCREMENT, nShopID INTEGER, "
                + "sTableName TEXT, sKeyColumn TEXT, sKeyValue TEXT, nOperateType INTEGER, nDataType INTEGER, "
                + "sDescription TEXT, nCreateTime INTEGER, nIsUpdated INTEGER DEFAULT 0, nTryTimes INTEGER DEFAULT 0)");
        // 发送失败、等待再次查询的订单
        db.execSQL("CREATE TABLE T_UNSYNCED_ORDER (_id INTEGER PRIMARY KEY AUTOINCREMENT, nShopID INTEGER, "
                + "sOrderNo TEXT, sSelfConversionOrderNo TEXT, sData TEXT, nQueryTimes INTEGER DEFAULT 0, nCreateTime INTEGER)");
        // 在线支付成功后、单据生成前暂存的支付记录
        db.execSQL("CREATE TABLE T_ONLINE_PAY (_id INTEGER PRIMARY KEY AUTOINCREMENT, nShopID INTEGER, "
                + "nUserID INTEGER, sOrderNo TEXT, fAmount TEXT, nPayChannel INTEGER, nEntityType INTEGER, "
                + "nPayment INTEGER, sTotalAmount TEXT, nStatus INTEGER, sStatusText TEXT, nCreateTime INTEGER, "
                + "nDateTime INTEGER, sPlatform TEXT, sOperationLog TEXT, sOrder TEXT)");
        // 商品配方：每份商品消耗的原料
        db.execSQL("CREATE TABLE T_PRODUCT_MATERIAL (_id INTEGER PRIMARY KEY AUTOINCREMENT, nShopID INTEGER, "
                + "nProductID INTEGER, nMaterialID INTEGER, fQuantity REAL, sIsActive TEXT DEFAULT 'Y', "
                + "nOperationTime INTEGER)");
        // 在线退款（或支付）过程中暂存的单据及其状态：1 支付成功，4 退款中，5 退款完成，-8 退款失败
        db.execSQL("CREATE TABLE T_TEMP_PRODUCTDOC (_id INTEGER PRIMARY KEY AUTOINCREMENT, nShopID INTEGER, "
                + "nUserID INTEGER, sOrderNo TEXT, sSaleOrderNo TEXT, nEntityType INTEGER, nPayTypeID INTEGER, "
                + "nPayChannel INTEGER, sAmount TEXT, sClassName TEXT, sData TEXT, nStatus INTEGER, sStatusText TEXT, "
                + "nStatusCode INTEGER, nDateTime INTEGER, nUpdateTime INTEGER)");
        // 推送消息的读取记录
        db.execSQL("CREATE TABLE T_MESSAGE_RECORD (_id INTEGER PRIMARY KEY AUTOINCREMENT, nShopID INTEGER, "
                + "sMessageID TEXT, nIsRead INTEGER DEFAULT 0, nDateTime INTEGER)");
        // 登录过程日志
        db.execSQL("CREATE TABLE T_LOGIN_LOG (_id INTEGER PRIMARY KEY AUTOINCREMENT, sSessionID TEXT, "
                + "sEvent TEXT, sStage TEXT, nStatus INTEGER, sContent TEXT, nTimestamp INTEGER, nElapsed INTEGER)");
    }

    /**
     * Runs when DATABASE_VERSION exceeds the version stored in an existing file. It changes
     * nothing, so such a file keeps the tables it got from onCreate when it was made. Tables or
     * columns added to onCreate later reach only newly created files, and SQLiteOpenHelper still
     * records the new version once this method returns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
