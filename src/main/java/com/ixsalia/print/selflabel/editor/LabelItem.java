package com.ixsalia.print.selflabel.editor;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.ixsalia.print.selflabel.entity.TagLabel;

/**
 * One element drawn on a LabelView, backed by a TagLabel. Locations are view coordinates.
 */
public interface LabelItem {

    TagLabel getTagLabel();

    PointF getLocation();

    /**
     * Moves the item to the given absolute view location.
     */
    void move(float x, float y);

    /**
     * Drag distances in view pixels, as the gesture detector reports them.
     */
    void resize(float deltaX, float deltaY);

    void draw(Canvas canvas);

    /**
     * Drawn after the content, on top of it; plain items have nothing to add.
     */
    default void drawDecoration(Canvas canvas) {
    }

    /**
     * Reloads position and look from the TagLabel.
     */
    void refresh();

    void rotate90();

    void deselect();
}
