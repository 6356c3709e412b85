/*
 * Holds one user's permission flags, which are fixed at construction except for the product
 * permissions. setProductPermission can replace those later. The short constructor calls the full
 * one with the discount flag and the three later flags all set to true, so callers that do not
 * pass them grant them.
 */
package com.ixsalia.entity;

/**
 * 当前用户的操作权限（权限码见各字段）
 */
public class PermissionEntity implements java.io.Serializable {
    /** 收银 90001 */
    private final boolean cashierPermission;
    /** 打印 90002 */
    private final boolean printPermission;
    /** 结账 90005 */
    private final boolean settlePermission;
    /** 商品的新建 90009、修改 90010、删除 90011 */
    private ProductPermissionEntity productPermission;
    /** 打折 90008 */
    private final boolean discountPermission;
    /** 后增的权限 90038、90039、90040 */
    private final boolean permission90038;
    private final boolean permission90039;
    private final boolean permission90040;

    public PermissionEntity(boolean cashierPermission, boolean printPermission, boolean settlePermission,
                            ProductPermissionEntity productPermission, boolean discountPermission,
                            boolean permission90038, boolean permission90039, boolean permission90040) {
        this.cashierPermission = cashierPermission;
        this.printPermission = printPermission;
        this.settlePermission = settlePermission;
        this.productPermission = productPermission;
        this.discountPermission = discountPermission;
        this.permission90038 = permission90038;
        this.permission90039 = permission90039;
        this.permission90040 = permission90040;
    }

    /**
     * 打折和后增的权限都授予
     */
    public PermissionEntity(boolean cashierPermission, boolean printPermission, boolean settlePermission,
                            ProductPermissionEntity productPermission) {
        this(cashierPermission, printPermission, settlePermission, productPermission, true, true, true, true);
    }

    /**
     * This is the only field that is not final, so the product permissions can change after the
     * other flags are fixed.
     */
    public void setProductPermission(ProductPermissionEntity productPermission) {
        this.productPermission = productPermission;
    }
}
