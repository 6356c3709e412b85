/*
 * Keeps product create, edit and delete permission flags, defaulting to false, and derives
 * combined checks from them.
 */
package com.ixsalia.entity

import java.io.Serializable

/**
 * Description: 产品操作权限封装类[新增改删]
 *
 */
data class ProductPermissionEntity(
    var hasProductCreatePermission: Boolean = false,//是否可以新增商品
    var hasProductEditPermission: Boolean = false,//是否可以编辑商品
    var hasProductDeletePermission: Boolean = false//是否可以删除商品
) : Serializable {
    /**
     * Create permission alone does not count here.
     */
    fun isHasEditOrDeletePermission(): Boolean {
        return hasProductEditPermission || hasProductDeletePermission
    }

    /**
     * True if any flag is set.
     */
    fun isHasOperationProductPermission(): Boolean {
        return hasProductCreatePermission || hasProductEditPermission || hasProductDeletePermission
    }
}
