package com.ixsalia.print.selflabel.editor;

import android.graphics.Canvas;

/**
 * A label item the user can select, drag by its handles and zoom.
 */
public interface SelectableItem extends LabelItem {

    void setSelected(boolean selected);

    /**
     * True while the last touch-down hit the width handle.
     */
    boolean isWidthScalable();

    /**
     * True while the last touch-down hit the height handle.
     */
    boolean isHeightScalable();

    /**
     * Called when a drag ends.
     */
    void deselect2();

    /**
     * Draws the selection border and handles with the item's own translation and rotation.
     */
    void drawWithTransform(Canvas canvas);

    void zoomIn();

    void zoomOut();

    /**
     * The selection decoration of a selectable item is its border and handles.
     */
    @Override
    default void drawDecoration(Canvas canvas) {
        drawWithTransform(canvas);
    }
}
