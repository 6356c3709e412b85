package com.ixsalia.db.entity;

/**
 * 内置尺码组的 ID（T_STRING._id）。内置尺码组不能修改。
 */
public final class SizeCodes {
    /** 国际码（S、M、L…） */
    private static final long INTERNATIONAL_GROUP_ID = 1L;
    /** 裤装尺码（腰围） */
    private static final long PANTS_GROUP_ID = 2L;

    private SizeCodes() {
    }

    public static long internationalGroupId() {
        return INTERNATIONAL_GROUP_ID;
    }

    public static long pantsGroupId() {
        return PANTS_GROUP_ID;
    }
}
