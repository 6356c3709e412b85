/*
 * Manages saved promotions through GiftAmountDao. After each save, update, stop, close or delete,
 * it pushes the affected records to the server in the background. Each write opens and closes its
 * DAO, then calls syncPromotion. That method builds an OnlineSyncRequest from sync data and
 * preference credentials, runs it on the io scheduler and handles the reply on the main thread.
 * The local result is returned at once, so it says nothing about whether the sync succeeded.
 * applyDiscount writes without syncing.
 */
package com.ixsalia.promotion.repository;

import android.content.Context;
import android.util.Pair;

import com.ixsalia.db.chaininventory.StoreActivityDao;
import com.ixsalia.db.chaininventory.SyncDao;
import com.ixsalia.db.dao.GiftAmountDao;
import com.ixsalia.db.dao.ProductPromotionDao;
import com.ixsalia.db.preference.PosPreferenceManager;
import com.ixsalia.db.promotion.entity.PromotionDetailQuery;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.db.sync.OnlineSyncRequest;
import com.ixsalia.db.sync.OnlineSyncRespond;
import com.ixsalia.online.OnlineSyncClient;
import com.ixsalia.promotion.contract.PromotionModel;
import com.ixsalia.util.log.AppLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class PromotionRepository implements PromotionModel {
    private Context context;
    /**
     * Holds every sync subscription. Once close() disposes it, any later add is disposed as soon
     * as it is added.
     */
    private CompositeDisposable disposables;
    public PromotionRepository(Context context) {
        this.context = context;
        disposables = new CompositeDisposable();
    }

    @Override
    public ArrayList<PromotionEntity> queryPromotions(int offset, PromotionDetailQuery proDetailQuery) {
        final GiftAmountDao giftAmountDao = new GiftAmountDao(context);
        final ArrayList<PromotionEntity> promotionEntities = giftAmountDao.queryPromotions(offset, proDetailQuery);
        giftAmountDao.close();
        return promotionEntities;
    }

    @Override
    public boolean deletePromotion(long promotionId) {
        final GiftAmountDao giftAmountDao = new GiftAmountDao(context);
        boolean deletePromotion = giftAmountDao.deletePromotion(promotionId);
        giftAmountDao.close();
        // Delete syncs only the promotion records with type 2; the store-activity pair is ignored
        // because its first flag is false.
        syncPromotion(promotionId, new Pair<>(true, 2), new Pair<>(false, 2));
        return deletePromotion;
    }

    @Override
    public boolean stopPromotion(long promotionId) {
        final GiftAmountDao giftAmountDao = new GiftAmountDao(context);
        boolean stopPromotion = giftAmountDao.stopPromotion(promotionId);
        giftAmountDao.close();
        // Stop uses the same sync arguments as delete.
        syncPromotion(promotionId, new Pair<>(true, 2), new Pair<>(false, 2));
        return stopPromotion;
    }

    @Override
    public void close() {
        // Cancels syncs still running and stops their reply handlers from running.
        disposables.dispose();
    }

    @Override
    public boolean savePromotion(PromotionEntity promotionEntity, PromotionDetailQuery proDetailQuery) {
        final GiftAmountDao giftAmount = new GiftAmountDao(context);
        boolean newPromotion = giftAmount.savePromotion(promotionEntity, proDetailQuery);
        giftAmount.close();
        // A save syncs both tables with type 1. getID is read only after savePromotion has run.
        syncPromotion(promotionEntity.getID(), new Pair<>(true, 1), new Pair<>(true, 1));
        return newPromotion;
    }

    /**
     * 将促销数据实时同步到服务器，Pair 的 first 表示是否同步该表，second 为同步操作类型
     */
    private void syncPromotion(long promotionId, Pair<Boolean,Integer> promotionSyncData, Pair<Boolean,Integer> storeActivitySyncData) {
        // GiftAmountDao is used through its SyncDao type for getSyncData and markSynced. Both DAOs
        // are created here and closed by whichever handler ends the stream.
        final SyncDao promotionSynchronizationDao = new GiftAmountDao(context);
        final StoreActivityDao storeActivitySynchronizationDao = new StoreActivityDao(context);
        try {
            // This body runs on an io thread. It collects sync records, reads the credentials and
            // calls the sync client, which returns its reply directly.
            disposables.add(Observable.create((ObservableOnSubscribe<OnlineSyncRespond>) e -> {
                final OnlineSyncRequest.Builder onlineSyncBuilder = new OnlineSyncRequest.Builder();
                // Each table's records are added only when its Pair's first is true, tagged with
                // that Pair's second as the operation type.
                if (promotionSyncData.first) {
                    onlineSyncBuilder.addRecords(promotionSynchronizationDao.getSyncData("" + promotionId), promotionSyncData.second);
                }
                if (storeActivitySyncData.first) {
                    onlineSyncBuilder.addRecords(storeActivitySynchronizationDao.getSyncData("" + promotionId), storeActivitySyncData.second);
                }
                final PosPreferenceManager preferenceManager = new PosPreferenceManager(context);
                onlineSyncBuilder.setUserName(preferenceManager.getUserName());
                onlineSyncBuilder.setPassword(preferenceManager.getPassword());
                // A shop id that is not numeric throws here. The error reaches the error consumer,
                // which closes both DAOs.
                onlineSyncBuilder.setShopId(Long.parseLong(preferenceManager.getShopId()));
                preferenceManager.close();
                e.onNext(OnlineSyncClient.INSTANCE.sync(onlineSyncBuilder.build(), true));
                e.onComplete();
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onlineSyncRespond -> {
                // On success the promotion id is marked synced in both DAOs; on failure nothing is
                // marked and only the message is logged.
                if (onlineSyncRespond.success) {
                    AppLogger.INSTANCE.log("实时同步成功");
                    promotionSynchronizationDao.markSynced("" + promotionId);
                    storeActivitySynchronizationDao.markSynced("" + promotionId);
                } else {
                    AppLogger.INSTANCE.log("实时同步失败" + onlineSyncRespond.message);
                }
                // Closed in both the success and error handlers, because each stream ends in one
                // of them.
                promotionSynchronizationDao.close();
                storeActivitySynchronizationDao.close();
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // Same cleanup as the success path, then the failure is logged.
                    promotionSynchronizationDao.close();
                    storeActivitySynchronizationDao.close();
                    AppLogger.INSTANCE.log("实时同步失败"+throwable.getMessage());
                }
            }));
        } catch (Exception e1) {
            // Reached only when building or subscribing throws immediately; errors inside the
            // stream go to the error consumer instead.
            e1.printStackTrace();
            promotionSynchronizationDao.close();
            storeActivitySynchronizationDao.close();
        }
    }

    @Override
    public boolean closePromotion(long promotionId) {
        final GiftAmountDao giftAmountDao = new GiftAmountDao(context);
        boolean closePromotion = giftAmountDao.closePromotion(promotionId);
        giftAmountDao.close();
        // Close syncs only the promotion records with type 3; the store-activity pair is ignored
        // because its first flag is false.
        syncPromotion(promotionId, new Pair<>(true, 3), new Pair<>(false, 2));
        return closePromotion;
    }

    @Override
    public boolean updatePromotion(PromotionEntity oldPromotion, PromotionEntity promotionEntity, PromotionDetailQuery proDetailQuery) {
        final GiftAmountDao giftAmountDao = new GiftAmountDao(context);
        boolean updatePromotion = giftAmountDao.updatePromotion(oldPromotion, promotionEntity, proDetailQuery);
        giftAmountDao.close();
        // The sync uses the old promotion's id, with type 2 for both tables.
        syncPromotion(oldPromotion.getID(), new Pair<>(true, 2), new Pair<>(true, 2));
        return updatePromotion;
    }

    @Override
    public boolean applyDiscount(long[] productIdArray, double discount) {
        final ProductPromotionDao promotionByProductDao = new ProductPromotionDao(context);
        // Applies the discount to the given product ids; unlike the promotion writes, no sync
        // follows.
        boolean resetDiscount = promotionByProductDao.applyDiscount(productIdArray, discount);
        promotionByProductDao.close();
        return resetDiscount;
    }
}
