/*
 * Immutable shop user that feeds selection dialogs. The list row and the chosen-text field both
 * show the user name, and the item id is the user id.
 */
package com.ixsalia.db.entity;

import com.ixsalia.db.inface.ISelectItemEntity;

/**
 * 店铺用户（t_user），在选择对话框中显示用户名
 */
public class UserEntity implements ISelectItemEntity {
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

    public String getName() {
        return userName;
    }

    public String getPhone() {
        return userPhone;
    }

    @Override
    public long getIdOfItem() {
        return ID;
    }

    @Override
    public CharSequence getTextOfDialogItem() {
        return userName;
    }

    @Override
    public CharSequence getTextOfTextView() {
        // Returns the same name as the dialog row; both follow userName.
        return userName;
    }
}
