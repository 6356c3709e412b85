/*
 * Manages big/small product pairs stored on t_product rows: a big product's nSpareField5 holds the
 * id of its small product and fSpareField2 holds the package number, and 0 in both means unpaired.
 * updateProductPair rejects a pair that already exists in the opposite direction, clears the
 * previous pairing, then writes the new one. The is... checks and listPairs read the same two
 * columns, limited to this shop and status 600001 or 600002. Values and the target product are set
 * on the inherited model state before each update().
 */
package com.ixsalia.product.models;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.model.ShopModel;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 产品配对的model
 *
 */
public class ProductPairModel extends RetailProductBusinessModel {

    public ProductPairModel(Context context) {
        super(context);
    }

    /**
     * 更新中小产品的配对关系.
     *
     * @param latestmnSpareField5Own 最近的关联产品ID
     * @param bigProductId           大产品ID
     * @param smallProductId         小产品ID
     * @param packageNumber          包装数量
     * @return 更新结果
     */
    public NetworkResponse3 updateProductPair(String latestmnSpareField5Own,
            String bigProductId, String smallProductId, String packageNumber) {
        // The arguments are passed in reverse order, so this asks whether the small product
        // already points at the big one. That reverse pair returns code -4.
        if (isLinkedPair(smallProductId, bigProductId)) {
            return new NetworkResponse3(false, -4, mContext.getString(
                    R.string.pos_convert_opposite));
        }
        // Unpairing must run before the new values are set, because unpairProduct sets the same
        // two columns to 0 on this instance. An empty or null id skips this step.
        if (!TextUtils.isEmpty(latestmnSpareField5Own)) {
            //将最近关联的产品配对去掉
            unpairProduct(latestmnSpareField5Own);
        }
        setValue("nSpareField5", smallProductId);
        setValue("fSpareField2", packageNumber);
        try {
            //将配对信息写入大产品
            setUpdateProductId(bigProductId);
            // The update result is passed as the first argument, and code 0 comes with it whether
            // that result is true or false. An exception gives code -5.
            return new NetworkResponse3(super.update(), 0,
                    mContext.getString(com.ixsalia.db.R.string.pos_product_updated));
        } catch (Exception e) {
            e.printStackTrace();
            return new NetworkResponse3(false, -5, mContext.getString(R.string.pos_product_updated_fail));
        }
    }


    /**
     * 构建产品配对查询SQL语句，关联了产品表查询两张表的字段名称
     *
     * @param pageSize  每页数量
     * @param PageIndex 页索引
     * @param keywords  查询关键字（以参数形式传入）
     * @return 产品配对查询SQL语句
     */
    public String buildPairQuerySql(int pageSize, int PageIndex, String keywords) {
        // t1 is the big product and t2 the small one it points to; the status test on t2 also
        // drops pairs whose small product is missing. The keywords enter only as the six bound
        // LIKE patterns, so they must already contain any % wildcards. Paging example: pageSize 20
        // and PageIndex 2 give limit 40 , 20, which is rows 41 to 60.
        return "select t1._id as bigId,t1.sProductName as bigName,t2._id as smallId,t2.sProductName as smallName,t1.fSpareField2 as num from t_product t1 left join t_product t2 on t2._id =t1.nSpareField5 where  t1.nShopID='"
                + getShopId()
                + "' and t1.nSpareField5<>0  and t1.nProductStatus in(600001,600002)  and t2.nProductStatus in(600001,600002)"
                + " and (t1.sProductName like ? or t1.sText like ? or t1.sBarcode like ? "
                + " or t2.sProductName like ? or t2.sText like ? or t2.sBarcode like ?)"
                + " limit " + PageIndex * pageSize + " , " + pageSize;
    }

    public String[] buildQueryArgs(String keywords) {
        // Gives one copy per LIKE placeholder, in the order of the six conditions in
        // buildPairQuerySql.
        return new String[]{keywords, keywords, keywords, keywords, keywords, keywords};
    }

