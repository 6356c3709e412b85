/*
 * Loads product types from a ProductTypeDao that each method opens and closes within the call, so
 * no database handle outlives a method. Both methods branch on whether the given list is empty. An
 * empty list runs the query without a type list, and a non-empty one passes the list to the DAO.
 * The last boolean argument is false in filterTypes and true in filterLeafTypes.
 */
package com.ixsalia.promotion.repository;

import android.content.Context;

import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.promotion.contract.ProductTypeModel;

import java.util.List;

public class ProductTypeFilter implements ProductTypeModel {
    private Context context;

    public ProductTypeFilter(Context context) {
        this.context = context;
    }

    @Override
    public List<ProductTypeEntity> filterTypes(List<ProductTypeEntity> productType) {
        final ProductTypeDao productTypeDao = new ProductTypeDao(context);
        List<ProductTypeEntity> allProductTypes;
        // An empty list means no restriction, so no list is passed to the DAO; a null list throws
        // NullPointerException here.
        if (productType.isEmpty()) {
            allProductTypes = productTypeDao.queryTypes(true, Boolean.TRUE);
        } else {
            allProductTypes = productTypeDao.queryTypes(true, Boolean.TRUE, productType, false);
        }
        productTypeDao.close();
        return allProductTypes;
    }

    @Override
    public List<ProductTypeEntity> filterLeafTypes(List<ProductTypeEntity> productType) {
        final ProductTypeDao productTypeDao = new ProductTypeDao(context);
        List<ProductTypeEntity> allProductTypes;
        // Same split as filterTypes, with the extra true flag on both branches.
        if (productType.isEmpty()) {
            allProductTypes = productTypeDao.queryTypes(true, Boolean.TRUE, true);
        } else {
            allProductTypes = productTypeDao.queryTypes(true, Boolean.TRUE, productType, true);
        }
        productTypeDao.close();
        return allProductTypes;
    }
}
