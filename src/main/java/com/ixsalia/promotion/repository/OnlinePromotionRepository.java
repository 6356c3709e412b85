/*
 * Loads promotions from GiftAmountDao with the flag false and closes the DAO within the call.
 * MemberPromotionProvider.getPromotions passes true instead and may append member-rank promotions.
 */
package com.ixsalia.promotion.repository;

import android.content.Context;

import com.ixsalia.db.dao.GiftAmountDao;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.promotion.contract.OnlinePromotionModel;

import java.util.ArrayList;

public class OnlinePromotionRepository implements OnlinePromotionModel {
    private Context context;
    public OnlinePromotionRepository(Context context) {
        this.context = context;
    }

    @Override
    public ArrayList<PromotionEntity> getOnlinePromotions() {
        final GiftAmountDao giftAmountDao = new GiftAmountDao(context);
        // Returns the DAO's list directly, with nothing appended.
        ArrayList<PromotionEntity> promotionEntities = giftAmountDao.getPromotions(false);
        giftAmountDao.close();
        return promotionEntities;
    }
}
