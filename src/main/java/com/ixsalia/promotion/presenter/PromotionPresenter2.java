/*
 * When loadData is called, it opens a PromotionRepository on an io thread, queries ongoing
 * promotions from offset 0 with an empty PromotionDetailQuery, and closes the repository. It then
 * hands the list to the view on the main thread. The no-data state follows whether the list is
 * empty, and an error also shows no data.
 */
package com.ixsalia.promotion.presenter;

import android.content.Context;

import com.ixsalia.db.promotion.entity.PromotionDetailQuery;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.promotion.contract.PromotionModel;
import com.ixsalia.promotion.repository.PromotionRepository;
import com.ixsalia.promotion.view.PromotionView;

import java.util.ArrayList;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 促销活动列表：在后台读取进行中的活动，交给页面显示
 */
public class PromotionPresenter2 {
    private final Context context;
    private final PromotionView view;

    public PromotionPresenter2(Context context, PromotionView view) {
        this.context = context;
        this.view = view;
    }

    public void loadData() {
        // The repository is opened, queried and closed entirely inside the background callable.
        Single.fromCallable(() -> {
            PromotionModel model = new PromotionRepository(context);
            ArrayList<PromotionEntity> promotions = model.queryPromotions(0, new PromotionDetailQuery());
            model.close();
            return promotions;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(promotions -> {
            view.addDataAll(promotions);
            // An empty list shows the no-data state; a non-empty one hides it.
            view.showHideNoData(promotions.isEmpty());
        }, throwable -> {
            throwable.printStackTrace();
            // On failure nothing is added, and the page shows no data.
            view.showHideNoData(true);
        });
    }
}
