/*
 * Draws a horizontal line across the item's width along its top edge, with thickness taken from
 * the label and scaled to the view. The bounds come straight from the label's width and height.
 */
package com.ixsalia.print.selflabel.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixsalia.print.selflabel.entity.TagLabel;

public class LineItem extends SelectableItemBase {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineItem(Context context, TagLabel tagLabel, LabelView labelView) {
    super(context, labelView);
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    paint.setDither(true);
    // load has to run first because updatePaint reads the label.
    load(tagLabel);
    updatePaint();

  }

  private void updatePaint() {
    // the line thickness is stored in fontHeight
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
    // After the reload, the stroke width, bounds and pivot are rebuilt from the label at the
    // current scale.
    updatePaint();
  }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawLine(0,0, getTagLabel().width * labelView.getScale(), 0, paint);
    }

    @Override
    public void zoomIn() {

  }

    @Override
    public void zoomOut() {

    }
}
