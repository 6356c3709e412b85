/*
 * Loads the current shop's enabled, unexpired promotions from T_PROMOTION, joined with
 * T_PROMOTION_GIFT for the remaining gift quantity, and sorts them into three in-memory
 * collections. load() clears the collections and walks the cursor, and readPromotion turns each
 * row and its JSON detail text into a PromotionEntity. Type 5 promotions go into a map keyed by
 * promotion id, and their "products" array is expanded into per-product rules. Every other type is
 * appended to the order promotion list. The getters expose these live collections, so they always
 * reflect the most recent load().
 */
package com.ixsalia.db.promotion;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.BundleDiscountEntity;
import com.ixsalia.db.entity.GiftProductConfig;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.db.promotion.entity.GiftAndDiscountProductInfoEntity;
import com.ixsalia.db.promotion.entity.PromotionEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取本店启用的促销活动（T_PROMOTION）。满额赠的赠品剩余数量取自 T_PROMOTION_GIFT。
 */
public class PromotionStore extends SqlModel {
    /** 单品促销 */
    public static final int TYPE_PRODUCT_PROMOTION = 5;

    /** 启用的整单促销（整单打折、满减、满额赠） */
    private final List<PromotionEntity> orderPromotions = new ArrayList<>();
    /** 单品促销：商品 → 规则，及规则所属活动 */
    private final Map<Long, List<GiftAndDiscountProductInfoEntity>> productRules = new LinkedHashMap<>();
    /**
     * Maps promotion id to its type 5 PromotionEntity; the LinkedHashMap keeps the ascending id
     * order of the query.
     */
    private final Map<Long, PromotionEntity> productPromotions = new LinkedHashMap<>();

    public PromotionStore(Context context) {
        super(context, "T_PROMOTION");
    }

    /**
     * Returns the internal list itself, not a copy; the next load() clears and refills this same
     * object, so callers holding it see the change.
     */
    public List<PromotionEntity> getOrderPromotions() {
        return orderPromotions;
    }

    /**
     * Same live map; a product that appears in several type 5 promotions holds one rule per
     * promotion, in promotion id order.
     */
    public Map<Long, List<GiftAndDiscountProductInfoEntity>> getProductRules() {
        return productRules;
    }

    public Map<Long, PromotionEntity> getProductPromotions() {
        return productPromotions;
    }

    /**
     * 读入本店启用、尚未结束的促销活动
     *
     * @throws JSONException 活动明细不是合法的 JSON
     */
    public void load() throws JSONException {
        // Clearing first makes load() a full reload; if readPromotion throws part way, the
        // collections keep only the rows read before the failure.
        orderPromotions.clear();
        productRules.clear();
        productPromotions.clear();
        // Column indexes used by readPromotion: 0 id, 1 name, 2 type, 3 discount (100 if null), 4
        // deduct amount, 5 add amount, 6 minimum amount, 7 minimum count, 8/9 start and end time,
        // 10/11 daily start and end (-1 if null), 12 weekday text, 13/14 customer group id and
        // name, 15 scope, 16 detail JSON, 17 gift remainder. The end bound is the current time in
        // milliseconds, and an end of 0 or null keeps the row.
        Cursor cursor = getDatabase().rawQuery("select p._id, p.sName, p.nPromotionType, ifnull(p.fDiscount, 100), "
                        + "ifnull(p.fDeductAmount, 0), ifnull(p.fAddAmount, 0), ifnull(p.fMinBuyAmount, 0), "
                        + "ifnull(p.fMinBuyNum, 0), ifnull(p.nStartTime, 0), ifnull(p.nEndTime, 0), "
                        + "ifnull(p.nDailyStart, -1), ifnull(p.nDailyEnd, -1), p.sWeekdays, ifnull(p.nPeopleType, 0), "
                        + "p.sPeopleTypeName, ifnull(p.nStorewideType, 0), p.sText, g.fRemainder "
                        + "from T_PROMOTION p left join T_PROMOTION_GIFT g on g._id = p._id and g.nShopID = p.nShopID "
                        + "where p.nShopID = ? and (p.sIsActive is null or p.sIsActive <> 'N') "
                        + "and (ifnull(p.nEndTime, 0) = 0 or p.nEndTime >= ?) order by p._id",
                new String[]{getShopId(), String.valueOf(System.currentTimeMillis())});
        try {
            while (cursor.moveToNext()) {
                readPromotion(cursor);
            }
        } finally {
            // Closing in finally releases the cursor even when a row's JSON or weekday text fails
            // to parse.
            cursor.close();
        }
    }

