/*
 * Forwards to VipEntityMapper, so both entry points map a cursor row the same way.
 */
package com.ixsalia.pos;

import android.database.Cursor;

import com.ixsalia.db.entity.VipEntity;

/**
 * 会员表的一行转成 VipEntity, 同 {@link VipEntityMapper}
 */
public class VipConverter {

    private VipConverter() {
    }

    public static VipEntity fromCursor(Cursor cursor) {
        return VipEntityMapper.fromCursor(cursor);
    }
}
