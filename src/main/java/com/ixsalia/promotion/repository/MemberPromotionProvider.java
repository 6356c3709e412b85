/*
 * Supplies promotions for member sales. Product promotions and the saved promotion list come from
 * a GiftAmountDao that is opened and closed on each call. When rank discounts are enabled,
 * getPromotions also turns each member rank whose discount is not 100 into an extra promotion.
 * Those ranks come from the server when member level mode is 1, otherwise from
 * ClothesAutoSaleSettings. The server path builds three fixed ranks and then any extra levels from
 * the JSON reply. formatDiscount turns each rank's discount into a label suffix.
 */
package com.ixsalia.promotion.repository;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.db.dao.GiftAmountDao;
import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.helper.PromotionHelper;
import com.ixsalia.db.promotion.entity.PromotionEntity.PeopleTypeEntity;
import com.ixsalia.db.promotion.entity.PosActivityProductPromotionEntity;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.promotion.R;
import com.ixsalia.promotion.contract.MemberPromotionModel;
import com.ixsalia.util.HttpRequestUtils;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.json.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MemberPromotionProvider implements MemberPromotionModel {
    private Context context;
    public MemberPromotionProvider(Context context) {
        this.context = context;
    }

    @Override
    public PosActivityProductPromotionEntity getProductPromotion(long pluId, VipEntity vipEntity) {
        // The DAO resolves the promotion for this product and member; it is closed before the
        // result is returned.
        final GiftAmountDao giftAmountDao = new GiftAmountDao(context);
        PosActivityProductPromotionEntity productPromotion = giftAmountDao.getProductPromotion(pluId, vipEntity);
        giftAmountDao.close();
        return productPromotion;
    }

    @Override
    public boolean hasPromotion() {
        // Opens a DAO just to ask whether any promotion exists, then closes it.
        GiftAmountDao giftAmountDao = new GiftAmountDao(context);
        boolean promotion = giftAmountDao.hasPromotion();
        giftAmountDao.close();
        return promotion;
    }

    /**
     * Asks the server for the current shop's member levels and builds a rank list: three fixed
     * ranks first, then any extra levels. The request returns its reply string directly, so the
     * call waits for the network.
     */
    private List<MemberRankDiscount> loadMemberRanks() {
        List<MemberRankDiscount> memberRankDiscountList = new ArrayList<>();
        String shopId = RootApplication.getPreferenceManager().getShopId();
        HashMap<String, String> values = new HashMap<>();
        values.put("shopid", shopId);

        String revString = HttpRequestUtils.request(ServerConfig.ApiUrls.getMemberLevelUrl(), RootApplication.getInstance()
                .getApplicationContext(), values);
        // An empty or null reply skips parsing, and an empty list is returned.
        if (!TextUtils.isEmpty(revString)) {
            try {
                HashMap<String, Object> revMap = JsonParser.parseToMap(revString);
                // 固定等级的ID由店铺ID加等级编号组成
                JSONObject jsSilverCard = new JSONObject(String.valueOf(revMap.get("sSilverCard")));
                // Fixed rank ids append a five-digit code to the shop id text, e.g. shop id 12
                // gives 1226001, 1226002 and 1226003, with second arguments 0, 1 and 2. A shop id
                // that is not numeric makes parseLong throw.
                memberRankDiscountList.add(new MemberRankDiscount(Long.parseLong(RootApplication.getPreferenceManager().getShopId() + "26001")
                        , 0,jsSilverCard.getDouble("start_amount"), jsSilverCard.getDouble("discount"),
                        jsSilverCard.getString("name"), 1.0, 0));
                // A missing key becomes the text null, which JSONObject rejects. The catch below
                // then returns only the ranks added before it.
                JSONObject jsGoldCard = new JSONObject(String.valueOf(revMap.get("sGoldCard")));
                memberRankDiscountList.add(new MemberRankDiscount(Long.parseLong(RootApplication.getPreferenceManager().getShopId() + "26002"),
                        1,jsGoldCard.getDouble("start_amount"), jsGoldCard.getDouble("discount")
                        , jsGoldCard.getString("name"), 1.0, 0));

                JSONObject jsDiamondCard = new JSONObject(String.valueOf(revMap.get("sDiamondCard")));
                memberRankDiscountList.add(new MemberRankDiscount(Long.parseLong(RootApplication.getPreferenceManager().getShopId() + "26003"),
                        2 , jsDiamondCard.getDouble("start_amount"), jsDiamondCard.getDouble("discount"),
                        jsDiamondCard.getString("name"), 1.0, 0));
                // A missing key becomes the four-letter text null. That text passes the emptiness
                // check below.
                String moreMemberLevels = String.valueOf(revMap.get("sMoreMemberLevels"));
                if (!TextUtils.isEmpty(moreMemberLevels)) {
                    for (Map.Entry entry : JsonParser.parseToMap(moreMemberLevels).entrySet()) {
                        JSONObject jsMoreMemberLevel = new JSONObject(entry.getValue().toString());
                        // Extra level ids add the level's id, 26000 and the numeric map key, e.g.
                        // id 5 under key "4" gives 26009. Unlike the fixed ranks, these ids are
                        // ints that do not include the shop id.
                        int memberRankId = jsMoreMemberLevel.optInt("id") + 26000 + StringUtil.parseInt((String) entry.getKey());
                        String memberRankName = jsMoreMemberLevel.optString("name");
                        double rankStartAmount = jsMoreMemberLevel.optDouble("start_amount");
                        double rankDiscount = jsMoreMemberLevel.optDouble("discount");
                        // The computed id fills both of the first two arguments, and the
                        // five-argument constructor is used.
                        MemberRankDiscount memberRankDiscount = new MemberRankDiscount(memberRankId, memberRankId, rankStartAmount, rankDiscount , memberRankName);
                        memberRankDiscountList.add(memberRankDiscount);//会员折扣
                    }
                }
            } catch (Exception e) {
                // Failures are only printed; ranks added before the failure stay in the returned
                // list.
                e.printStackTrace();
            }
        }

        return memberRankDiscountList;
    }

    @Override
    public ArrayList<PromotionEntity> getPromotions() {
        final GiftAmountDao giftAmountDao = new GiftAmountDao(context);
        // Saved promotions come first, and any rank promotions are appended after them.
        ArrayList<PromotionEntity> promotionEntities = giftAmountDao.getPromotions(true);
        giftAmountDao.close();
        if (LQKConfiguration.getInstance().isRankDiscountEnabled()) {
            List<MemberRankDiscount> memberRanks;
            // Mode 1 reads ranks from the server on the calling thread; any other mode reads them
            // from local settings, closed right after.
            if (RootApplication.getPreferenceManager().getMemberLevelMode() == 1) {
                memberRanks = loadMemberRanks();
            } else {
                ClothesAutoSaleSettings settings = new ClothesAutoSaleSettings(context);
                memberRanks = settings.getMemberRankDiscounts();
                settings.close();
            }

            for (MemberRankDiscount memberRankDiscount : memberRanks) {
                // Ranks at exactly 100 are skipped; 100 would format as 0% off.
                if (memberRankDiscount.getRankDiscount() != 100) {
                    // The name is the rank name followed by the formatted discount, e.g. a rank
                    // named Gold at 85 gives Gold plus 15% or plus 8.5 and the unit string, as
                    // formatted by ToastUtil.formatNumber.
                    PromotionEntity promotionEntity = PromotionHelper.createPromotion(memberRankDiscount.getRankName()+formatDiscount(memberRankDiscount), context, 1);
                    // The rank's id and name become the promotion's people type.
                    PeopleTypeEntity peopleTypeEntity = new PeopleTypeEntity(memberRankDiscount.getId(), memberRankDiscount.getRankName());
                    promotionEntity.setPeopleTypeEntity(peopleTypeEntity);
                    // The raw rank discount is stored, whichever form the name shows.
                    promotionEntity.setDiscount(memberRankDiscount.getRankDiscount());
                    promotionEntities.add(promotionEntity);
                }
            }
        }
        return promotionEntities;
    }

    @NonNull
    private String formatDiscount(MemberRankDiscount memberRankDiscount) {
        // A boolean resource picks the label style. One style is 100 minus the discount with a
        // percent sign; the other is the discount divided by ten with a unit string.
        if (context.getResources().getBoolean(R.bool.is_DiscountConvertion)) {
            return ToastUtil.formatNumber(100 - memberRankDiscount.getRankDiscount()) + "%";
        } else {
            return ToastUtil.formatNumber(memberRankDiscount.getRankDiscount() / 10d) + context.getString(R.string.member_discount_unit);
        }
    }
}
