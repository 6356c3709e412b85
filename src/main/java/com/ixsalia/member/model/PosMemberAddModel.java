/*
 * Writes a new member and, when there is an opening charge, its charge record to the local
 * database. addMember saves the member row first and only then the charge row, marking both as
 * uploaded or not through nIsUpdated; on failure it stores a message for getErrorMessage.
 * OnlineSyncTask later sends the member row and the charge row in a single insert request and
 * marks both as synced once the server accepts it. SendSmsTask maps an SmsInfo onto the SMS
 * parameters and reports whether sending returned a result.
 */
package com.ixsalia.member.model;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.ixsalia.db.chaininventory.BpartnerChargeDocModel;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.preference.PosPreferenceManager;
import com.ixsalia.db.sync.OnlineSyncRequest;
import com.ixsalia.member.setting.sms.SmsInfo;
import com.ixsalia.online.OnlineSyncClient;
import com.ixsalia.rhodolite.R;
import com.ixsalia.sms.send.SmsHelper;
import com.ixsalia.sms.send.SmsParams;

/**
 * 新建会员：会员资料 (T_BPARTNER) 和开卡时的充值流水 (T_BPARTNER_CHARGEDOC)。
 * 之后由 {@link OnlineSyncTask} 实时同步到云端，{@link SendSmsTask} 发送充值短信通知。
 */
public class PosMemberAddModel extends VipDao {
    /**
     * Stays empty until a save fails, then holds that failure's message; it is never reset.
     */
    private String errorMessage = "";

    public PosMemberAddModel(Context context) {
        super(context);
    }

