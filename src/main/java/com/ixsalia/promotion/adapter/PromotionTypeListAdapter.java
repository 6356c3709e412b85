/*
 * Binds each PromotionTypeEntity to an item_promotion_type row, setting the icon from its drawable
 * resource id and filling the name and create-label texts.
 */
package com.ixsalia.promotion.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.entity.PromotionTypeEntity;
import com.ixsalia.promotion.R;

import java.util.List;

/**
 * 促销活动类型：图标、名称和新建的文字
 */
public class PromotionTypeListAdapter extends BaseQuickAdapter<PromotionTypeEntity, BaseViewHolder> {

    public PromotionTypeListAdapter(List<PromotionTypeEntity> data) {
        super(R.layout.item_promotion_type, data);
    }

    /**
     * BaseQuickAdapter calls this for each row it binds, with the entity at that position.
     */
    @Override
    protected void convert(BaseViewHolder helper, PromotionTypeEntity item) {
        ((android.widget.ImageView) helper.getView(R.id.iv_promotion_type_icon)).setImageResource(item.getIconRes());
        helper.setText(R.id.tv_promotion_type_name, item.getName());
        helper.setText(R.id.tv_promotion_type_create, item.getCreateText());
    }
}
