/*
 * Drives the replenishment detail screen. load decides whether fetching is possible, then starts
 * three independent RxJava loads for the document, the head and the pay types; each runs its data
 * source call on the io scheduler and delivers results to the view on the main thread. Every load
 * reports its end through view.onComplete with 3 as the expected total and the running count,
 * whether it ended normally or with an error. All subscriptions go into one CompositeDisposable so
 * dispose tears them down together.
 */
package com.ixsalia.report.replenishmentdetail;

import android.content.Context;
import android.view.View;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.report.models.ProductDocEntity;
import com.ixsalia.util.NetworkUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class ReplenishmentPresenter {
    /**
     * Counts finished loads, failed or not. It is never reset, so a repeated load() continues from
     * the previous total.
     */
    private int errorCount;
    private ReplenishmentView view;
    /**
     * Once disposed, a CompositeDisposable disposes anything added later at once, so loads started
     * after dispose() are cancelled as soon as they are added.
     */
    private CompositeDisposable disposables;
    private ReplenishmentDataSource dataSource;
    private Context context;

    public ReplenishmentPresenter(Context context,ReplenishmentView view) {
        this.context = context;
        this.view = view;
        // The router picks local or remote storage on its first call, which happens on an io
        // thread inside the first load.
        this.dataSource = new ReplenishmentDataSourceRouter(context);
        this.disposables = new CompositeDisposable();
    }

    /**
     * Runs getOrderPayTypes on an io thread and hands a non-null list to the view on the main
     * thread. A null result skips setOrderPayTypes, but the load still completes and is counted.
     */
    private void loadOrderPayTypes(final String productDocId,final String sGUID) {
        Disposable loadTypesDisposable = Observable.create(new ObservableOnSubscribe<ArrayList<PosActivityPayTypeItem>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<PosActivityPayTypeItem>> emitter) throws Exception {
                ArrayList<PosActivityPayTypeItem> payTypeItems = dataSource.getOrderPayTypes(productDocId,sGUID);
                if (payTypeItems != null) {
                    emitter.onNext(payTypeItems);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ArrayList<PosActivityPayTypeItem>>() {
            @Override
            public void accept(ArrayList<PosActivityPayTypeItem> posActivityPayTypeItems) throws Exception {
                view.setOrderPayTypes(posActivityPayTypeItems);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                // The counter is only changed in these callbacks, which observeOn puts on the main
                // thread, so the three loads never increment it concurrently.
                errorCount++;
                view.onComplete(3,errorCount);
            }
        }, new Action() {
            @Override
            public void run() throws Exception {
                // Completion increments the counter. An exception from the source goes to the
                // error consumer instead, which counts and reports that load the same way through
                // onComplete.
                errorCount++;
                view.onComplete(3,errorCount);
            }
        });

        disposables.add(loadTypesDisposable);
    }

    /**
     * Loads only in server mode or with a network available. Otherwise it shows the refresh view,
     * leaves the first-load view as it was and starts no load, so onComplete is not called for
     * that attempt.
     */
    public void load(final String productDocId,final String sGUID) {

        //是否是服务端或有网络，否则直接变为无连接状态
        boolean isServerOrNetwork = LQKConfiguration.getInstance().isServerMode() || NetworkUtil.isNetworkAvailable(context);

        view.setRefreshVisibility(isServerOrNetwork ? View.GONE : View.VISIBLE);

        if (isServerOrNetwork) {

            view.setFirstLoadViewVisibility(View.VISIBLE);

            // The three loads start back to back without waiting on each other and may finish in
            // any order; on a fresh presenter the view sees onComplete(3,1), (3,2) and (3,3), and
            // the third call marks all done whichever load it came from.
            loadProductDoc(productDocId,sGUID);

            loadOrderHead(productDocId,sGUID);

            loadOrderPayTypes(productDocId,sGUID);
        }
    }

    /**
     * Same shape as loadOrderPayTypes: fetch on io, pass a non-null document to setOrderDoc on the
     * main thread, then count the finish.
     */
    private void loadProductDoc(final String productDocId,final String sGUID) {
        Disposable loadProductDocDisposable = Observable.create(new ObservableOnSubscribe<ProductDocEntity>() {
            @Override
            public void subscribe(ObservableEmitter<ProductDocEntity> emitter) throws Exception {
                ProductDocEntity productDocEntity = dataSource.getProductDoc(productDocId,sGUID);
                if (productDocEntity != null) {
                    emitter.onNext(productDocEntity);
                }
                emitter.onComplete();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ProductDocEntity>() {
            @Override
            public void accept(ProductDocEntity productDocEntity) throws Exception {
                view.setOrderDoc(productDocEntity);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                errorCount++;
                view.onComplete(3,errorCount);
            }
        }, new Action() {
            @Override
            public void run() throws Exception {
                errorCount++;
                view.onComplete(3,errorCount);
            }
        });

        disposables.add(loadProductDocDisposable);
    }

    /**
     * Same pattern for the order head; sGUID is passed as the data source's sUUID argument.
     */
    private void loadOrderHead(final String productDocId,final String sGUID) {
        Disposable loadHeadDisposable = Observable.create(new ObservableOnSubscribe<OrderHeadEntity>() {
            @Override
            public void subscribe(ObservableEmitter<OrderHeadEntity> emitter) throws Exception {
                OrderHeadEntity orderHead = dataSource.getOrderHeadEntity(productDocId, sGUID);
                if(orderHead != null) {
                    emitter.onNext(orderHead);
                }
                emitter.onComplete();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<OrderHeadEntity>() {
            @Override
            public void accept(OrderHeadEntity orderHeadEntity) throws Exception {
                view.setOrderHeadDoc(orderHeadEntity);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                errorCount++;
                view.onComplete(3,errorCount);
            }
        }, new Action() {
            @Override
            public void run() throws Exception {
                errorCount++;
                view.onComplete(3,errorCount);
            }
        });

        disposables.add(loadHeadDisposable);
    }

    /**
     * 回收disposable的资源
     */
    public void dispose() {
        // Callbacks from loads still in flight stop; errorCount is left unchanged.
        disposables.dispose();
    }
}
