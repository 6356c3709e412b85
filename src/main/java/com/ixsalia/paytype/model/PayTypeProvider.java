/*
 * Describes the built-in pay types and their on/off switches, which are kept in a private
 * SharedPreferences file. Each switch is stored inverted as a disabled flag, so an id with no
 * stored entry counts as enabled. Each per-type getter builds a fresh entity, or returns null when
 * that type is switched off. getAllPayTypes returns all eight types in settlement order, including
 * switched-off ones, with each entity's enabled field set from the same flag.
 */
package com.ixsalia.paytype.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsalia.db.entity.PayTypeEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 内置的支付方式。店铺可以关闭其中的一些（保存在 "pay_type_settings" 中，键为 "disabled_" + 支付方式 ID），
 * 关闭的支付方式返回 null。
 */
public class PayTypeProvider {
    public static final int CASH = 10001;
    public static final int UNION_PAY = 10002;
    public static final int MEMBER = 10006;
    public static final int ALIPAY = 10007;
    public static final int GIFT = 10008;
    public static final int WECHAT = 10009;
    public static final int ON_ACCOUNT = 10012;
    public static final int MEAL_VOUCHER = 10021;

    /** 使用场景：收银结算 */
    public static final int SCENE_SETTLEMENT = 1;

    private final SharedPreferences preferences;
    private final int scene;

    /**
     * @param scene 使用场景，{@link #SCENE_SETTLEMENT}
     */
    public PayTypeProvider(Context context, int scene) {
        this.preferences = context.getSharedPreferences("pay_type_settings", Context.MODE_PRIVATE);
        this.scene = scene;
    }

    public boolean isEnabled(int accountId) {
        // The default of false for the disabled key means new or unknown ids read as enabled.
        return !preferences.getBoolean("disabled_" + accountId, false);
    }

    public void setEnabled(int accountId, boolean enabled) {
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // change for the next isEnabled call.
        preferences.edit().putBoolean("disabled_" + accountId, !enabled).apply();
    }

    private PayTypeEntity payType(int accountId, String name) {
        // A disabled id gives null, so callers of the getters below must handle null.
        return isEnabled(accountId) ? new PayTypeEntity(0L, accountId, 0L, name) : null;
    }

    /**
     * 全部内置支付方式（含关闭的，enabled 为是否开启），次序同结算弹窗
     */
    public List<PayTypeEntity> getAllPayTypes() {
        // ids and names are parallel arrays, so index i of one matches index i of the other. Both
        // must be edited together.
        int[] ids = {CASH, WECHAT, ALIPAY, UNION_PAY, MEAL_VOUCHER, GIFT, ON_ACCOUNT, MEMBER};
        String[] names = {"现金", "微信", "支付宝", "银行卡", "代金券", "礼券", "挂账", "会员余额"};
        List<PayTypeEntity> payTypes = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            PayTypeEntity payType = new PayTypeEntity(0L, ids[i], 0L, names[i]);
            payType.enabled = isEnabled(ids[i]);
            payTypes.add(payType);
        }
        return payTypes;
    }

    public PayTypeEntity getCashPayType() {
        return payType(CASH, "现金");
    }

    public PayTypeEntity getWechatPayType() {
        return payType(WECHAT, "微信");
    }

    public PayTypeEntity getAlipayPayType() {
        return payType(ALIPAY, "支付宝");
    }

    public PayTypeEntity getUnionPayPayType() {
        return payType(UNION_PAY, "银行卡");
    }

    public PayTypeEntity getMealVoucherPayType() {
        return payType(MEAL_VOUCHER, "代金券");
    }

    public PayTypeEntity getGiftPayType() {
        return payType(GIFT, "礼券");
    }

    public PayTypeEntity getOnAccountPayType() {
        return payType(ON_ACCOUNT, "挂账");
    }

    public PayTypeEntity getMemberPayType() {
        return payType(MEMBER, "会员余额");
    }
}
