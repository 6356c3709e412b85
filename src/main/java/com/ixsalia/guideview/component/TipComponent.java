/*
 * Inflates the same tip layout as GuideComponent but with the short multi-size tip text, centred
 * under the highlight.
 */
package com.ixsalia.guideview.component;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixsalia.guideview.Component;
import com.ixsalia.rhodolite.R;

/**
 * 简短的功能提示，显示在高亮控件下方居中。
 */
public class TipComponent implements Component {

    @Override
    public View getView(LayoutInflater inflater) {
        TextView view = (TextView) inflater.inflate(R.layout.ui_guide_tip, null);
        view.setText(R.string.ui_guide_tip_multi_size);
        return view;
    }

    @Override
    public int getAnchor() {
        return ANCHOR_BOTTOM;
    }

    @Override
    public int getFitPosition() {
        return FIT_CENTER;
    }

    @Override
    public int getXOffset() {
        return 0;
    }

    @Override
    public int getYOffset() {
        // MaskView scales this by density, so at density 2 the caption sits 20 px below the
        // highlight.
        return 10;
    }
}
