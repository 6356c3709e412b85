/*
 * Callbacks the promotion list screen implements: replace the shown promotions, and show or hide
 * the empty hint.
 */
package com.ixsalia.promotion.view;

import com.ixsalia.db.promotion.entity.PromotionEntity;

import java.util.ArrayList;

/**
 * 促销活动列表页
 */
public interface PromotionView {
    /** 换成这些进行中的活动 */
    void addDataAll(ArrayList<PromotionEntity> datas);

    void showHideNoData(boolean isShow);
}
