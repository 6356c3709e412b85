package com.ixsalia.db.entity;

/**
 * 店铺用户（t_user）
 */
public class UserEntity {
    private final long ID;
    private final String userName;
    private final String userPhone;
    /** 用户类型，空为店长 */
    private final String userType;

    public UserEntity(long ID, String userName, String userPhone, String userType) {
        this.ID = ID;
        this.userName = userName;
        this.userPhone = userPhone;
        this.userType = userType;
    }

    public long getID() {
        return ID;
    }
}
