/*
 * Reads and writes the per-shop product extension rows in T_PRODUCT_EXT1 for hot keys, PLU codes,
 * weighing flags, clothes colour and size, and member-point participation. Several lookups join
 * T_PRODUCT so that only products whose status is 600001, 600002 or 600004 count. Writers follow
 * one pattern on the inherited model state: set column values with setValue, name the row with
 * setUpdateId when updating, then call the base insert() or update(). saveOrUpdateExtInfo checks
 * existsProductExt first to choose between the insert path and the update path. loadProductDialog
 * and saveExtInfo both call setTableName, so later calls on the same instance use whichever table
 * was set last.
 */
package com.ixsalia.product.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.chaininventory.ProductExtBaseModel;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.entity.ProductDialogEntity;
import com.orhanobut.logger.Logger;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 产品拓展信息的model
 */
public class ProductExtModel extends ProductExtBaseModel {

    public ProductExtModel(Context context) {
        super(context);
    }

    /**
     * 按产品id更新扩展表记录.
     *
     * @param productId 产品id
     * @return 是否保存成功
     */
    private boolean saveProductExt(String productId) {
        // Exceptions from canUpdate or update are printed and turned into false, so
        // saveExtInTransaction always reaches its endTransaction. A false result also covers
        // canUpdate refusing, in which case no write is attempted.
        try {
            if(canUpdate()){
                setUpdateId(productId);

                return super.update();
            }else{
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 其他商品（productId 以外）是否已用了这个 PLU
     */
    public boolean isPluExist(String plu, String productId) {
        // Only products other than productId are checked, so re-saving a product with its own PLU
        // is not a clash. A null productId is bound as an empty string because rawQuery rejects
        // null bind arguments.
        Cursor cursor = getDatabase().rawQuery("select 1 from T_PRODUCT_EXT1 e join T_PRODUCT p on p._id = e._id and p.nShopID = e.nShopID"
                        + " where e.nShopID = ? and e.nSpareField1 = ? and e._id <> ? and p.nProductStatus in (600001, 600002, 600004) limit 1",
                new String[]{getShopId(), plu, productId == null ? "" : productId});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * 用了这个热键的其他商品（exceptProductId 以外）的 id，没有时为 -1
     */
    public long findProductIdByHotKey(String hotKey, String exceptProductId) {
        // Uses the same exclusion and status filter as isPluExist, but matches the text column
        // sSpareField2, which saveExtInfo writes. There is no order by, so with several matches it
        // is not fixed which _id comes first.
        Cursor cursor = getDatabase().rawQuery("select e._id from T_PRODUCT_EXT1 e join T_PRODUCT p on p._id = e._id and p.nShopID = e.nShopID"
                        + " where e.nShopID = ? and e.sSpareField2 = ? and e._id <> ? and p.nProductStatus in (600001, 600002, 600004) limit 1",
                new String[]{getShopId(), hotKey, exceptProductId == null ? "" : exceptProductId});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * 1 到 64 中还没有商品使用的最小热键，都已使用时为 0
     */
    public int findFreeHotKey() {
        // Values are trimmed before they are collected, so " 7" counts as key 7, but a stored "07"
        // does not equal "7" and leaves 7 free. Example: used keys 1, 2 and 4 give 3; if all 64
        // keys are taken the result is 0.
        java.util.HashSet<String> used = new java.util.HashSet<>();
        Cursor cursor = getDatabase().rawQuery("select e.sSpareField2 from T_PRODUCT_EXT1 e join T_PRODUCT p on p._id = e._id and p.nShopID = e.nShopID"
                + " where e.nShopID = ? and ifnull(e.sSpareField2, '') <> '' and p.nProductStatus in (600001, 600002, 600004)", new String[]{getShopId()});
        try {
            while (cursor.moveToNext()) {
                used.add(cursor.getString(0).trim());
            }
        } finally {
            cursor.close();
        }
        for (int key = 1; key <= 64; key++) {
            if (!used.contains(String.valueOf(key))) {
                return key;
            }
        }
        return 0;
    }

    /**
     * 商品是否已有扩展信息
     */
    public boolean hasProductExt(String productId) {
        return existsProductExt(productId);
    }

    /**
     * 店铺中设了热键的商品数（收银台热键区的商品数）
     */
    public int getProductTotal(int shopId) {
        // Counts rows whose numeric nSpareField2 is above 0, with null treated as 0. The shopId
        // argument is used here, not the model's own shop id.
        Cursor cursor = getDatabase().rawQuery("select count(*) from T_PRODUCT_EXT1 e join T_PRODUCT p on p._id = e._id"
                        + " and p.nShopID = e.nShopID where e.nShopID = ? and ifnull(e.nSpareField2, 0) > 0"
                        + " and p.nProductStatus in (600001, 600002, 600004)",
                new String[]{String.valueOf(shopId)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 扩展信息的版本：最近一次修改的时间（毫秒，取秒数），没有记录时为 0
     */
    public int getVersion(int shopId) {
        Cursor cursor = getDatabase().rawQuery("select ifnull(max(nOperationTime), 0) from T_PRODUCT_EXT1 where nShopID = ?",
                new String[]{String.valueOf(shopId)});
        try {
            // The latest nOperationTime in milliseconds is divided by 1000 and truncated to int,
            // so 12345678 ms gives 12345. saveExtInfo and batchInsertExt store
            // System.currentTimeMillis() in that column.
            return cursor.moveToFirst() ? (int) (cursor.getLong(0) / 1000) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 检查product是否有加扩展信息
     * @param ext1Id product id
     * @return 是否存在扩展表记录
     */
    private boolean existsProductExt( String ext1Id ){
        boolean hasExt1 = false;
        Cursor cursor=null;
        try {
            // The shop id is concatenated into the SQL, while the product id is bound.
            // String.valueOf turns a null id into the text "null", so no null bind argument
            // reaches rawQuery.
            String sqlSelect = "select * from T_PRODUCT_EXT1 where nShopID=" + getShopId() + " and _id=?";

            SQLiteDatabase db = getDatabase();
            cursor = db.rawQuery(sqlSelect, new String[]{String.valueOf(ext1Id)});
            if (null != cursor) {
                if(cursor.moveToNext()) {
                    hasExt1=true;
                }
            }
        } finally {
            if( cursor!=null ){
                cursor.close();
            }
        }
        return hasExt1;
    }

    /**
     * 插入产品拓展表信息（热键，假称重，称重标号，快捷键功能）
     * @param productId 产品ID
     * @param hotKey 热键
     * @param barcodeWeight  假称重，单位克
     * @param weightInformation 称重标号
     * @param shortKey  快捷键功能
     * @return 是否插入成功
     */
    public boolean saveExtInfo(String productId, int hotKey, String barcodeWeight, String weightInformation, String shortKey){
        // The table is set here because loadProductDialog on the same instance points it at a
        // join.
        setTableName("T_PRODUCT_EXT1");

        setValue("_id", productId);
        setValue("nExtendType", "1");
        // The int hot key is stored as text, so 0 is written as "0"; the hot-key lookups above
        // compare this column as text.
        setValue("sSpareField2", "" + hotKey);
        setValue("nSpareField3", barcodeWeight);
        setValue("sSpareField7", weightInformation);
        setValue("sSpareField9", shortKey);

        setValue("nUserID", getUserId());
        setValue("nShopID", getShopId());
        setValue("nIsUpdated", "1");
        setValue("nOperationTime", System.currentTimeMillis() + "");
        setValue("sPlatform", "android");

        try {
            beginTransaction();
            //插入一条
            boolean result = super.insert();
            // Returning here skips setTransactionSuccessful, so the endTransaction in finally
            // rolls the insert back; an exception from insert has the same effect.
            if (!result) {
                return false;
            }

            setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            endTransaction();
        }
        return true;
    }

    /**
     * 保存产品拓展表信息：已有记录则更新，没有则插入
     *
     * @return first：是否保存成功；second：是否为更新已有记录
     */
    public Pair<Boolean, Boolean> saveOrUpdateExtInfo(String productId, int hotKey, String barcodeWeight, String weightInformation, String shortKey) {
        // On the update path only the four user fields are set, not the user, shop, time or
        // platform columns that saveExtInfo writes. Example: an existing row gives (update result,
        // true); a missing row gives (insert result, false).
        if (existsProductExt(productId)) {
            setValue("sSpareField2", "" + hotKey);
            setValue("nSpareField3", barcodeWeight);
            setValue("sSpareField7", weightInformation);
            setValue("sSpareField9", shortKey);
            return Pair.create(saveExtInTransaction(productId), true);
        }
        return Pair.create(saveExtInfo(productId, hotKey, barcodeWeight, weightInformation, shortKey), false);
    }

    /**
     * 更新产品规格信息（颜色、尺码、父产品）
     *
     * @param productDialogEntity 产品信息
     * @return 是否更新成功
     */
    public boolean updateClothesSpec(ProductDialogEntity productDialogEntity) {
        // Only the first colour/size entry is used. With an empty list no columns are set, but the
        // update still runs for the product id.
        List<ClothesSizeInfo> clothesSizeInfos = productDialogEntity.getClothesSizeInfos();
        if (!clothesSizeInfos.isEmpty()) {
            ClothesSizeInfo first = clothesSizeInfos.get(0);
            setValue("nSpareField8 ", "" + first.getColor().getId());
            setValue("nSpareField9 ", "" + first.getSize().getCode());
            setValue("nSpareField4 ", "" + productDialogEntity.getParentID());
        }
        setUpdateId(productDialogEntity.getsProductID());
        return super.update();
    }

    /**
     * Holds the answer across the recursive calls of findFreeCode, because each inner call's
     * return value is discarded.
     */
    private int candidateCode;

    /**
     * 根据传入的一个号码，试一个不包括于已有code的号
     */
    public int findFreeCode(int code) {
        // A result of -1 from queryCodeId means the code is free. Example: with 5 and 6 taken,
        // findFreeCode(5) recurses through 6 to 7; the innermost call leaves 7 here and every
        // outer call returns it. Each taken code adds one level of recursion.
        candidateCode = code;
        if (queryCodeId(String.valueOf(code), "") != -1) {
            candidateCode++;
            findFreeCode(candidateCode);
        }

        return candidateCode;
    }

    private int candidateId;

    /**
     * 根据传入的一个号码，试一个不包括于已有ID的号
     */
    public int findFreeId(int id) {
        candidateId = id;
        // Works like findFreeCode, with idExists deciding whether an id is taken: starting at 10,
        // with 10 taken and 11 free, the result is 11.
        if (idExists(String.valueOf(id), "")) {
            candidateId++;
            findFreeId(candidateId);
        }

        return candidateId;
    }

    /**
     * 获取传入的productId的商品的nSpareField7值
     *
     * @param productId 商品ID
     * @return nSpareField7的值，无记录时为0
     */
    public int getSpareField7(long productId) {

        // No table is set here, so the query reads the instance's current table. Only the first
        // matching row is used; no row or a null cursor gives 0.
        setColumns("nSpareField7");
        setWhere(" nShopID=? and _id =?", new String[]{getShopId(), "" + productId});
        Cursor weightInformationCursor = query();

        int weightInformation = 0;
        if (weightInformationCursor != null) {
            if (weightInformationCursor.moveToNext()) {
                weightInformation = weightInformationCursor.getInt(0);
            }
            weightInformationCursor.close();
        }
        return weightInformation;
    }

    /**
     * 查询到产品的热键、是否为称重条码、保质期、规格、价格类型、是否参加会员积分信息
     *
     * @param productId 产品Id
     * @return ProductDialogEntity对象
     */
    public ProductDialogEntity loadProductDialog(String productId) {
        // 通过查询productId 特定字段 进行查询
        setColumns("tpe.nSpareField1,tpe.nSpareField2,tpe.nSpareField3,tpe.nSpareField5,tp.sSpareField1,tpe.sSpareField2,tpe.nSpareField7");
        // These defaults are returned when the product is not found: hot key "0", PLU "0", empty
        // specification, guarantee 0, price type "0", not a scale barcode, and taking part in
        // member points.
        String mHotKeyString = "0";
        boolean barcodeScaleOpen = false;//是否为称重条码
        String plu = "0";
        String productSpecification = "";//规格
        int guaranteePeriod = 0;//保质期
        String priceType = "0";//价格类型
        boolean partInMemberPoint = true;//是否参与会员积分
        setWhere(" tp.nShopID=? and tp._id =?", new String[]{getShopId(), productId});
        // The left join keeps the product row even when there is no extension row; the tpe columns
        // then come back null. The join matches on _id only, and the where clause limits the
        // product to this shop.
        setTableName(" t_product tp left join t_product_ext1 tpe on " + " tp._id= tpe._id ");
        Cursor hotKeyCursor = query();
        if (null != hotKeyCursor) {
            if (hotKeyCursor.moveToNext()) {
                // Cursor indexes follow the setColumns order: 0 PLU, 1 hot key, 2 scale flag, 3
                // guarantee, 4 specification from t_product, 5 price type, 6 member-point flag.
                // Index 6 is inverted, with 0 meaning the product takes part, matching what
                // updateExtFields writes.
                plu = hotKeyCursor.getString(0);

                //读取热键
                mHotKeyString = hotKeyCursor.getString(1);

                //是否称重码
                barcodeScaleOpen = hotKeyCursor.getInt(2) == 1;

                //保质期
                guaranteePeriod = hotKeyCursor.getInt(3);

                //规格
                productSpecification = hotKeyCursor.getString(4);

                //价格类型
                priceType = hotKeyCursor.getString(5);

                //是否参与会员积分
                partInMemberPoint = hotKeyCursor.getInt(6) == 0;
            }
            hotKeyCursor.close();
        }
        return new ProductDialogEntity.Builder()
                .hotKey(mHotKeyString)
                .plu(plu)
                .productSpecification(productSpecification)
                .guaranteePeriod(guaranteePeriod)
                .priceType(priceType)
                .partInMemberPoint(partInMemberPoint)//是否参与会员积分
                .barcodeScaleOpen(barcodeScaleOpen)
                .build();
    }

    /**
     * 在事务中按产品id更新扩展表记录
     */
    public boolean saveExtInTransaction(String productId) {
        // The transaction is marked successful only when saveProductExt returns true. Because
        // saveProductExt catches its own exceptions, a failed update is rolled back by
        // endTransaction and is never left open.
        beginTransaction();
        boolean result = saveProductExt(productId);
        if (result) {
            setTransactionSuccessful();
        }
        endTransaction();
        return result;
    }

    /**
     * nSpareField6 is 1 when the product is its own parent and 0 otherwise. Colour and size come
     * from the first entry only. No table, user, shop or time columns are set and no transaction
     * is opened.
     */
    public boolean insertExtEntity(ProductDialogEntity productDialogEntity) {
        setValue("_id", productDialogEntity.getsProductID());
        setValue("nExtendType", "" + LQKVersion.getVersionType());
        setValue("nSpareField4", productDialogEntity.getParentID());
        if (productDialogEntity.getParentID().equals(productDialogEntity.getsProductID())) {
            setValue("nSpareField6", "1");
        } else {
            setValue("nSpareField6", "0");
        }
        List<ClothesSizeInfo> clothesSizeInfos = productDialogEntity.getClothesSizeInfos();
        if (!clothesSizeInfos.isEmpty()) {
            ClothesSizeInfo first = clothesSizeInfos.get(0);
            setValue("nSpareField8", "" + first.getColor().getId());
            setValue("nSpareField9", "" + first.getSize().getCode());
        }
        return super.insert();
    }

    @SuppressLint("WrongConstant")
    public boolean batchInsertExt(@NotNull List<ProductDialogEntity> productDialogEntities) {
        // An empty list returns false without touching the database.
        if (productDialogEntities.isEmpty()) {
            return false;
        }

               // With insert or replace, a row that conflicts on a unique or primary key replaces
               // the old row instead of failing the statement.
               String sqlBatch = "insert or replace  into  T_PRODUCT_EXT1(\n" +
                "  _id,\n" +
                "  nExtendType,\n" +
                "  nSpareField4,\n" +
                "  nSpareField6,\n" +
                "  nSpareField8,\n" +
                "  nSpareField9,\n" +
                "  nUpdateFlag,\n" +
                "  nUserID,\n" +
                "  nShopID,\n" +
                "  nOperationTime,\n" +
                "  sPlatform\n" +
                ") values ";

        StringBuilder sqlStringBuilder = new StringBuilder(sqlBatch);
        for (int index = 0; index < productDialogEntities.size(); index++) {
            ProductDialogEntity productDialogEntity = productDialogEntities.get(index);
            // Values are appended unquoted, except 'android', so ids, colour ids and size codes
            // must be valid SQL literals. Example for product 101 with parent 100, colour 3 and
            // size 4: (101,type,100,0,3,4,2,user,shop,millis,'android').
            sqlStringBuilder.append("("
            ).append(productDialogEntity.getsProductID())
                    .append(",")
                    .append(LQKVersion.getVersionType())
                    .append(",")
                    .append(productDialogEntity.getParentID())
                    .append(",");

            if (productDialogEntity.getParentID().equals(productDialogEntity.getsProductID())) {
                sqlStringBuilder.append("1");
            } else {
                sqlStringBuilder.append("0");
            }
            sqlStringBuilder.append(",");
            List<ClothesSizeInfo> clothesSizeInfos = productDialogEntity.getClothesSizeInfos();
            if (!clothesSizeInfos.isEmpty()) {
                ClothesSizeInfo first = clothesSizeInfos.get(0);
                sqlStringBuilder.append(first.getColor().getId())
                        .append(",")
                        .append(first.getSize().getCode())
                        .append(",");
            } else {

                // Entities without size entries get 0 for both colour and size.
                sqlStringBuilder.append("0")
                        .append(",")
                        .append("0")
                        .append(",");
            }

            // Every row gets nUpdateFlag 2, the user id from the application's db helper and this
            // shop's id. The time is read separately for each row.
            sqlStringBuilder.append(2)
                    .append(",")
                    .append(RootApplication.getDbHelper().getUserId())
                    .append(",")
                    .append(getShopId())
                    .append(",")
                    .append(System.currentTimeMillis())
                    .append(",")
                    .append("'android'");

            // Every tuple except the last ends with a comma, so the loop builds one statement that
            // covers every entity.
            if (index != productDialogEntities.size() - 1) {
                sqlStringBuilder.append("),\n");
            } else {
                sqlStringBuilder.append(");");
            }
        }
        String ext1CreateSql = sqlStringBuilder.toString();
        Logger.d("ext1 size create sql->" + ext1CreateSql);
        // execSQL throws on an SQL error, so the true below is returned only after the whole batch
        // ran.
        getDatabase().execSQL(ext1CreateSql);
        return true;
    }

    public boolean updateExtFields(ProductDialogEntity productDialogEntity) {
        String plu = productDialogEntity.getPlu();
        String hotKey = productDialogEntity.getHotKey();
        // An empty or null hot key is stored as "0".
        if (TextUtils.isEmpty(hotKey)) {
            hotKey = "0";
        }

        setValue("_id", productDialogEntity.getsProductID());
        setValue("nSpareField5", String.format("%d", productDialogEntity.getGuaranteePeriod()));
        String productSpecification = productDialogEntity.getProductSpecification();
        // A specification makes the product its own parent: nSpareField4 gets its own id and
        // nSpareField6 is set to 1, as in insertExtEntity.
        if (!TextUtils.isEmpty(productSpecification)) {
            setValue("sSpareField1", productSpecification);
            setValue("nSpareField4", productDialogEntity.getsProductID());
            setValue("nSpareField6 ", "1");
        }
        setValue("sSpareField2", productDialogEntity.getPriceType());
        // Stores the inverse of the member-point flag: 1 ^ 1 = 0 when the product takes part and 1
        // ^ 0 = 1 when it does not, matching the == 0 test in loadProductDialog.
        setValue("nSpareField7", "" + (1 ^ (productDialogEntity.isPartInMemberPoint() ? 1 : 0)));
        if (plu != null) {
            setValue("nSpareField1", plu);
        }
        setValue("nSpareField2", hotKey);
        setValue("nSpareField3", productDialogEntity.isBarcodeScaleOpen() ? "1" : "0");
        setUpdateId(productDialogEntity.getsProductID());
        return super.update();
    }

    /**
     * 保存对应的扩展信息
     * product  产品id
     * plu      PLU
     * hotKey   热键
     * barcodeScale  是否为称重码（0,否；1,是）
     */
    public boolean saveExtFields(String product, @Nullable String plu, String hotKey, int barcodeScale) {
        //将改变数据落表到数据库
        setValue("_id", product);
        // As in updateExtFields, a null PLU sets no value for nSpareField1.
        if (plu != null) {
            setValue("nSpareField1", plu);
        }
        setValue("nSpareField2", hotKey);
        setValue("nSpareField3", "" + barcodeScale);
        return super.insert();
    }

    /**
     * 按产品id更新对应的扩展信息
     * product  产品id
     * plu      PLU
     * hotKey   热键
     * barcodeScale  是否为称重码（0,否；1,是）
     */
    public boolean saveExtFieldsAndSync(String product, @Nullable String plu, String hotKey, int barcodeScale) {
        //将改变数据落表到数据库
        setValue("_id", product);
        // Sets the same values as saveExtFields, but writes them as an update of the row named by
        // setUpdateId instead of an insert.
        if (plu != null) {
            setValue("nSpareField1", plu);
        }
        setValue("nSpareField2", hotKey);
        setValue("nSpareField3", "" + barcodeScale);
        setUpdateId(product);

        return super.update();
    }
}
