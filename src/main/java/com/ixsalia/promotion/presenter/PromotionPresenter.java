/*
 * Reads the shop's promotions on an io thread into an EntityHelper, stores it in EntityCache and
 * reports to a callback on the main thread. getProductPromotion reads only from that cache, so it
 * returns null until a load has succeeded. When the whole-order list, product rules and product
 * promotions all come from one PromotionStore load, they belong together in one helper. The
 * presenter keeps the application context, so the background read does not hold on to an activity.
 */
package com.ixsalia.promotion.presenter;

import android.content.Context;
import android.util.Log;

import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.promotion.repository.MemberPromotionProvider;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.promotion.PromotionStore;
import com.ixsalia.db.promotion.entity.GiftAndDiscountProductInfoEntity;
import com.ixsalia.db.promotion.entity.PosActivityProductPromotionEntity;
import com.ixsalia.entity.EntityCache;
import com.ixsalia.entity.EntityHelper;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 收银界面的促销：在后台读取本店的促销活动，并给加入购物车的商品找出可用的单品促销
 */
public class PromotionPresenter {
    private static final String TAG = "PromotionPresenter";

    /**
     * Called on the main thread: onLoaded with the freshly built helper, or onFailed when the read
     * threw.
     */
    public interface PromotionCallback {
        void onLoaded(EntityHelper promotions);

        void onFailed();
    }

    private final Context context;

    public PromotionPresenter(Context context) {
        // The application context is kept because readPromotions runs later on an io thread and
        // may outlast the caller.
        this.context = context.getApplicationContext();
    }

    /**
     * 在后台读取促销活动，在主线程回调
     */
    public void loadPromotion(final PromotionCallback callback) {
        // readPromotions runs on an io scheduler and its result or error is delivered on the main
        // thread.
        Single.fromCallable(this::readPromotions)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(helper -> {
                    // The cache is set before the callback runs, so the callback can already call
                    // getProductPromotion.
                    EntityCache.setPromotions(helper);
                    callback.onLoaded(helper);
                }, error -> {
                    // Any exception from readPromotions, including one from store.load, is logged
                    // and reported as a failure.
                    Log.e(TAG, "load promotions failed", error);
                    callback.onFailed();
                });
    }

    /**
     * store.load must run before the getters are read; the preferences and the store are closed in
     * finally whether building the helper succeeds or throws.
     */
    private EntityHelper readPromotions() throws Exception {
        PromotionStore store = new PromotionStore(context);
        IxsaliaPreferenceManager preferences = new IxsaliaPreferenceManager(context);
        try {
            store.load();
            // 整单的活动由 MemberPromotionProvider 给出：本店的活动，会员折扣方式下加上各会员等级的折扣
            return new EntityHelper(new MemberPromotionProvider(context).getPromotions(), store.getProductRules(), store.getProductPromotions(),
                    preferences.getPeopleTypePrefix());
        } finally {
            preferences.close();
            store.close();
        }
    }

    /**
     * 商品的单品促销，默认选用第一条规则；没有可用规则（或还没有加载促销）时为 null
     */
    public PosActivityProductPromotionEntity getProductPromotion(long productId, VipEntity vip) {
        // Nothing has been loaded yet, or the cache is empty, so there is no rule to offer.
        EntityHelper helper = EntityCache.getPromotions();
        if (helper == null) {
            return null;
        }
        // The helper filters the rules for this product and member; an empty list means no
        // single-item promotion applies.
        List<GiftAndDiscountProductInfoEntity> rules = helper.getProductRules(productId, vip);
        if (rules.isEmpty()) {
            return null;
        }
        // The first rule supplies the promotion id and type, while the whole list is passed on so
        // another rule can be chosen later; for rules [A, B], the entity takes A's id and type
        // with position 0.
        GiftAndDiscountProductInfoEntity first = rules.get(0);
        PosActivityProductPromotionEntity entity = new PosActivityProductPromotionEntity(first.getPromotionID(),
                first.getPromotionType(), false, rules);
        entity.setDiscountProductInfoPosition(0);
        return entity;
    }
}
