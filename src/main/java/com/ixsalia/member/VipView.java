/*
 * Contract for a view that fills itself from one VipEntity.
 */
package com.ixsalia.member;

import com.ixsalia.db.entity.VipEntity;

public interface VipView {
    void setupView(VipEntity vipEntity);
}
