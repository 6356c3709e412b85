/*
 * Serializable so it can be carried inside a serialized VipEntity.
 */
package com.ixsalia.db.entity;

import java.io.Serializable;

/**
 * 会员的支付密码及是否启用
 */
public class VipPasswordEntity implements Serializable {
    public String password;
    public boolean isOpen;
}
