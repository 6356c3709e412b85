/*
 * Holds four switches and the remaining SMS count. clone returns a shallow field copy, so changing
 * the copy leaves the original unchanged.
 */
package com.ixsalia.member.setting.sms;

/**
 * 会员短信设置：A 短信通知总开关，B 消费通知，C 充值通知，D 开卡通知；count 为店铺剩余短信条数
 */
public class SmsSettings implements Cloneable {
    public boolean optionA;
    public boolean optionB;
    public boolean optionC;
    public boolean optionD;
    public int count;

    @Override
    public SmsSettings clone() {
        try {
            return (SmsSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
