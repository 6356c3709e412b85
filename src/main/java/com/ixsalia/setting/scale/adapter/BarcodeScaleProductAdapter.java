package com.ixsalia.setting.scale.adapter;

import android.content.Context;
import android.graphics.Color;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.print.usage.PrintTextFormat;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.scale.entity.BarScaleProductEntity;

import java.util.List;

/**
 * 下发到条码秤的商品：名称、库存、零售价、PLU、快捷键和下发状态。
 */
public class BarcodeScaleProductAdapter extends BaseQuickAdapter<BarScaleProductEntity, BaseViewHolder> {
    private final Context context;

    public BarcodeScaleProductAdapter(List<BarScaleProductEntity> data, Context context) {
        super(R.layout.item_barcode_scale_product, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, BarScaleProductEntity item) {
        helper.setText(R.id.item_scale_product_name, item.getName())
                .setText(R.id.item_scale_product_qty, PrintTextFormat.quantity(item.getQuantity()))
                .setText(R.id.item_scale_product_price, item.getPrice())
                .setText(R.id.item_scale_product_plu, item.getPlu() == 0 ? "" : String.valueOf(item.getPlu()))
                .setText(R.id.item_scale_product_hot_key, item.getHotKey() == 0 ? "" : String.valueOf(item.getHotKey()))
                .setText(R.id.item_scale_product_state, context.getString(stateText(item.getState())))
                .setTextColor(R.id.item_scale_product_state, stateColor(item.getState()));
    }

    /**
     * 所有已列出的商品改成同一个下发状态（全部下发之后）。
     */
    public void updateAllState(int state) {
        for (BarScaleProductEntity product : getData()) {
            product.setState(state);
        }
        notifyDataSetChanged();
    }

    private static int stateText(int state) {
        switch (state) {
            case BarScaleProductEntity.STATE_SENT:
                return R.string.scale_product_state_sent;
            case BarScaleProductEntity.STATE_FAILED:
                return R.string.scale_product_state_failed;
            default:
                return R.string.scale_product_state_not_sent;
        }
    }

    private static int stateColor(int state) {
        switch (state) {
            case BarScaleProductEntity.STATE_SENT:
                return Color.parseColor("#2BA245");
            case BarScaleProductEntity.STATE_FAILED:
                return Color.parseColor("#DF554A");
            default:
                return Color.parseColor("#999999");
        }
    }
}
