/*
 * Shows a picture read from the template's directory, fitted into the label's width and height.
 * The picture's aspect ratio is kept unless a resize handle is active. Loading the label reloads
 * the file and recomputes the bounds and pivot, and the fitted size is written back to the label.
 */
package com.ixsalia.print.selflabel.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.ixsalia.print.selflabel.editor.util.DrawUtils;
import com.ixsalia.print.selflabel.editor.util.TemplateDirectories;
import com.ixsalia.print.selflabel.entity.TagLabel;

public class BitmapItem extends SelectableItemBase {
  Rect srcRect = new Rect();
  Rect dstRect = new Rect();
  @Nullable
    Bitmap bitmap;

    public BitmapItem(Context context, TagLabel tagLabel, LabelView labelView) {
    super(context, labelView);
    load(tagLabel);
    setMinWidth(1f);
    setMinHeight(1f);
  }

    protected void loadBitmap(String name) {
    String fullName = TemplateDirectories.getTemplateDir(labelView.getTemplate().tagTemplateID + "",
        context) + name;
    // BitmapFactory returns null when the file is missing or cannot be decoded; fitBounds then
    // leaves the bounds as they were and drawContent draws nothing.
    bitmap = BitmapFactory.decodeFile(fullName);
  }

    @Override
    protected void fitBounds(RectF bounds) {
    if (bitmap != null) {
      float height = getTagLabel().height * labelView.getScale();
      float width = getTagLabel().width * labelView.getScale();
      float scaleH = height / bitmap.getHeight();
      float scaleW = width / bitmap.getWidth();
      // e.g. a label of 100 by 50 at scale 2 gives a 200 by 100 box; with a 400 by 100 picture
      // that is scaleH 1, scaleW 0.5 and scale 0.5, so with no handle held the result is 200 by 50
      // and the label becomes 100 by 25.
      float scale = Math.min(scaleH,scaleW);
      // keep the aspect ratio unless a handle is being dragged
      if (!isWidthScalable()) {
        scaleW = scale;
      }
      if (!isHeightScalable()) {
        scaleH = scaleW;
      }
      float w = scaleH * bitmap.getWidth();
      getTagLabel().width = w / labelView.getScale();
      float h = scaleH * bitmap.getHeight();
      getTagLabel().height = h / labelView.getScale();
      // The source covers the whole picture and the destination the fitted size, so drawBitmap
      // scales it.
      srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
      dstRect.set(0,0, (int) w, (int) h);
      bounds.set(0,0, w, h);
    }
    }

    @Override
    public void scaleHeight(float deltaY) {
        super.scaleHeight(deltaY);
    }

    @Override
    public void scaleWidth(float deltaX) {
        super.scaleWidth(deltaX);
    }

  void reloadContent() {
    loadBitmap(getTagLabel().content);
    fitBounds(getBounds());
    // The pivot depends on the new bounds, so it is recomputed after fitBounds.
    updateCenter();
  }

    @Override
    public void load(TagLabel tagLabel) {
    super.load(tagLabel);
    reloadContent();
  }

    @Override
    protected void drawContent(Canvas canvas) {
        if (bitmap != null){
            canvas.drawBitmap(DrawUtils.convertBitmap(bitmap), srcRect, dstRect, null);
        }
  }

    @Override
    public void zoomIn() {

  }

    @Override
    public void zoomOut() {

  }

    @Override
    public boolean isDashedBorder() {
    return true;
  }

    @Override
    public boolean hasSecondHandle() {
    return true;
  }

}
