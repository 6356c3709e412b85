/*
 * Draws the outline of a rectangle that fills the item's bounds, sized from the label's width and
 * height in view units, with border thickness from the label.
 */
package com.ixsalia.print.selflabel.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixsalia.print.selflabel.entity.TagLabel;

public class RectItem extends SelectableItemBase {
    private final Paint paint = new Paint();


    public RectItem(Context context, TagLabel tagLabel, LabelView labelView) {
    super(context, labelView);
    paint.setStyle(Paint.Style.STROKE);
    paint.setAntiAlias(true);
    paint.setDither(true);
    load(tagLabel);
    // load comes first since updatePaint reads the label for the stroke width and bounds.
    updatePaint();
  }

  private void updatePaint() {
    // the border thickness is stored in fontHeight
    paint.setStrokeWidth(getTagLabel().fontHeight * labelView.getScale());
    fitBounds(getBounds());
    updateCenter();
  }

    @Override
    public void load(TagLabel tagLabel) {
    super.load(tagLabel);
  }

    @Override
    protected void fitBounds(RectF bounds) {
        bounds.set(0,0, getTagLabel().width * labelView.getScale(), getTagLabel().height * labelView.getScale());
  }

    @Override
    public void refresh() {
    super.refresh();
    updatePaint();
  }

    @Override
    protected void drawContent(Canvas canvas) {
        // The stroke is centred on the edge of the bounds, so half of it falls outside them.
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void zoomIn() {

  }

    @Override
    public void zoomOut() {

    }

    @Override
    public boolean isDashedBorder() {
    // With no dashed border, the selection frame is not drawn and both handles shift by half a
    // scale unit.
    return false;
  }

    @Override
    public boolean hasSecondHandle() {
    return true;
  }

}
