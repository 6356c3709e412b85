/*
 * Supplies product type names, totals, versions, counts and membership checks from local models,
 * for use through the ProductSource interface. Each method opens its own DAO or model, reads one
 * value and closes it. Shop-scoped figures take their shop ID from LQKConfiguration, and each
 * figure reads a different configured shop ID.
 */
package com.ixsalia.product.save;

import android.app.Activity;
import android.text.TextUtils;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.product.inventory.ProductSource;
import com.ixsalia.product.models.ProductExtModel;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.util.StringUtil;
import com.ixsalia.vip.R;

public class ProductDataHelper implements ProductSource {


    private Activity activity;

    public ProductDataHelper(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String getValue(String typeCode) {
        // Type code "500000" maps straight to the no-type text without a database lookup.
        if ("500000".equals(typeCode)) {
            return activity.getString(R.string.pos_no_type);
        }
        ProductTypeDao dao = new ProductTypeDao(activity);
        // The code is parsed to an ID before lookup. An empty or missing name falls back to the
        // same no-type text.
        String typeName = dao.getTypeName(StringUtil.parseId(typeCode));
        dao.close();
        if (TextUtils.isEmpty(typeName)) {
            typeName = activity.getString(R.string.pos_no_type);
        }
        return typeName;
    }

    @Override
    public int getTotal() {
        int shopId = LQKConfiguration.getInstance().getShopId();
        ProductExtModel productExtModel = new ProductExtModel(activity);
        int total = productExtModel.getProductTotal(shopId);
        productExtModel.close();
        // Totals of 64 or more are reported as 0, so 63 stays 63 while 64 and 100 both become 0.
        if (total >= 64) {
            total = 0;
        }
        return total;
    }

    @Override
    public int getVersion() {
        int shopId = LQKConfiguration.getInstance().getVersionShopId();
        ProductExtModel productExtModel = new ProductExtModel(activity);
        int version = productExtModel.getVersion(shopId);
        productExtModel.close();
        return version;
    }

    @Override
    public boolean contains(String productId) {
        RetailProductBusinessModel model = new RetailProductBusinessModel(activity);
        boolean isContains = model.containsProduct(productId);
        model.close();
        return isContains;
    }

    @Override
    public int getCount() {
        int shopId = LQKConfiguration.getInstance().getCountShopId();
        RetailProductBusinessModel model = new RetailProductBusinessModel(activity);
        int count = model.getProductCount(shopId);
        model.close();
        return count;
    }
}
