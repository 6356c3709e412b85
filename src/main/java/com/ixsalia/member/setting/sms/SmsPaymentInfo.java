/*
 * Public numeric fields with no behaviour: fractional count, discount and amount, and whole
 * quantity and rate.
 */
package com.ixsalia.member.setting.sms;

public class SmsPaymentInfo {
    public double count;
    public int quantity;
    public double discount;
    public double amount;
    public int rate;
}
