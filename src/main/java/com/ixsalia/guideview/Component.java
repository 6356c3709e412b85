/*
 * Describes a caption shown beside a guide highlight: its view, which side of the highlight it
 * sits on, how it aligns along that side, and a dp offset.
 */
package com.ixsalia.guideview;

import android.view.LayoutInflater;
import android.view.View;

/**
 * 引导层上显示在高亮区域旁边的说明。
 */
public interface Component {
    /** 放在高亮区域的哪一侧 */
    int ANCHOR_LEFT = 1;
    int ANCHOR_TOP = 2;
    int ANCHOR_RIGHT = 3;
    int ANCHOR_BOTTOM = 4;

    /** 沿那一侧如何对齐 */
    int FIT_START = 10;
    int FIT_END = 20;
    int FIT_CENTER = 30;

    View getView(LayoutInflater inflater);

    int getAnchor();

    int getFitPosition();

    /** 额外偏移，单位 dp */
    int getXOffset();

    int getYOffset();
}
