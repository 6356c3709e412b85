/*
 * Drives product maintenance for the stock screen. It deletes products the business model reports
 * as abnormal, loads the product type list, builds the stock query SQL and shows a waiting dialog.
 * Clearing runs on an RxJava I/O thread, packs its outcome into a ClearResult and hands it to the
 * view on the main thread. In network mode the delete instead reports through listener callbacks
 * posted to mainHandler. Each view call first checks isViewAlive, so nothing reaches the view
 * after detachView or once the activity is finishing. The shared businessModel serves the query
 * helpers, while clearing uses its own model.
 */
package com.ixsalia.product.stock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.ixsalia.db.R;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.NetworkUtil;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

public class AbnormalProductClearPresenter {

    Context context;
    AbnormalProductView view;
    /**
     * Backs queryProductInfo, buildQuerySql, buildQueryArgs and splitCodes; releaseBusinessModel
     * closes it and recreateBusinessModel swaps in a new one.
     */
    RetailProductBusinessModel businessModel;
    StockDataSourceSelector dataSource;
    /**
     * Bound to the main looper, so work posted from background threads touches the view and dialog
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WaitingDialog loadingDialog;

    public AbnormalProductClearPresenter(AbnormalProductView view, Context context) {
        this.view = view;
        this.context = context;
        dataSource = new StockDataSourceSelector(this.context);
        businessModel = new RetailProductBusinessModel(context);
    }

    public void detachView() {
        this.view = null;
    }

    /**
     * Alive means a view is attached and, when the context is an Activity, that activity is
     * neither finishing nor destroyed; other contexts count as alive whenever a view is set.
     */
    private boolean isViewAlive() {
        if (view == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    private void showClearFailure(String message) {
        if (!isViewAlive()) {
            return;
        }
        view.onClearAbnormalProductFail(message);
    }

    /**
     * Uses its own model, closed in finally, rather than the shared field. No abnormal ids gives
     * empty. Network mode (getNetwork() == 1) without connectivity gives an error. Network mode
     * otherwise returns success while the real result arrives later through the listener. Local
     * mode deletes synchronously and returns the count.
     */
    private ClearResult clearAbnormalProducts() throws Exception {
        final RetailProductBusinessModel businessModel = new RetailProductBusinessModel(context);
        try {
            long[] nProductIds = businessModel.getAbnormalProductIds();
            if (nProductIds.length <= 0) {
                return ClearResult.empty();
            }
            if (LQKConfiguration.getInstance().getNetwork() == 1) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    return ClearResult.ofError(context.getString(R.string.please_check_network));
                }
                // Held in a final local for the listener, which runs after this method has
                // returned.
                final int count = nProductIds.length;
                boolean result = businessModel.deleteProducts(nProductIds, true, new RetailProductBusinessModel.Listeners.OnDeleteListener() {
                    @Override
                    public void onSuccess() {
                        runOnMainThread(() -> onClearSuccess(count));
                    }

                    @Override
                    public void onFailure(String cause) {
                        runOnMainThread(() -> showClearFailure(cause));
                    }
                });
                // Code 0 has no branch in the subscriber, so in network mode the view hears only
                // from onSuccess or onFailure.
                return result ? ClearResult.success() : ClearResult.ofError("delete abnormal stock products fail");
            }
            boolean result = businessModel.deleteProducts(nProductIds, false);
            return result ? ClearResult.ofCount(nProductIds.length) : ClearResult.ofError("delete abnormal stock products fail");
        } finally {
            businessModel.close();
        }
    }

    public void loadProductTypes() {
        // Builds a new task on each call, since an AsyncTask can execute only once; the list loads
        // off the main thread.
        new ProductTypeLoadTask().execute();
    }

    public void recreateBusinessModel() {
        businessModel = new RetailProductBusinessModel(context);
    }

    public void releaseBusinessModel() {
        businessModel.close();
    }

    public String queryProductInfo(int[] nProductTypes, long nCategoryCodeMin, int nCatgoryCodeCount) {
        return businessModel.queryProductInfo(nProductTypes, nCategoryCodeMin, nCatgoryCodeCount);
    }

