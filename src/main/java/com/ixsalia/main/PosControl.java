/*
 * Gives the cashier screen a stock lookup for selected products by passing each step straight to
 * ShopSyncHelper. The steps are to join the ids, request the products' details from the cloud, and
 * then parse the stock out of that response. They are meant to run in that order, with the
 * quantity map reused in the last step.
 */
package com.ixsalia.main;

import androidx.annotation.NonNull;

import com.ixsalia.entity.ProductStockInfoEntity;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONException;

import java.util.HashMap;

/**
 * 收银台查询商品在云端的最新库存（服装多规格选择框用），做法与结算前查询库存相同，见 {@link ShopSyncHelper}
 */
public final class PosControl {

    private PosControl() {
    }

    /**
     * 以逗号连接的商品 ID
     *
     * @param mapSalesUnit 商品 ID 与数量
     */
    @NonNull
    public static String getSelectProductIdsStr(HashMap<Long, Double> mapSalesUnit) {
        return ShopSyncHelper.joinIds(mapSalesUnit);
    }

    /**
     * 向云端查询这些商品的详情（含库存），在调用线程上执行
     */
    public static NetworkResponse3 requestProductDetail(String productIds) {
        return ShopSyncHelper.requestProductDetail(productIds);
    }

    /**
     * 解析云端返回的库存
     */
    public static HashMap<Long, ProductStockInfoEntity> parseStockInfo(NetworkResponse3 response, HashMap<Long, Double> mapSalesUnit) throws JSONException {
        return ShopSyncHelper.parseStockInfo(response, mapSalesUnit);
    }
}
