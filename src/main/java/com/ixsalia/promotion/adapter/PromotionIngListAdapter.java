/*
 * Binds each PromotionEntity to an item_promotion_ing row: its name, a type name taken from the
 * promotion_type_name string array, and its start and end dates. The type number is 1-based into
 * that array.
 */
package com.ixsalia.promotion.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.promotion.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 进行中的促销活动：名称、类型和活动时间
 */
public class PromotionIngListAdapter extends BaseQuickAdapter<PromotionEntity, BaseViewHolder> {

    public PromotionIngListAdapter(List<PromotionEntity> data) {
        super(R.layout.item_promotion_ing, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, PromotionEntity item) {
        // The array is indexed by type minus one: type 1 reads types[0].
        String[] types = mContext.getResources().getStringArray(R.array.promotion_type_name);
        int type = item.getPromotionType();
        // Dates use yyyy-MM-dd in the default locale, and the start and end times are read as
        // epoch milliseconds through Date(long).
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        helper.setText(R.id.tv_promotion_ing_name, item.getName());
        // A type of 0, a negative type or one past the array length leaves the type text empty
        // instead of throwing.
        helper.setText(R.id.tv_promotion_ing_type, type >= 1 && type <= types.length ? types[type - 1] : "");
        // The row shows the range as "start ~ end".
        helper.setText(R.id.tv_promotion_ing_time, format.format(new Date(item.getTime().getStartTime())) + " ~ "
                + format.format(new Date(item.getTime().getEndTime())));
    }
}
