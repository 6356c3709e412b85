/*
 * Saves products as one entity, a code string, a batch with a stock-update flag, or an entity with
 * a boolean sync flag. Each call returns a NetworkResponse3.
 */
package com.ixsalia.product.inventory;

import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.List;

public interface ProductUploader {
    NetworkResponse3 uploadProduct(ProductDialogEntity dialogEntity) throws Exception;
    NetworkResponse3 uploadByCode(String values) throws Exception;
    NetworkResponse3 uploadProducts(List<ProductDialogEntity> productEntities, boolean updateStock);
    NetworkResponse3 uploadWithFlag(boolean for_taobao_sync, ProductDialogEntity entity)throws Exception;
}
