/*
 * Public holder for five string fields with no behaviour; callers read and write them directly.
 */
package com.ixsalia.member.setting.sms;

public class SmsInfo {
    public String content;
    public String code;
    public String extra;

    public String name;

    public String remark;
}
