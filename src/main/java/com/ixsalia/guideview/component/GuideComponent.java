/*
 * Caption for the multi-size button: inflates the shared tip layout with the multi-size guide text
 * and places it below the highlight, its right edge lined up with the highlight's right edge, 10
 * dp lower.
 */
package com.ixsalia.guideview.component;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixsalia.guideview.Component;
import com.ixsalia.rhodolite.R;

/**
 * 商品编辑页“添加多尺码”的引导说明，显示在按钮下方。
 */
public class GuideComponent implements Component {

    @Override
    public View getView(LayoutInflater inflater) {
        // Inflated without a parent; MaskView.addComponent gives it wrap-content layout params.
        TextView view = (TextView) inflater.inflate(R.layout.ui_guide_tip, null);
        view.setText(R.string.ui_guide_multi_size);
        return view;
    }

    @Override
    public int getAnchor() {
        return ANCHOR_BOTTOM;
    }

    @Override
    public int getFitPosition() {
        return FIT_END;
    }

    @Override
    public int getXOffset() {
        return 0;
    }

    @Override
    public int getYOffset() {
        return 10;
    }
}
