/*
 * Plain holder of refund, settle, discount, POS and print flags alongside permission entities,
 * with no behaviour of its own.
 */
package com.ixsalia.main;

import com.ixsalia.entity.PermissionEntity;
import com.ixsalia.entity.ProductPermissionEntity;

class PermissionSnapshot {
    boolean canRefund;
    ProductPermissionEntity productPermission;
    boolean canSettle;
    PermissionEntity permission;
    boolean posEnabled;
    boolean canDiscount;
    boolean printEnabled;
}