    /**
     * Builds one PromotionEntity from the cursor's current row without moving the cursor; throws
     * JSONException when sText is not valid JSON or a required key is missing (a category's "id",
     * a tier's fields, a rule's "productID").
     */
    private void readPromotion(Cursor cursor) throws JSONException {
        long id = cursor.getLong(0);
        String name = cursor.getString(1);
        int type = cursor.getInt(2);
        // A null sText is read as an empty object, so every opt* lookup below falls back to its
        // default.
        JSONObject detail = cursor.isNull(16) ? new JSONObject() : new JSONObject(cursor.getString(16));
        List<ProductTypeEntity> fitTypes = new ArrayList<>();
        JSONArray types = detail.optJSONArray("fitProductType");
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                JSONObject t = types.getJSONObject(i);
                // typeDiscount defaults to 100 and name to an empty string when absent.
                fitTypes.add(new ProductTypeEntity(t.getLong("id"), t.optString("name"), t.optDouble("typeDiscount", 100)));
            }
        }
        int scope = cursor.getInt(15);
        PromotionEntity promotion = new PromotionEntity(id, name, type, cursor.getDouble(3), cursor.getDouble(4),
                fitTypes, new PromotionEntity.StorewideTypeEntity(scope, scope == 1 ? "按分类折扣" : "全场折扣"));
        GiftProductConfig giftProduct = null;
        JSONObject gift = detail.optJSONObject("giftProduct");
        if (gift != null) {
            JSONArray ids = gift.optJSONArray("productIds");
            // A giftProduct without productIds still yields a config, with an empty id array;
            // giftNum defaults to 1.
            long[] productIds = new long[ids == null ? 0 : ids.length()];
            for (int i = 0; i < productIds.length; i++) {
                productIds[i] = ids.getLong(i);
            }
            giftProduct = new GiftProductConfig(productIds, gift.optDouble("giftNum", 1));
        }
        List<Integer> weekdays = new ArrayList<>();
        String weekdayText = cursor.getString(12);
        if (weekdayText != null) {
            // Example: "1, 3,,7" gives [1, 3, 7]; blank parts are skipped, and a non-numeric part
            // throws NumberFormatException out of load().
            for (String day : weekdayText.split(",")) {
                if (!day.trim().isEmpty()) {
                    weekdays.add(Integer.parseInt(day.trim()));
                }
            }
        }
        // Column 17 is null when no T_PROMOTION_GIFT row matches, and is then read as 0.
        double remainder = cursor.isNull(17) ? 0 : cursor.getDouble(17);
        promotion.setConditions(cursor.getDouble(5), cursor.getDouble(6), cursor.getDouble(7), remainder, giftProduct,
                new PromotionEntity.PeopleTypeEntity(cursor.getLong(13), cursor.getString(14)),
                new PromotionEntity.PromotionTime(cursor.getLong(8), cursor.getLong(9), cursor.getInt(10),
                        cursor.getInt(11), weekdays));
        // Only type 5 is also indexed per product; other types stop here once added to the order
        // list.
        if (type != TYPE_PRODUCT_PROMOTION) {
            orderPromotions.add(promotion);
            return;
        }
        // The promotion is registered even when it has no products array.
        productPromotions.put(id, promotion);
        JSONArray products = detail.optJSONArray("products");
        if (products == null) {
            return;
        }
        for (int i = 0; i < products.length(); i++) {
            JSONObject rule = products.getJSONObject(i);
            List<BundleDiscountEntity> bundles = new ArrayList<>();
            JSONArray tiers = rule.optJSONArray("bundleDiscounts");
            if (tiers != null) {
                for (int j = 0; j < tiers.length(); j++) {
                    JSONObject tier = tiers.getJSONObject(j);
                    bundles.add(new BundleDiscountEntity(tier.getDouble("quantity"), tier.getDouble("discount")));
                }
            }
            long productId = rule.getLong("productID");
            GiftAndDiscountProductInfoEntity info = new GiftAndDiscountProductInfoEntity.Builder()
                    .setProductID(productId)
                    .setPromotionID(id)
                    .setPromotionName(name)
                    .setPromotionType(rule.optInt("promotionType"))
                    .setPromotionDiscount(rule.optDouble("discount", 100))
                    .setPromotionDiscountPrice(rule.optDouble("price", 0))
                    .setBuyNum(rule.optDouble("buyNum", 0))
                    .setGiftNum(rule.optDouble("giftNum", 0))
                    .setGiftTotalNum(remainder)
                    .setBundleDiscounts(bundles)
                    .build();
            // Rules accumulate per product across rows, so a product listed twice in one promotion
            // gets two rules from it.
            List<GiftAndDiscountProductInfoEntity> rules = productRules.get(productId);
            if (rules == null) {
                rules = new ArrayList<>();
                productRules.put(productId, rules);
            }
            rules.add(info);
        }
    }
}
