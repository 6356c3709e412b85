/*
 * Stores a member top-up record column by column, adds the amount to the member's balance, and
 * uploads that member's top-up records to the server in a background loader. Callers set _id and
 * the other columns, call saveCharge, then run OnlineSyncTask for the member. The records are
 * marked synced only when the server reports success.
 */
package com.ixsalia.pos.model;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.db.chaininventory.BpartnerChargeDocModel;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.preference.PosPreferenceManager;
import com.ixsalia.db.sync.OnlineSyncRequest;
import com.ixsalia.db.sync.OnlineSyncRespond;
import com.ixsalia.online.OnlineSyncClient;
import com.ixsalia.util.ParseUtil;
import com.orhanobut.logger.Logger;

/**
 * 会员充值：按列写入一条充值流水 (T_BPARTNER_CHARGEDOC) 并加到会员余额，保存后由 {@link OnlineSyncTask} 实时同步到云端
 */
public class PosMemberChargeModel extends BpartnerChargeDocModel {

    public PosMemberChargeModel(Context context) {
        super(context);
    }

    /** 充值流水的主键 */
    public void setChargeId(long id) {
        putValue("_id", String.valueOf(id));
    }

    public void setValue(String column, String value) {
        putValue(column, value);
    }

    /**
     * 保存充值流水，会员余额加上充值金额 (fChargeAmount)
     */
    public boolean saveCharge() {
        String memberId = getValue("nBPartnerID");
        double chargeAmount = ParseUtil.parseDouble(getValue("fChargeAmount"));
        // If save() fails, the balance is left untouched. Only after the record is stored is the
        // amount passed as the fourth argument of updateVipAmount, with the other amounts set to
        // 0.
        if (!save()) {
            return false;
        }
        VipDao vipDao = new VipDao(context);
        vipDao.updateVipAmount(ParseUtil.parseLong(memberId), 0, 0, chargeAmount, 0);
        vipDao.close();
        return true;
    }

public static class OnlineSyncTask extends AsyncTaskLoader<Boolean> {
    private String memberNo;

    @Override
    public Boolean loadInBackground() {
        OnlineSyncRequest.Builder syncRequest = new OnlineSyncRequest.Builder();
        BpartnerChargeDocModel bpartnerChargeDocModel = new BpartnerChargeDocModel(getContext());
        // Records for this member are added with kind 1 when the version type is 0, and kind 2
        // otherwise.
        syncRequest.addRecords(bpartnerChargeDocModel.getSyncData(memberNo), LQKVersion.getVersionType() == 0 ? 1 : 2);
        bpartnerChargeDocModel.close();
        PosPreferenceManager preferenceManager = new PosPreferenceManager(getContext());
        // The shop, user name and user id from preferences identify the sender of the request.
        syncRequest.setShopId(Long.parseLong(preferenceManager.getShopId()));
        syncRequest.setUserName(preferenceManager.getUserName());
        syncRequest.setUserId(preferenceManager.getUserId());
        preferenceManager.close();
        OnlineSyncClient instance = OnlineSyncClient.INSTANCE;
        try {
            OnlineSyncRespond respond = instance.sync(syncRequest.build(), true);
            // Only a successful reply marks the member's records as synced. A failed reply or any
            // exception is logged, and the loader returns false.
            if (respond.success) {
                Logger.d("实时同步成功");
                BpartnerChargeDocModel bpartnerChargeDocModel1 = new BpartnerChargeDocModel(getContext());
                bpartnerChargeDocModel1.markSynced(true, memberNo);
                bpartnerChargeDocModel1.close();
                return true;
            } else {
                Logger.d("实时同步失败" + respond.message);
            }
        } catch (Exception e) {
            Logger.d("实时同步失败" + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public OnlineSyncTask(Context context, String memberNo) {
        super(context);
        this.memberNo = memberNo;
    }
}
}
