/*
 * Drives the product list screen's actions by handing work to a ProductDataSource and reporting
 * each outcome to a ProductListView. Most methods wrap the data-source call in
 * Observable.fromCallable on the io scheduler, switch to the Android main thread, and then call a
 * view success callback or show a message. Errors are logged and shown as the same failure text.
 * The view, data source and context are set once in the constructor and shared by every call.
 * holderPosition is never read here; it is only passed back to the matching view callback.
 */
package com.ixsalia.main.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.log.TrackLogger.ErrorLogger;
import com.ixsalia.main.ProductMultiItem;
import com.ixsalia.main.SelectedProductAdapter;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.main.activity.ProductDataSource;
import com.ixsalia.main.activity.impl.ProductDataSourceImpl;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.common.StringUtil;
import com.ixsalia.util.network.response.NetworkResponse2;
import com.ixsalia.util.network.response.NetworkResponse3;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ProductListPresenter {
    private static final String TAG = "ProductListPresenter";
    private ProductListView view;
    private ProductDataSource repository;
    private Context context;


    public ProductListPresenter(ActivityRoot context, ProductListView view) {
        this.view = view;
        this.context=context;
        this.repository = new ProductDataSourceImpl(context);
    }

    /**
     * Shows the data source's shortage text and returns true only when that text is non-empty; a
     * null or empty message returns false and leaves the view untouched.
     */
    public boolean showNotEnoughQty(ArrayList<PosActivityProductEntity> productList){
        boolean vaild = false;
        String warnningMessage = repository.buildNotEnoughQtyMessage(productList);
        if (!TextUtils.isEmpty(warnningMessage)) {
            vaild = true;
            view.showMsg(warnningMessage);
        }

        return vaild;
    }

    /**
     * 恢复上架
     */
    public void restoreProductsForSale(List<ProductEntity> temp, int holderPosition) {
        setProductsDropped(temp, RetailProductBusinessModel.STATUS_ON_SALE, holderPosition, true);
    }

    /**
     * 全部下架
     */
    public void dropOffProducts(List<ProductEntity> temp, int holderPosition) {
        setProductsDropped(temp, RetailProductBusinessModel.STATUS_SOLD_OUT, holderPosition, false);
    }

    /**
     * Unlike the other data-source calls here, this runs synchronously on the caller's thread with
     * no Rx scheduling.
     */
    public void applyPromotions(SelectedProductAdapter adapter){
        repository.applyPromotions(adapter);
    }

    public void queryProductByType(ProductTypeEntity productTypeEntity, boolean isRefresh, int index, int queryCount, boolean isInitBarCode, boolean isKeybroad) {
        // productTypeEntity.name is read while building this log line, so a null type entity
        // throws here before any query is scheduled.
        Log.d(TAG, "queryProductByType() called with: productTypeEntity = [" + productTypeEntity.name + "], isRefresh = [" + isRefresh + "], begin = [" + index + "]");

        // The keyword is read from the stored value "tp" inside the callable, so it is taken when
        // the work runs, not when this method is called. When queryCount is 1 the work is
        // scheduled on the main thread instead of the io pool.
        Observable.fromCallable((Callable<List<ProductMultiItem>>) () -> {
            Log.e(TAG, "queryProductByType: " + Thread.currentThread().getName());
            String keyword = DbCommonMethod.Companion.getValue("tp");
            return repository.queryProductList(productTypeEntity.ID, keyword, index, queryCount);
        }).subscribeOn(queryCount==1?AndroidSchedulers.mainThread():Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<List<ProductMultiItem>>) productMultiItems -> {
                    // A refresh replaces the whole list; otherwise the rows are appended, and
                    // index and both flags go to the view unchanged.
                    if (isRefresh) {
                        view.setNewProductData(productMultiItems);
                    } else {
                        view.addProductData(productMultiItems,index,isInitBarCode,isKeybroad);
                    }
                }, (Consumer<Throwable>) throwable -> {
                    // The view is not called on failure, so its current list stays as it was and
                    // only a toast appears.
                    Log.e(TAG, throwable.toString());

                    ToastUtil.showToast("load data fail!");
                });
    }

    /**
     * Shared by restore and drop-off: eventCode is the status written through updateProductStatus,
     * and isRestore picks both the message text and which view callback runs. A false result and a
     * thrown exception show the same failure message; only the exception also goes to ErrorLogger.
     */
    private void setProductsDropped(final List<ProductEntity> temp,final int eventCode,final int holderPosition,final boolean isRestore) {
        Observable.fromCallable((Callable<Boolean>) () -> repository.updateProductStatus(temp, eventCode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Boolean>) success -> {
                    if (success) {
                        view.showMsg(context.getString(isRestore?R.string.product_restored_sale_add_again:R.string.pos_drop_off_product_success));
                        if (isRestore) {//恢复上架更新到ui界面
                            view.productRestoreSaleSuccess(holderPosition);
                        } else {//下架删除ui界面
                            view.productDropOffSuccess(holderPosition);
                        }
                    } else {
                        view.showMsg(context.getString(isRestore ? R.string.product_restore_sale_fail:R.string.pos_product_drop_off_fail));
                    }
                }, (Consumer<Throwable>) e -> {
                    ErrorLogger.logException(e);
                    view.showMsg(context.getString(isRestore?R.string.product_restore_sale_fail:R.string.pos_product_drop_off_fail));
                });
    }

    /**
     * Same pattern as setProductsDropped: on success the view removes the row at holderPosition.
     */
    public void deleteProducts(List<ProductEntity> temp, int holderPosition) {
        Observable.fromCallable((Callable<Boolean>) () -> repository.deleteProducts(temp))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Boolean>) success -> {
                    if (success){
                        view.showMsg(context.getString(R.string.product_delete_success));
                        // 更新列表数据
                        view.productDeleteSuccess(holderPosition);
                    }else {
                        view.showMsg(context.getString(R.string.product_delete_fail));
                    }
                }, (Consumer<Throwable>) e -> {
                    ErrorLogger.logException(e);
                    view.showMsg(context.getString(R.string.product_delete_fail));
                });
    }

    public void setProductSortTop(final ProductEntity temp, int holderPosition) {
        // The sort-to-top configuration flag is set to 1 before any request, so it stays set even
        // when the request below fails.
        LQKConfiguration.getInstance().setProductSortTop(1);
        Observable.fromCallable(new Callable<NetworkResponse3>() {
            @Override
            public NetworkResponse3 call() throws Exception {
                // Two steps on the io thread: look the product up, then upload the returned
                // encoded string with the "ids" tag. A successful lookup with a blank result
                // counts as success with nothing uploaded. A failed lookup becomes a failed
                // NetworkResponse3 carrying the lookup's message, so the subscriber can show it.
                NetworkResponse2<String> objectNetworkResponse = ShopSyncHelper.requestProductLookup(temp);
                if (objectNetworkResponse.getResponse().isSuccess()) {
                    String idsDetailsConnectAndEncode = objectNetworkResponse.getData();
                    if (StringUtil.isBlankOrNull(idsDetailsConnectAndEncode)) {
                        return new NetworkResponse3(true, 0, "");
                    } else {
                        return ShopSyncHelper.uploadProducts(idsDetailsConnectAndEncode, "ids");
                    }
                } else {
                    return new NetworkResponse3(false, 0, objectNetworkResponse.getResponse().getMessage());
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<NetworkResponse3>) netResponse -> {
            if (netResponse.isSuccess()) {
                view.showMsg(context.getString(R.string.pos_set_product_sort_to_top_success));
                view.setProductSortTopSuccess(holderPosition);
            } else {
                // A blank failure message shows a toast plus the generic view message; a non-blank
                // one is appended to the failure text after a colon.
                if (StringUtil.isBlankOrNull(netResponse.getMessage())) {
                    com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(R.string.ui_201406_stream_cost_update_fail);
                    view.showMsg(context.getString(R.string.pos_set_product_sort_to_top_fail));
                } else {
                    view.showMsg(RootApplication.getInstance().getString(R.string.pos_set_product_sort_to_top_fail) + ":" + netResponse.getMessage());
                }
            }
        }, (Consumer<Throwable>) throwable -> {
            ErrorLogger.logException(throwable);
            view.showMsg(RootApplication.getInstance().getString(R.string.pos_set_product_sort_to_top_fail) + ":" + throwable.getMessage());
        });
    }

    public void updateActivityProduct(PosActivityProductEntity item){
        repository.updateMemberPointFlag(item);
    }
}
