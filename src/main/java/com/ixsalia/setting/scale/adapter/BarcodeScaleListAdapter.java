/*
 * Binds each barcode scale entity to one list row, showing its name, IP address, port and a
 * connection state whose text and colour both follow isConnected.
 */
package com.ixsalia.setting.scale.adapter;

import android.content.Context;
import android.graphics.Color;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.scale.entity.BarcodeScaleEntity;

import java.util.List;

/**
 * 条码秤列表：名称、IP、端口和连接状态。
 */
public class BarcodeScaleListAdapter extends BaseQuickAdapter<BarcodeScaleEntity, BaseViewHolder> {
    /**
     * Used only in convert, to turn the state string resource into text.
     */
    private final Context context;

    public BarcodeScaleListAdapter(List<BarcodeScaleEntity> data, Context context) {
        super(R.layout.item_barcode_scale, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, BarcodeScaleEntity item) {
        // The port is converted with String.valueOf so the row shows the number itself rather than
        // treating it as a string resource id; connected and disconnected rows get different text
        // and colour.
        helper.setText(R.id.item_scale_name, item.getName())
                .setText(R.id.item_scale_ip, item.getIp())
                .setText(R.id.item_scale_port, String.valueOf(item.getPort()))
                .setText(R.id.item_scale_state, context.getString(item.isConnected()
                        ? R.string.scale_state_connected : R.string.scale_state_disconnected))
                .setTextColor(R.id.item_scale_state, item.isConnected() ? Color.parseColor("#2BA245") : Color.parseColor("#999999"));
    }
}
