/*
 * Manages the shop's promotions. Reads go through PromotionStore, which is loaded, merged into one
 * id-sorted list and closed on each call, while writes go straight to T_PROMOTION. Saving a
 * promotion with a gift product also records the gift's remaining count through StoreActivityDao.
 * Deleting and stopping only clear sIsActive, and closing moves the end time to now. As a SyncDao
 * it hands T_PROMOTION rows to the real-time sync and marks them uploaded.
 */
package com.ixsalia.db.dao;

import android.content.ContentValues;
import android.content.Context;

import com.ixsalia.db.chaininventory.StoreActivityDao;
import com.ixsalia.db.chaininventory.SyncDao;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.db.promotion.PromotionStore;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.promotion.entity.PosActivityProductPromotionEntity;
import com.ixsalia.db.promotion.entity.PromotionDetailQuery;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.promotion.presenter.PromotionPresenter;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 本店的促销活动（T_PROMOTION）：列出进行中的活动，新增、修改、停用、结束、删除；满额赠的赠品数量记在
 * T_PROMOTION_GIFT
 */
public class GiftAmountDao extends SqlModel implements SyncDao {

    public GiftAmountDao(Context context) {
        super(context, "T_PROMOTION");
    }

    /**
     * 进行中（启用且未结束）的促销，按 id 排列，从第 offset 条起
     */
    public ArrayList<PromotionEntity> queryPromotions(int offset, PromotionDetailQuery proDetailQuery) {
        PromotionStore store = new PromotionStore(context);
        ArrayList<PromotionEntity> promotions = new ArrayList<>();
        try {
            // The store is closed in finally even when loading fails, and a JSONException is
            // rethrown unchecked.
            store.load();
            promotions.addAll(store.getOrderPromotions());
            promotions.addAll(store.getProductPromotions().values());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            store.close();
        }
        promotions.sort(Comparator.comparingLong(PromotionEntity::getID));
        // Returns a copy starting at offset; an offset past the end gives an empty list, for
        // example offset 7 with 5 promotions.
        return new ArrayList<>(promotions.subList(Math.min(offset, promotions.size()), promotions.size()));
    }

    /**
     * 进行中的活动：orderPromotions 为 true 时是整单的活动（收银时按订单选用），否则为单品促销
     */
    public ArrayList<PromotionEntity> getPromotions(boolean orderPromotions) {
        ArrayList<PromotionEntity> promotions = new ArrayList<>();
        for (PromotionEntity promotion : queryPromotions(0, null)) {
            // Compares the type test with the flag: true keeps every promotion whose type is not
            // TYPE_PRODUCT_PROMOTION, and false keeps only the product ones.
            if ((promotion.getPromotionType() != PromotionStore.TYPE_PRODUCT_PROMOTION) == orderPromotions) {
                promotions.add(promotion);
            }
        }
        return promotions;
    }

    /** 商品的单品促销（收银界面已读入的促销中），没有时为 null */
    public PosActivityProductPromotionEntity getProductPromotion(long productId, VipEntity vip) {
        return new PromotionPresenter(context).getProductPromotion(productId, vip);
    }

    /** 有进行中的活动 */
    public boolean hasPromotion() {
        // Loads and sorts the full list just to test whether it is empty.
        return !queryPromotions(0, null).isEmpty();
    }

    public boolean savePromotion(PromotionEntity promotion, PromotionDetailQuery proDetailQuery) {
        ContentValues values = new ContentValues();
        values.put("_id", promotion.getID());
        values.put("nShopID", getShopId());
        values.put("nUserID", getUserId());
        values.put("sName", promotion.getName());
        values.put("nPromotionType", promotion.getPromotionType());
        values.put("fDiscount", promotion.getDiscount());
        values.put("fDeductAmount", promotion.getDeductAmount());
        values.put("fAddAmount", promotion.getAddAmount());
        values.put("fMinBuyAmount", promotion.getMinBuyAmount());
        values.put("fMinBuyNum", promotion.getMinBuyNum());
        values.put("nStartTime", promotion.getTime().getStartTime());
        values.put("nEndTime", promotion.getTime().getEndTime());
        values.put("nDailyStart", promotion.getTime().getDailyStartMinute());
        values.put("nDailyEnd", promotion.getTime().getDailyEndMinute());
        StringBuilder weekdays = new StringBuilder();
        for (Integer day : promotion.getTime().getWeekdays()) {
            // Weekdays are joined without a trailing comma, so [1, 3, 5] is stored as "1,3,5".
            weekdays.append(weekdays.length() == 0 ? "" : ",").append(day);
        }
        values.put("sWeekdays", weekdays.toString());
        values.put("nPeopleType", promotion.getPeopleTypeEntity().getIdOfItem());
        values.put("sPeopleTypeName", promotion.getPeopleTypeEntity().getName());
        values.put("nStorewideType", promotion.getStorewideTypeEntity().getIdOfItem());
        // Saving always marks the promotion active, so saving a stopped one enables it again.
        values.put("sIsActive", "Y");
        values.put("nDateTime", System.currentTimeMillis());
        values.put("sText", proDetailQuery.getText());
        values.put("nIsUpdated", 0);
        values.put("nOperationTime", System.currentTimeMillis());
        // Replace on conflict deletes any row with the same _id and inserts this one, so columns
        // not set here are not carried over.
        boolean saved = getDatabase().insertWithOnConflict("T_PROMOTION", null, values,
                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE) != -1;
        // The gift remainder is written only after the promotion row is saved and only when a gift
        // product is set; the gift DAO is opened and closed just for this write.
        if (saved && promotion.getGiftProduct() != null) {
            StoreActivityDao gifts = new StoreActivityDao(context);
            gifts.saveRemainder(promotion.getID(), promotion.getGiftProductTotalNum());
            gifts.close();
        }
        return saved;
    }

    /** 修改：以新的内容保存在原活动的 id 下 */
    public boolean updatePromotion(PromotionEntity oldPromotion, PromotionEntity promotion, PromotionDetailQuery proDetailQuery) {
        // A mismatched id returns false before anything is written, because && stops there.
        return promotion.getID() == oldPromotion.getID() && savePromotion(promotion, proDetailQuery);
    }

    /** 删除：活动不再启用 */
    public boolean deletePromotion(long promotionId) {
        return setActive(promotionId, "N");
    }

    /** 停用：同删除，活动不再启用 */
    public boolean stopPromotion(long promotionId) {
        return setActive(promotionId, "N");
    }

    /** 结束：结束时间改为现在 */
    public boolean closePromotion(long promotionId) {
        ContentValues values = new ContentValues();
        // Only the end time and the sync flag change, and sIsActive stays as it was.
        values.put("nEndTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        return getDatabase().update("T_PROMOTION", values, "_id = ? and nShopID = ?",
                new String[]{String.valueOf(promotionId), getShopId()}) > 0;
    }

    private boolean setActive(long promotionId, String active) {
        ContentValues values = new ContentValues();
        values.put("sIsActive", active);
        values.put("nIsUpdated", 0);
        values.put("nOperationTime", System.currentTimeMillis());
        // Returns false when no promotion with this id exists in the shop.
        return getDatabase().update("T_PROMOTION", values, "_id = ? and nShopID = ?",
                new String[]{String.valueOf(promotionId), getShopId()}) > 0;
    }

    @Override
    public List<SqlModel.Row> getSyncData(String promotionId) {
        return querySyncRows("T_PROMOTION", promotionId);
    }

    @Override
    public void markSynced(String promotionId) {
        markRowsSynced("T_PROMOTION", promotionId);
    }
}
