/*
 * Looks up a member who belongs to a given shop in multi-shop mode. getMultipleShopVip asks the
 * server first through fetchRemote and falls back to the local member table when the server yields
 * nothing. fetchRemote turns any failure, whether a network error, a non-success response, a
 * missing member or a parse error, into null.
 */
package com.ixsalia.member.report;

import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.util.network.ApiClient;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONObject;

/**
 * 会员记录：多店模式下的会员属于开卡的店铺，从服务器读取其最新的余额和积分。
 */
public final class MemberChargeDetailRecord {

    private MemberChargeDetailRecord() {
    }

    /**
     * 多店模式下读取会员。服务器没有返回时改读本地会员表；都没有时为 null。
     * 在后台线程调用。
     *
     * @param vipNo        会员 id
     * @param belongShopId 会员所属的店铺
     */
    @Nullable
    public static VipEntity getMultipleShopVip(String vipNo, String belongShopId) {
        VipEntity vip = fetchRemote(vipNo, belongShopId);
        if (vip != null) {
            return vip;
        }
        VipDao vipDao = new VipDao(RootApplication.getInstance());
        try {
            return vipDao.getVipById(vipNo);
        } finally {
            // Closed in finally, so the DAO is released even when the lookup throws.
            vipDao.close();
        }
    }

    @Nullable
    private static VipEntity fetchRemote(String vipNo, String belongShopId) {
        try {
            JSONObject request = new JSONObject();
            request.put("shop_id", belongShopId);
            request.put("member_id", vipNo);
            request.put("user_name", RootApplication.getDbHelper().getUserName());
            request.put("password", RootApplication.getDbHelper().getPassword());
            request.put("auth_type", "0");
            request.put("version", "1");
            NetworkResponse3 response = ApiClient.INSTANCE.request(request.toString(), ApiUrls.getMemberUrl(), 1, false);
            if (!response.isSuccess()) {
                return null;
            }
            JSONObject json = new JSONObject(response.getBody());
            // 返回的会员在 data 中，或直接在顶层
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                data = json;
            }
            // A body with neither a card number nor a name is treated as no member, which sends
            // the caller to the local table.
            if (!data.has("sNumber") && !data.has("sName")) {
                return null;
            }
            // A vipNo that is not numeric throws here and ends as null; fPoints is cut to a whole
            // number, so 12.7 becomes 12, and a missing fAmount becomes 0.
            VipEntity vip = new VipEntity(Long.parseLong(vipNo), data.optString("sNumber"), data.optString("sName"),
                    data.optString("sContactMobilePhone"), data.optDouble("fAmount", 0), (long) data.optDouble("fPoints", 0));
            // The shop comes from the argument, not from the response.
            vip.belongShopID = Long.parseLong(belongShopId);
            return vip;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
