/*
 * Settles point-of-sale orders: it syncs settlement data through SyncHelper, builds bill numbers
 * and sends the member text messages that follow a settlement. syncDbInfo builds a DbInfoEntity
 * from the order number and settlement JSON, while syncDbInfoEntity takes an existing one; both
 * sync it and log the response against the order number. SendSmsTask runs on a loader thread. It
 * picks one or two messages from the sign of the balance change, the sale/return flag, the
 * member's first-spending credits and the SMS type. Each send method fills SmsParams, calls
 * SmsHelper and reads the JSON reply's result flag.
 */
package com.ixsalia.main;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.DbInfoEntity;
import com.ixsalia.db.entity.PurchaseTimesProductEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.db.sync.SyncHelper;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.models.BaseModel;
import com.ixsalia.sms.send.SmsHelper;
import com.ixsalia.sms.send.SmsParams;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosActivitySettlementModel extends BaseModel {

    /**
     * 由订单号和结单数据生成同步实体并同步，记录同步结果
     */
    public static NetworkResponse2<DbInfoEntity> syncDbInfo(
            String strXsddNO,
            String jsonSettlementData,
            boolean blSomeDetail,
            boolean onlySendNoLimit) {
        DbInfoEntity data = DbSyncUtil.INSTANCE.createDbInfoEntity(strXsddNO, jsonSettlementData);
        NetworkResponse2<DbInfoEntity> test = SyncHelper.INSTANCE.sync(data, blSomeDetail, onlySendNoLimit);
        // The response is logged and returned whatever its outcome, so callers must inspect it
        // themselves; this method does not branch on success.
        TrackLogger.INSTANCE.trackSendSettlementOrderNo(strXsddNO,test.toString());
        return test;
    }

    /**
     * 同步已有的同步实体，记录同步结果
     */
    public static NetworkResponse2<DbInfoEntity> syncDbInfoEntity(
            String strXsddNO,
            DbInfoEntity dbInfoEntity,
            boolean blSomeDetail,
            boolean onlySendNoLimit) {
        NetworkResponse2<DbInfoEntity> test = SyncHelper.INSTANCE.sync(dbInfoEntity, blSomeDetail, onlySendNoLimit);
        // Same logging as syncDbInfo, keyed by the caller's order number rather than anything read
        // from the entity.
        TrackLogger.INSTANCE.trackSendSettlementOrderNo(strXsddNO,test.toString());
        return test;
    }

    /**
     * Produces "XS-" for sales or "XSTH-" for returns, then the formatted shop id, the terminal's
     * bill-number part, "-" and the timestamp, e.g. XS-<shop><terminal>-yyyyMMddHHmmssSSS; two
     * bills built in the same millisecond on one terminal get the same number.
     */
    public static String buildOrderNo(boolean isSale, Date today) {
        String strBillNo;
        if (isSale) {
            strBillNo = "XS";
        } else {
            strBillNo = "XSTH";
        }
        String storeId = ToastUtil.formatShopId(RootApplication.getDbHelper().getShopId());
        // A new SimpleDateFormat is created per call because instances are not thread-safe; it
        // uses the device's default locale and time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String currentDate = df.format(today);
        strBillNo += "-" + storeId + com.ixsalia.setting.TerminalNoUtil.getBillNumberPart() + "-" + currentDate;
        return strBillNo;
    }

    /**
     * The loader's Boolean result is true only when every message it chose to send reported
     * success.
     */
    public static class SendSmsTask extends AsyncTaskLoader<Boolean> {
        private VipEntity vipEntity;
        private Context context;
        private String smsType;
        /**
         * Signed amount whose sign selects the branch in loadInBackground; receivedAmount is only
         * used as the paid amount in messages.
         */
        private double balanceChange;
        private double receivedAmount;
        public boolean saleOrder;
        /**
         * Keyed by Long, each value pairs a used quantity with its times-card product; only
         * sendTimesSms reads it.
         */
        public HashMap<Long, Pair<Double, PurchaseTimesProductEntity>> selectTimesInfo;

        /**
         * Sets balanceChange and receivedAmount to the same value and starts with an empty times
         * map, so sendTimesSms sends an empty array unless the caller fills the public map first.
         */
        public SendSmsTask(@NonNull Context context,
                           String strBillDate,
                           VipEntity vipEntity,
                           double amount_of_balances,
                           String smsType,
                           boolean saleOrder) {
            super(context);
            this.vipEntity = vipEntity;
            this.context = context;
            this.balanceChange = amount_of_balances;
            this.receivedAmount = amount_of_balances;
            this.smsType = smsType;
            selectTimesInfo = new HashMap<>();
            this.saleOrder = saleOrder;
        }

        public SendSmsTask(Context context, PosActivitySettementEntity entity, String smsType) {
            super(context);
            String orderNo = entity.orderNo;
            this.vipEntity = entity.vipEntity;
            this.context = context;
            this.balanceChange = entity.balanceChange;
            this.receivedAmount = entity.receivedAmount;
            this.smsType = smsType;
            // The entity's map is assigned, not copied, so later changes to the entity's map are
            // seen by this task.
            selectTimesInfo = entity.selectTimesInfo;
            this.saleOrder = entity.isSaleOrder;
        }

        /**
         * Zero change: a sale sends the payment message, otherwise the credit-spent message.
         * Negative change: type "10" sends the times message, otherwise the balance-credit
         * message, then the payment message if that succeeded and first-spending credits are
         * non-zero. Positive change: optionally the credit-spent message, then the balance
         * message. A failed step skips the steps after it.
         */
        @Override
        public Boolean loadInBackground() {
            boolean result = false;
            // Exact double comparison, so a tiny rounding residue such as 0.0000001 takes the
            // non-zero branches.
            if (balanceChange == 0) {
                if (saleOrder) {
                    result = sendPaymentSms();
                } else {
                    result = sendCreditSpentSms();
                }
            } else if (balanceChange < 0) {
                // Reached only for a negative change; a null smsType throws NullPointerException
                // here.
                if (smsType.equals("10")) {
                    result = sendTimesSms();
                } else {
                    result = sendBalanceCreditSms();
                }
                if (result && vipEntity.firstSpendingCredits != 0) {
                    result = sendPaymentSms();
                }
            } else {
                result = true;
                if (vipEntity.firstSpendingCredits != 0) {
                    result = sendCreditSpentSms();
                }
                if (result) {
                    result = sendBalanceSms();
                }
            }
            return result;
        }

        /**
         * Sends negated amounts with service type "15": receivedAmount 30 gives payamount "-30.0",
         * and the balance shown adds nowUseGiftAmount to balance.
         */
        private boolean sendCreditSpentSms() {
            SmsHelper sendSMSHelper = new SmsHelper(this.context);
            SmsParams params = new SmsParams();
            params.mobilenum = vipEntity.phone;
            params.payamount = "" + -receivedAmount;
            params.balanceamount = String.valueOf(vipEntity.balance + vipEntity.nowUseGiftAmount);
            params.giftamount = "" + -vipEntity.firstSpendingCredits;
            params.service_type = "15";
            String smsResponse = sendSMSHelper.sendSms(this.context, params, false);
            // A null reply or unparseable JSON ends in false; only the reply's "result" flag
            // decides success.
            if (smsResponse != null) {
                try {
                    JSONObject json = new JSONObject(smsResponse);
                    // optInt returns 0 when the key is absent, so a successful reply without a
                    // count still triggers the zero-quantity broadcast.
                    int nSMSQuantity = json.optInt("nSMSQuantityLeft");
                    boolean smsSendFlag = json.optBoolean("result");
                    if (smsSendFlag) {
                        // Broadcasts only at the exact counts 100, 50 and 0; for example, 99 or 49
                        // remaining sends nothing.
                        if (nSMSQuantity == 100 || nSMSQuantity == 50 || nSMSQuantity == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("SMS_QUANTITY_LEFT", nSMSQuantity);
                            intent.setAction("SMS_QUANTITY_LEFT_RECEIVER");
                            this.context.sendBroadcast(intent);
                        }
                    }
                    return smsSendFlag;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * Same service type as sendCreditSpentSms but with positive amounts and the plain balance
         * without gift money, e.g. receivedAmount 30 gives payamount "30.0".
         */
        private boolean sendPaymentSms() {
            SmsHelper sendSMSHelper = new SmsHelper(this.context);
            SmsParams params = new SmsParams();
            params.mobilenum = vipEntity.phone;
            params.payamount = "" + receivedAmount;
            params.balanceamount = String.valueOf(vipEntity.balance);
            params.giftamount = "" + vipEntity.firstSpendingCredits;
            params.service_type = "15";
            String smsResponse = sendSMSHelper.sendSms(this.context, params, false);
            if (smsResponse != null) {
                try {
                    JSONObject json = new JSONObject(smsResponse);
                    int nSMSQuantity = json.optInt("nSMSQuantityLeft");
                    boolean smsSendFlag = json.optBoolean("result");
                    if (smsSendFlag) {
                        if (nSMSQuantity == 100 || nSMSQuantity == 50 || nSMSQuantity == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("SMS_QUANTITY_LEFT", nSMSQuantity);
                            intent.setAction("SMS_QUANTITY_LEFT_RECEIVER");
                            this.context.sendBroadcast(intent);
                        }
                    }
                    return smsSendFlag;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * Called only from the negative-change branch, so service_type is always "4" there;
         * balance and gift are shown net of firstSpendingCredits and formatted via
         * ToastUtil.formatAmount.
         */
        private boolean sendBalanceCreditSms() {
            SmsHelper sendSMSHelper = new SmsHelper(this.context);
            SmsParams params = new SmsParams();
            params.mobilenum = vipEntity.phone;
            params.balanceamount = ToastUtil.formatAmount(vipEntity.balance - vipEntity.firstSpendingCredits);
            // The absolute value hides the sign, e.g. a change of -20.0 is sent as "20.0"; the
            // direction travels in service_type instead.
            params.payamount = String.valueOf(Math.abs(balanceChange));
            params.giftamount = ToastUtil.formatAmount(vipEntity.canUseGiftAmount - vipEntity.firstSpendingCredits);
            String giftMoney = "" + vipEntity.nowUseGiftAmount;
            params.service_type = balanceChange < 0 ? "4" : "5";
            String smsResponse = sendSMSHelper.sendSms(this.context, params, false);
            if (smsResponse != null) {
                try {
                    JSONObject json = new JSONObject(smsResponse);
                    int nSMSQuantity = json.optInt("nSMSQuantityLeft");
                    boolean smsSendFlag = json.optBoolean("result");
                    if (smsSendFlag) {
                        if (nSMSQuantity == 100 || nSMSQuantity == 50 || nSMSQuantity == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("SMS_QUANTITY_LEFT", nSMSQuantity);
                            intent.setAction("SMS_QUANTITY_LEFT_RECEIVER");
                            this.context.sendBroadcast(intent);
                        }
                    }
                    return smsSendFlag;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * Called only when balanceChange is positive, so service_type resolves to "5"; amounts are
         * the member's current balance and usable gift amount, unadjusted.
         */
        private boolean sendBalanceSms() {
            SmsHelper sendSMSHelper = new SmsHelper(this.context);
            SmsParams params = new SmsParams();
            params.mobilenum = vipEntity.phone;
            params.balanceamount = ToastUtil.formatAmount(vipEntity.balance);
            params.payamount = String.valueOf(Math.abs(balanceChange));
            params.giftamount = ToastUtil.formatAmount(vipEntity.canUseGiftAmount);
            String giftMoney = "" + vipEntity.nowUseGiftAmount;
            params.service_type = balanceChange < 0 ? "4" : "5";
            String smsResponse = sendSMSHelper.sendSms(this.context, params, false);
            if (smsResponse != null) {
                try {
                    JSONObject json = new JSONObject(smsResponse);
                    int nSMSQuantity = json.optInt("nSMSQuantityLeft");
                    boolean smsSendFlag = json.optBoolean("result");
                    if (smsSendFlag) {
                        if (nSMSQuantity == 100 || nSMSQuantity == 50 || nSMSQuantity == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("SMS_QUANTITY_LEFT", nSMSQuantity);
                            intent.setAction("SMS_QUANTITY_LEFT_RECEIVER");
                            this.context.sendBroadcast(intent);
                        }
                    }
                    return smsSendFlag;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * Sends one JSON object per times-card entry with service type "10". A JSON error mid-loop
         * stops adding entries, but the partial array is still sent.
         */
        private boolean sendTimesSms() {
            SmsHelper sendSMSHelper = new SmsHelper(this.context);
            SmsParams params = new SmsParams();
            params.mobilenum = vipEntity.phone;
            JSONArray array = new JSONArray();
            try {
                for (Map.Entry<Long, Pair<Double, PurchaseTimesProductEntity>> entry : selectTimesInfo.entrySet()) {
                    Pair<Double, PurchaseTimesProductEntity> p = entry.getValue();
                    int diff;
                    if (saleOrder) {
                        // The quantity is truncated to int and negated for sales, so uses reduce
                        // remaining times while returns add them back.
                        diff = -((Double) p.first).intValue();
                    } else {
                        diff = ((Double) p.first).intValue();
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("times", "" + diff);
                    // Remaining times are the product's left times plus diff: 5 left and a sale of
                    // 2.0 gives times "-2" and lasttimes "3".
                    obj.put("lasttimes", "" + (p.second.getNLeftTimes() + diff));
                    obj.put("itemName", "" + p.second.getName());
                    array.put(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.times_info = array.toString();
            params.service_type = "10";
            // Unlike the other senders this passes true to sendSms; the reply is handled the same
            // way.
            String smsResponse = sendSMSHelper.sendSms(this.context, params, true);
            if (smsResponse != null) {
                try {
                    JSONObject json = new JSONObject(smsResponse);
                    int nSMSQuantity = json.optInt("nSMSQuantityLeft");
                    boolean smsSendFlag = json.optBoolean("result");
                    if (smsSendFlag) {
                        if (nSMSQuantity == 100 || nSMSQuantity == 50 || nSMSQuantity == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("SMS_QUANTITY_LEFT", nSMSQuantity);
                            intent.setAction("SMS_QUANTITY_LEFT_RECEIVER");
                            this.context.sendBroadcast(intent);
                        }
                    }
                    return smsSendFlag;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * Only forwards to the superclass, so the result reaches listeners exactly as
         * AsyncTaskLoader delivers it.
         */
        @Override
        public void deliverResult(Boolean o) {
            super.deliverResult(o);
        }
    }

    /**
     * Protected and passes null to BaseModel; the class is used through its static members and
     * nested task.
     */
    protected PosActivitySettlementModel() {
        super(null);
    }
}