    /**
     * view must be non-null here because bindUntilEvent is called on it. The subscription is
     * dropped when the activity reaches DESTROY. Any exception from clearAbnormalProducts is shown
     * as a failure with its message, which may be null.
     */
    @SuppressLint("CheckResult")
    public void startClearAbnormalProducts() {
        Single.fromCallable(AbnormalProductClearPresenter.this::clearAbnormalProducts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(view.<ClearResult>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(result -> {
                    // Code 1 means nothing to clear, 3 an error and 2 a local delete with its
                    // count; code 0 falls through with no callback.
                    if (result.code == 1) {
                        if (isViewAlive()) {
                            view.onClearAbnormalProductEmpty();
                        }
                    } else if (result.code == 3) {
                        showClearFailure(result.message);
                    } else if (result.code == 2) {
                        onClearSuccess(result.count);
                    }
                }, throwable -> {
                    showClearFailure(throwable.getMessage());
                });
    }

    private void onClearSuccess(int count) {
        // Sent before the liveness check, so other screens are told to refresh even when this view
        // is gone.
        this.context.sendBroadcast(new Intent("pos_activity_change_data_product"));
        if (!isViewAlive()) {
            return;
        }
        view.onClearAbnormalProductSuccess(count);
    }

    private void runOnMainThread(Runnable action) {
        mainHandler.post(action);
    }

    /**
     * 库存查询的语句：这些状态、这个分类（0 为全部）的商品，stockStatus 0 全部、1 有库存、2 零库存、3 负库存；
     * fSalePrice、fStockPrice 为库存的售价金额和成本金额，同款商品的行相邻。参数由随后的 buildQueryArgs 给出
     */
    public String buildQuerySql(int[] productStatus, long typeID, int stockStatus) {
        // stockStatus indexes this array, so values outside 0 to 3 throw
        // ArrayIndexOutOfBoundsException, and the shop id must parse as an int. A row with
        // nStockQty 3 and fSalePrice 2.5 comes out with fSalePrice 7.5. A null quantity counts as
        // zero, except under the negative filter, where such rows are left out.
        String[] stockConditions = {"", " WHERE ifnull(nStockQty, 0) > 0", " WHERE ifnull(nStockQty, 0) = 0", " WHERE nStockQty < 0"};
        return "SELECT _id, sBarcode, sProductName, ifnull(nStockQty, 0) * ifnull(fSalePrice, 0) AS fSalePrice, ifnull(nStockQty, 0) AS nStockQty,"
                + " ifnull(nStockQty, 0) * ifnull(fStockPrice, 0) AS fStockPrice, nProductType, fDiscountSalePrice, nSpareField3, nSpareField4,"
                + " sSpareField1, nSpareField5, nProductStatus, color, ifnull(size, '') AS size, colorID, sizeID, sizeGroupID, parentId, colorName FROM ("
                + businessModel.buildProductListSql(productStatus, Integer.parseInt(businessModel.getShopId()), typeID) + ")"
                + stockConditions[stockStatus];
    }

    /**
     * buildQuerySql 的参数，最后是查找内容（如 "%可乐%"）
     */
    public String[] buildQueryArgs(String filterTxt) {
        return businessModel.buildFilterArgs(filterTxt);
    }

    /**
     * 加载中的转圈，可在任何线程调用
     */
    public void showLoading() {
        runOnMainThread(() -> {
            if (isViewAlive()) {
                // The dialog is created on first show and reused afterwards.
                if (loadingDialog == null) {
                    loadingDialog = new WaitingDialog(context);
                }
                loadingDialog.show();
            }
        });
    }

    public void hideLoading() {
        runOnMainThread(() -> {
            // Does nothing if showLoading never created the dialog.
            if (loadingDialog != null && isViewAlive()) {
                loadingDialog.dismiss();
            }
        });
    }

    public String[] splitCodes(String ss) {
        return businessModel.splitCodes(ss);
    }

    /**
     * Outcome of one clear run: code 0 is success reported later by the listener, 1 is nothing to
     * clear, 2 is a delete with its count and 3 is an error with a message.
     */
    private static class ClearResult {
        private final int code;
        private final int count;
        private final String message;

        private ClearResult(int code, int count, String message) {
            this.code = code;
            this.count = count;
            this.message = message;
        }

        private static ClearResult success() {
            return new ClearResult(0, 0, null);
        }

        private static ClearResult empty() {
            return new ClearResult(1, 0, null);
        }

        private static ClearResult ofCount(int count) {
            return new ClearResult(2, count, null);
        }

        private static ClearResult ofError(String message) {
            return new ClearResult(3, 0, message);
        }
    }

    public class ProductTypeLoadTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            return dataSource.loadStockList();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> hashMapArrayList) {
            // onPostExecute runs on the main thread; the list is dropped if the view is gone by
            // then.
            if (!isViewAlive()) {
                return;
            }
            view.getProductType(hashMapArrayList);
        }
    }
}
