package com.ixsalia.db.entity;

/**
 * 内置尺码组的 ID（T_STRING._id）。内置尺码组不能修改。
 * 组内尺码以组的 ID 为 nFieldType，所以组的 ID 不能是其他字典行用的 nFieldType（1 商品分类、2 颜色、3 尺码组等）。
 */
public final class SizeCodes {
    /** 国际码（S、M、L…） */
    private static final long INTERNATIONAL_GROUP_ID = 1536557219014L;
    /** 裤装尺码（腰围） */
    private static final long PANTS_GROUP_ID = 1536557219015L;

    private SizeCodes() {
    }

    public static long internationalGroupId() {
        return INTERNATIONAL_GROUP_ID;
    }

    public static long pantsGroupId() {
        return PANTS_GROUP_ID;
    }
}