    /**
     * 查询产品配对
     *
     * @param pageSize  每页数量
     * @param PageIndex 页索引
     * @return 产品配对集合
     */
    public List<HashMap<String, String>> listPairs(int pageSize, int PageIndex, String keywords) {
        //构建查询SQL语句
        String sql = buildPairQuerySql(pageSize, PageIndex, keywords);

        //构建查询SQL语句参数
        String[] queryArgs = buildQueryArgs(keywords);

        final Cursor cursor = getDatabase().rawQuery(sql, queryArgs);
        List<HashMap<String, String>> pairModelList = new ArrayList<>();
        if (null != cursor) {
            while (cursor.moveToNext()) {
                HashMap<String, String> pairModelMap = new HashMap<>();
                // Keys match the column aliases of buildPairQuerySql. No rows or a null cursor
                // give an empty list.
                pairModelMap.put("bigId", cursor.getString(0));
                pairModelMap.put("bigName", cursor.getString(1));
                pairModelMap.put("smallId", cursor.getString(2));
                pairModelMap.put("smallName", cursor.getString(3));
                pairModelMap.put("num", cursor.getString(4));
                pairModelList.add(pairModelMap);
            }
            cursor.close();
        }
        return pairModelList;
    }

    /**
     * 根据产品id查询该产品是否有配对
     *
     * @param productId   产品id
     * @param productType 配对中的角色（bigProduct 或 smallProduct）
     * @return 该产品是否有配对
     */
    public boolean hasProductOfType(String productId, String productType) {
        // Any other value, including null, gives false.
        if ("bigProduct".equals(productType)) {
            return isBigProduct(productId);
        } else if ("smallProduct".equals(productType)) {
            return isSmallProduct(productId);
        } else {
            return false;
        }
    }

    /**
     * 是否是配对中的大产品.
     *
     * @param pId 产品ID
     * @return 是否是配对中的大产品
     */
    public boolean isBigProduct(String pId) {

        //配置查询字段
        setColumns("_id");
        //配置条件
        setWhere("nShopID=? and _id=?  and ( nProductStatus=600001 or nProductStatus=600002 ) and nSpareField5<>0", new String[]{getShopId(), pId});
        //查询
        final Cursor c = query();
        // A product counts as big when it is active in this shop and its nSpareField5 is not 0.
        boolean isBigProduct = false;
        //判断
        if (null != c) {
            isBigProduct = c.getCount() > 0;
            c.close();
        }
        return isBigProduct;
    }

    /**
     * 是否是配对中的小产品.
     *
     * @param pId 产品ID
     * @return 是否是配对中的小产品
     */
    public boolean isSmallProduct(String pId) {
        //配置查询字段
        setColumns("_id");
        //配置条件
        setWhere("nShopID=? and nSpareField5=?  and ( nProductStatus=600001 or nProductStatus=600002 )", new String[]{getShopId(), pId});
        //查询
        final Cursor c = query();
        // A product counts as small when any active product in the shop points at it through
        // nSpareField5.
        boolean isSmallProduct = false;
        //判断
        if (null != c) {
            isSmallProduct = c.getCount() > 0;
            c.close();
        }
        return isSmallProduct;
    }

    /**
     * 是否是关联过的配对关系.
     *
     * @param bigProductId   大产品ID
     * @param smallProductId 小产品ID
     * @return 是否是关联过的配对
     */
    public boolean isLinkedPair(String bigProductId, String smallProductId) {
        //配置查询字段
        setColumns("_id");
        //配置条件
        setWhere("nShopID=? and nSpareField5=?  and _id=? and ( nProductStatus=600001 or nProductStatus=600002 )", new String[]{getShopId(), smallProductId, bigProductId});
        //查询
        final Cursor c = query();
        // True only when the product bigProductId points at smallProductId.
        boolean isBigProduct = false;
        //判断
        if (null != c) {
            isBigProduct = c.getCount() > 0;
            c.close();
        }
        return isBigProduct;
    }

    /**
     * Sets no target product, so the caller must set which product update() applies to before
     * calling this.
     */
    public boolean unpairCurrent() {
        setValue("nSpareField5", "0");
        setValue("fSpareField2", "0");
        return super.update();
    }

    public boolean unpairProduct(String latestmnSpareField5Own) {

        //将该产品的配对去掉
        setValue("nSpareField5", "0");
        setValue("fSpareField2", "0");

        setUpdateProductId(latestmnSpareField5Own);
        boolean result = super.update();

        // The product is synced only after a successful update and only when the sync mode is 0.
        // StringUtil.parseLong converts the text id for the sync call.
        if(result && LQKConfiguration.getInstance().getSyncMode() == 0){
            DbSyncUtil.Companion.syncProduct(StringUtil.parseLong(latestmnSpareField5Own));
        }

        return result;
    }
}
