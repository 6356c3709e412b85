/*
 * Network-first product saver: each operation posts to the server, and only after a successful
 * response does it call the ProductSaver method to apply the same change locally. An unsuccessful
 * response returns the server message with no local change. After an add, the sProductNumber field
 * of the server reply is stored through the database helper.
 */
package com.ixsalia.product.save;

import android.app.Activity;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.product.listener.ProductSaveListener;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description: 按网络优先
 */
public class RemoteProductSaver extends ProductSaver {

    public RemoteProductSaver(Activity activity, ProductSaveListener callback) {
        super(activity, callback);
    }

    @Override
    public NetworkResponse3 uploadProducts(List<ProductDialogEntity> productEntityList, boolean isPrint) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Each entity becomes one JSON object from toRequestParas(isPrint), and all of them are
        // sent together under "data".
        JSONArray jArr = new JSONArray(); // 创建JSON数组对象
        for (int i = 0; i < productEntityList.size(); i++) {
            ProductDialogEntity productEntity = productEntityList.get(i);
            HashMap<String, Object> datamap = productEntity.toRequestParas(isPrint);
            JSONObject productJson = new JSONObject(datamap);
            jArr.put(productJson);
        }
        map.put("data", jArr);
        NetworkRequester requester = new NetworkRequester();
        NetworkResponse3 networkResponse;
        try {
            networkResponse = requester.post(requester.buildParams(map), ApiUrls.getUploadProductsUrl(), 1);

            //上传远程成功/则在本地保存。//失败不再保存
            if (networkResponse.isSuccess()) {
                //保存商品，及图片绑定
                JSONObject jsonObj = new JSONObject(networkResponse.getMessage());
                // The success message is parsed as JSON, and its sProductNumber field is converted
                // to an int and stored before the local save.
                String productNumber = jsonObj.optString("sProductNumber");
                int productNumberInt = ToastUtil.parseInt(productNumber);
                RootApplication.getDbHelper().setProductNumber(productNumberInt);
                // The result of the local save is discarded, so the caller sees only the server's
                // response.
                super.uploadProducts(productEntityList, isPrint);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a failure to parse a successful reply, replaces the
            // response with a failure carrying code 5 and the exception text.
            networkResponse = new NetworkResponse3(false, 5, e.toString());
        }
        return networkResponse;
    }

    @Override
    public NetworkResponse3 uploadWithFlag(boolean isNetwork, ProductDialogEntity productDialogEntity) throws Exception {
        // Unlike the batch upload, network and JSON exceptions here are not caught and reach the
        // caller.
        HashMap<String, Object> params = productDialogEntity.toRequestParas(false);
        NetworkRequester requester = new NetworkRequester();
        NetworkResponse3 responseObj = requester.post(requester.buildParams(params), ApiUrls.getAddProductUrl(), 1);
        if (responseObj.isSuccess()) {
            String responseString = responseObj.getMessage();
            JSONObject jo = new JSONObject(responseString);
            String productNumber = jo.optString("sProductNumber");
            int productNumberInt = ToastUtil.parseInt(productNumber);
            RootApplication.getDbHelper().setProductNumber(productNumberInt);
            return super.uploadWithFlag(isNetwork, productDialogEntity);
        }
        return new NetworkResponse3(false, 0, responseObj.getMessage());
    }

    @Override
    public NetworkResponse3 uploadByCode(String productid) throws Exception {
        // A version type of 5 selects the chain delete URL; any other type uses the standard
        // delete URL.
        boolean isChainVersion = LQKVersion.getVersionType() == 5;
        HashMap<String, Object> params = new HashMap<>();
        params.put("sProductID", productid);
        NetworkRequester requester = new NetworkRequester();
        NetworkResponse3 responseObj = requester.post(requester.buildParams(params),
                isChainVersion ? ApiUrls.getChainDeleteProductUrl() : ApiUrls.getDeleteProductUrl(), 1);
        if (responseObj.isSuccess()) {
            return super.uploadByCode(productid);
        }
        return new NetworkResponse3(false, 0, responseObj.getMessage());
    }



    @Override
    public NetworkResponse3 uploadProduct(ProductDialogEntity productDialogEntity) throws Exception {
        boolean isChainVersion = LQKVersion.getVersionType() == 5;
        // Update requests use toRequestParas(true), whereas the single add uses false.
        HashMap<String, Object> params = productDialogEntity.toRequestParas(true);
        NetworkRequester requester = new NetworkRequester();
        NetworkResponse3 responseObj = requester.post(requester.buildParams(params),
                isChainVersion ? ApiUrls.getChainUpdateProductUrl() : ApiUrls.getUpdateProductUrl(), 1);
        if (responseObj.isSuccess()) {
            // The local same-name check in ProductSaver runs only after the server has accepted
            // the update, so a local rejection can follow a server-side change.
            return super.uploadProduct(productDialogEntity);
        }
        return new NetworkResponse3(false, 0, responseObj.getMessage());
    }
}
