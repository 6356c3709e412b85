/*
 * Hands each product save to a ProductUploader, here a DefaultProductUploader built from the
 * activity and view, and returns its NetworkResponse3. Any Exception thrown while saving is caught
 * and turned into a failed response, so callers check the result rather than catching. All three
 * save methods carry @WorkerThread, so they are meant to run off the main thread.
 */
package com.ixsalia.product.repository.impl;

import android.app.Activity;

import androidx.annotation.WorkerThread;

import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.inventory.ProductUploader;
import com.ixsalia.product.inventory.impl.DefaultProductUploader;
import com.ixsalia.product.v1.view.ProductV1View;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.List;

/**
 * 商品编辑的保存：按保存模式交给本地或联网的保存方式（{@link DefaultProductUploader}），
 * 保存中的异常转为失败的结果。在后台线程调用。
 */
public class ProductEditRepository {
    /**
     * Created once in the constructor and shared by all three save methods.
     */
    private final ProductUploader uploader;

    public ProductEditRepository(Activity activity, ProductV1View view) {
        uploader = new DefaultProductUploader(activity, view);
    }

    /**
     * 批量保存（服装的各颜色尺码）
     *
     * @param updateStock 同时更新库存
     */
    @WorkerThread
    public NetworkResponse3 uploadProducts(List<ProductDialogEntity> products, boolean updateStock) {
        // Only Exception is caught; an Error thrown by the uploader still propagates to the
        // caller.
        try {
            return uploader.uploadProducts(products, updateStock);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * 按商品 id 保存（删除等只需 id 的操作）
     */
    @WorkerThread
    public NetworkResponse3 uploadByCode(String productId) {
        try {
            return uploader.uploadByCode(productId);
        } catch (Exception e) {
            return failure(e);
        }
    }

    @WorkerThread
    public NetworkResponse3 uploadProduct(ProductDialogEntity product) {
        try {
            return uploader.uploadProduct(product);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * Logs the stack trace and reports failure with code 0 and the exception's message as text;
     * that message is null for an exception created without one.
     */
    private static NetworkResponse3 failure(Exception e) {
        e.printStackTrace();
        return new NetworkResponse3(false, 0, e.getMessage());
    }
}