    /**
     * @param id             会员主键
     * @param chargeId       充值流水的主键，"0" 为开卡时没有充值
     * @param operationTime  写入时间
     * @param paidAmount     实收金额
     * @param payType        支付方式 (nSpareField2)
     * @param chargeTypeCode 充值方式 (nSpareField3)
     * @param online         已保存在云端，不再上传
     */
    public boolean addMember(VipEntity vip, String id, String chargeId, String operationTime, String paidAmount,
                             String payType, String chargeTypeCode, String chargeText, boolean online) {
        // "1" marks the rows as already in the cloud, "0" as waiting for upload.
        String isUpdated = online ? "1" : "0";
        // The opening balance is the charge plus the grant: a charge of 100 with a grant of 20
        // stores 120 as fAmount.
        double balance = vip.chargeAmount + vip.chargeGrantAmount;
        putValue("_id", id);
        putValue("nShopID", getShopId());
        putValue("nUserID", getUserId());
        putValue("sName", vip.name);
        putValue("sContactMobilePhone", vip.phone);
        putValue("sNumber", vip.card);
        putValue("nRankID", String.valueOf(vip.levelNumber));
        putValue("nWarehouseID", String.valueOf(vip.belongShopID));
        putValue("fAmount", String.valueOf(balance));
        putValue("sText", vip.remark);
        putValue("nDateTime", operationTime);
        putValue("nIsUpdated", isUpdated);
        // If the member row fails, no charge row is written.
        if (!save()) {
            errorMessage = context.getString(R.string.save_settings_failed);
            return false;
        }
        // With no opening charge, the member row alone counts as success.
        if ("0".equals(chargeId)) {
            return true;
        }
        BpartnerChargeDocModel charge = new BpartnerChargeDocModel(context);
        charge.putValue("_id", chargeId);
        charge.putValue("nUserID", getUserId());
        charge.putValue("nBPartnerID", id);
        charge.putValue("sBPartnerNumber", vip.card);
        charge.putValue("sBPartnerMobile", vip.phone);
        charge.putValue("sBPartnerName", vip.name);
        // 370004 is one of the charge types that VipReportActivity sums as recharge.
        charge.putValue("nChargeType", "370004");
        // A new member starts from zero, so the charge amount and the new balance are both the
        // full balance, e.g. 0 + 120 = 120.
        charge.putValue("fOldAmount", "0");
        charge.putValue("fChargeAmount", String.valueOf(balance));
        charge.putValue("fNewAmount", String.valueOf(balance));
        // The amount actually received is kept apart from the credited balance; the grant part
        // goes to fSpareField5.
        charge.putValue("fReceived", paidAmount);
        charge.putValue("nDateTime", operationTime);
        charge.putValue("nOperationTime", operationTime);
        charge.putValue("sText", chargeText);
        charge.putValue("nWarehouseID", String.valueOf(vip.belongShopID));
        charge.putValue("nSpareField2", payType);
        charge.putValue("nSpareField3", chargeTypeCode);
        charge.putValue("fSpareField5", String.valueOf(vip.chargeGrantAmount));
        charge.putValue("nIsUpdated", isUpdated);
        boolean saved = charge.save();
        charge.close();
        // The member row saved above stays in place when this save fails, yet the method returns
        // false.
        if (!saved) {
            errorMessage = context.getString(R.string.save_settings_failed);
        }
        return saved;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 新会员和开卡充值流水实时同步到云端，成功后标记为已上传
     */
    public static class OnlineSyncTask extends AsyncTaskLoader<Boolean> {
        private final String memberId;
        private final String chargeId;

        /**
         * @param chargeId      充值流水的主键，"0" 为没有充值
         * @param operationTime 写入时间（已随会员资料和充值流水保存）
         */
        public OnlineSyncTask(Context context, String memberId, String chargeId, String operationTime) {
            super(context);
            this.memberId = memberId;
            this.chargeId = chargeId;
        }

        @Override
        public Boolean loadInBackground() {
            // Both DAOs stay open until the finally block below, because they are used again to
            // mark the rows as synced.
            PosMemberAddModel vipDao = new PosMemberAddModel(getContext());
            BpartnerChargeDocModel chargeModel = new BpartnerChargeDocModel(getContext());
            OnlineSyncRequest.Builder syncRequest = new OnlineSyncRequest.Builder();
            // Member and charge rows go into one request as inserts, so success marks both and
            // failure marks neither.
            syncRequest.addRecords(vipDao.querySyncRows("T_BPARTNER", memberId), OnlineSyncRequest.OPERATE_INSERT);
            syncRequest.addRecords(chargeModel.getSyncData(chargeId), OnlineSyncRequest.OPERATE_INSERT);
            PosPreferenceManager preferenceManager = new PosPreferenceManager(getContext());
            // The shop id preference must parse as a long; this line sits outside the try below.
            syncRequest.setShopId(Long.parseLong(preferenceManager.getShopId()));
            syncRequest.setUserName(preferenceManager.getUserName());
            syncRequest.setUserId(preferenceManager.getUserId());
            preferenceManager.close();
            try {
                // Rows are marked synced only when the response reports success; an exception or a
                // failed response leaves them unsynced and returns false.
                if (OnlineSyncClient.INSTANCE.sync(syncRequest.build(), true).success) {
                    vipDao.markSynced(true, memberId);
                    chargeModel.markSynced(true, chargeId);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                vipDao.close();
                chargeModel.close();
            }
            return false;
        }
    }

    /**
     * 充值短信通知：name 手机号，extra 充值金额，code 赠送金额，content 充值后余额，remark 短信类型
     * （"1" 有赠送，"2" 没有赠送）
     */
    public static class SendSmsTask extends AsyncTaskLoader<Boolean> {
        private final SmsInfo info;

        public SendSmsTask(Context context, SmsInfo info) {
            super(context);
            this.info = info;
        }

        @Override
        public Boolean loadInBackground() {
            SmsParams params = new SmsParams();
            params.mobilenum = info.name;
            params.payamount = info.extra;
            params.giftamount = info.code;
            params.balanceamount = info.content;
            params.service_type = info.remark;
            // A null result from sendSms counts as failure.
            return new SmsHelper(getContext()).sendSms(getContext(), params, false) != null;
        }
    }
}
