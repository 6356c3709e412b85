/*
 * Adds selection, a frame and drag handles to label items. contains does the hit test on a touch:
 * it undoes the rotation, works out the handle areas and records whether the width or height
 * handle was hit. resize then uses those flags to change the label's size through scaleWidth and
 * scaleHeight, and subclasses refit their bounds in fitBounds. drawWithTransform draws the frame
 * and handles with the same translation and rotation as the content. contains and drawHandles both
 * rebuild the shared handleBounds.
 */
package com.ixsalia.print.selflabel.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ixsalia.print.selflabel.editor.util.DrawUtils;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.log.AppLogger;

public abstract class SelectableItemBase extends BaseItem implements SelectableItem {
  /**
   * Content size in item-local coordinates with its origin at location; subclasses set it in
   * fitBounds.
   */
  private RectF bounds = new RectF();
  private RectF handleBounds = new RectF();
    private boolean selected = false;
  private Bitmap scaleBitmap;
  /**
   * Set by the last contains call; scaleWidth and scaleHeight do nothing on an axis whose flag is
   * false.
   */
  private boolean widthScalable;
  private boolean heightScalable;
  private PointF localPoint = new PointF();
  private Paint borderPaint;

    public SelectableItemBase(Context context, LabelView labelView) {
    super(context, labelView);
    scaleBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_scale_width);
    borderPaint = new Paint();
  }

  // handle on the middle of the right edge
  @NonNull
    private RectF widthHandleRect(Bitmap thumb) {
        RectF rect = new RectF();
        float lineW = 0;
        if (!isDashedBorder()) {
          lineW = labelView.getScale() * 0.5f;
        }
        // The rect ends up exactly the thumb's size, centred vertically on handleBounds and
        // straddling its right edge; for a solid border it is shifted up and left by half a scale
        // unit.
        float offsetY = (handleBounds.height() - thumb.getHeight()) / 2;
        rect.right = handleBounds.right + thumb.getWidth() / 2 - lineW;
        rect.left = handleBounds.right - thumb.getWidth() / 2 - lineW;
        rect.top = handleBounds.top + offsetY - lineW;
        rect.bottom = handleBounds.bottom - offsetY - lineW;
        return rect;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean contains(float x, float y) {
        PointF location = getLocation();
        float dx = x - location.x;
        float dy = y - location.y;
        // undo the item's rotation so the touch point can be tested against unrotated bounds
        DrawUtils.rotatePoint(localPoint, -getRotation(), dx, dy, getPivotX() - getLocation().x, getPivotY() - getLocation().y);
        // At this point handleBounds equals the bare bounds, so the width handle rect below is
        // placed on the content's edge, not the padded one.
        handleBounds.set(bounds);
        float lineW = labelView.getScale() * 0.5f;
        RectF widthRect = widthHandleRect(scaleBitmap);
        handleBounds.left = (float) (handleBounds.left - (widthRect.width() / 2f + lineW));
        double padding = lineW * 1.2;
        handleBounds.top -= (double) widthRect.width() / 2 + padding;
        handleBounds.right += (double) widthRect.width() / 2 + padding;
        handleBounds.bottom += (double) widthRect.width() / 2 + padding;
        boolean contains = handleBounds.contains(localPoint.x, localPoint.y);
        RectF widthTouchRect = enlargeAroundCenter(widthRect);
        boolean isTouchingWidthHandler = widthTouchRect.contains(localPoint.x, localPoint.y);
        // Refreshed on every hit test; heightScalable is refreshed only when a second handle
        // exists, otherwise it keeps its last value, which starts false.
        widthScalable = isTouchingWidthHandler;
        if (hasSecondHandle()) {
          // Built after the padding above, so this handle sits on the grown bottom edge.
          RectF heightRect = heightHandleRect(scaleBitmap);
          RectF heightTouchRect = enlargeAroundCenter(heightRect);
          heightScalable = heightTouchRect.contains(localPoint.x, localPoint.y);
          AppLogger.INSTANCE.d("SelectableItemBase", "contains() called with: scaleHeight = [" + heightScalable + "]");

        }
        // && binds tighter than ||, so the height handle only counts when the item has one.
        if (contains || isTouchingWidthHandler || hasSecondHandle() && heightScalable) {
            this.selected = true;
        } else {
            this.selected = false;
        }
        return this.selected;
    }

    @Override
    public boolean isHeightScalable() {
    return heightScalable;
  }

  public void scaleHeight(float deltaY) {
    if (heightScalable) {
      float oldHeight = getTagLabel().height;
      // The delta is in view units and the height in label units, so it is divided by the scale; a
      // positive delta shrinks the item, e.g. height 50, delta 10, scale 2 gives 45.
      float newHeight = oldHeight - deltaY / labelView.getScale();
      Log.d("SelectableItemBase", "scaleHeight() called with: change height = [" + deltaY+"] oldHeight= ["+ oldHeight+"]  newHeight= [" + newHeight +"]");
      // The minimum is compared in label units; with min height 1 at scale 2 the new height has to
      // exceed 0.5, otherwise the step is dropped and the bounds stay as they were.
      if (newHeight > getMinHeight() / labelView.getScale()) {
        getTagLabel().height = newHeight;
      } else {
        return;
      }
      fitBounds(getBounds());
    }
  }

  public void scaleWidth(float deltaX) {
    if (widthScalable) {
      float oldWidth = getTagLabel().width;
      // Same conversion as in scaleHeight, e.g. width 100, delta -20, scale 2 gives 110.
      float newWidth = oldWidth - deltaX / labelView.getScale();
      if (newWidth > getMinWidth() / labelView.getScale()) {
        Log.d("SelectableItemBase", "scaleWidth() called with: change width = [" + deltaX+"] oldWidth= ["+ oldWidth+"]  newWidth= [" + newWidth +"]");
        getTagLabel().width = newWidth;
      } else {
        return;
      }
      fitBounds(getBounds());
    }
  }

  protected abstract void fitBounds(RectF bounds);

    public boolean isDashedBorder() {
    return true;
  }

    public boolean hasSecondHandle() {
    return false;
  }

    public RectF getBounds() {
        return bounds;
    }

    public boolean isSelected() {
    return selected;
  }

    @Override
    public void deselect2() {

  }

    void updateCenter() {
        // Centre of the bounds in view coordinates, e.g. location (10,10) with bounds 40 by 20
        // gives (30,20).
        setPivotX(getLocation().x + getBounds().width() / 2);
        setPivotY(getLocation().y + getBounds().height() / 2);
    }

    // a rect of twice the size with the same center, used as touch area
    public RectF enlargeAroundCenter(RectF srcRect) {
    // e.g. a 20 by 20 rect centred at (100,50) becomes (80,30,120,70).
    float cx = srcRect.centerX();
    float cy = srcRect.centerY();
    float w = srcRect.width() * 2;
    float h = srcRect.height() * 2;
    return new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
  }

    @Override
    public void setRotation(float rotation) {
        // Trace: old pivot (20,15), location (10,10), bounds 40 by 20; updateCenter gives (30,20),
        // move goes to (0,5), and setLocation shifts the pivot by (-10,-5) back to (20,15).
        float oldPivotX = getPivotX();
        float oldPivotY = getPivotY();
        super.setRotation(rotation);
        updateCenter();
        // shift the item so that the rotation center stays in place
        move(getLocation().x - (getPivotX() - oldPivotX), getLocation().y - (getPivotY() - oldPivotY));
    }

    @Override public boolean isWidthScalable() {
    return widthScalable;
  }

    @Override
    public void drawWithTransform(Canvas canvas) {
  	  canvas.save();
        PointF location = getLocation();
        canvas.translate(location.x, location.y);
      // Uses the same translate and rotate as draw, so the handles line up with the content.
      canvas.rotate(getRotation(), getPivotX() - getLocation().x, getPivotY() - getLocation().y );
        drawHandles(canvas);
        canvas.restore();
    }

  // handle on the middle of the bottom edge
  @NonNull
    private RectF heightHandleRect(Bitmap thumb) {
        RectF rect = new RectF();
        float lineW = 0;
        if (!isDashedBorder()) {
          lineW = labelView.getScale() * 0.5f;
        }
        // Centres the thumb horizontally on handleBounds and makes it straddle the bottom edge,
        // shifted up and left by lineW for a solid border.
        float offsetx = (handleBounds.width() - thumb.getWidth()) / 2;
        rect.right = handleBounds.right - offsetx - lineW;
        rect.left = handleBounds.left + offsetx - lineW;
        rect.top = handleBounds.bottom - thumb.getHeight() / 2 - lineW;
        rect.bottom = handleBounds.bottom + thumb.getHeight() / 2 - lineW;
        return rect;
    }

    /**
     * Overwrites handleBounds, which contains also uses, with the bounds grown by lineW on each
     * side.
     */
    private void drawHandles(Canvas canvas) {
        if (isSelected()) {
          handleBounds.set(getBounds());
          float scale = labelView.getScale();
          float lineW = scale * 0.5f;
          handleBounds.left = handleBounds.left - lineW;
          handleBounds.top = handleBounds.top - lineW;
          handleBounds.right = handleBounds.right + lineW;
          handleBounds.bottom = handleBounds.bottom + lineW;
          borderPaint.setColor(context.getResources().getColor(android.R.color.black));
          if (isDashedBorder()) {
            // Dashes are 0.4 scale units long, with gaps and stroke width of a quarter scale unit.
            DashPathEffect pathEffect = new DashPathEffect(new float[] {0.4f * scale, lineW*0.5f },0);
            borderPaint.setPathEffect(pathEffect);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(lineW*0.5f);
            canvas.drawRect(handleBounds, borderPaint);
          }
          RectF widthBitmapRect = widthHandleRect(scaleBitmap);
          Matrix matrix = new Matrix();
          int offsetX = scaleBitmap.getWidth() / 2;
          int offsetY = scaleBitmap.getHeight() / 2;
          // Centres the icon on the origin, turns it, then moves its centre onto the centre of the
          // handle rect; a turn of 0 leaves the width icon as drawn.
          matrix.postTranslate(-offsetX, -offsetY);
          matrix.postRotate(0);
          matrix.postTranslate(widthBitmapRect.left + offsetX, widthBitmapRect.top + offsetY);
          canvas.drawBitmap(scaleBitmap, matrix, borderPaint);
          if (hasSecondHandle()) {
            RectF heightBitmapRect = heightHandleRect(scaleBitmap);
            Matrix matrix2 = new Matrix();
            int heightOffsetX = scaleBitmap.getWidth() / 2;
            int heightOffsetY = scaleBitmap.getHeight() / 2;
            matrix2.postTranslate(-heightOffsetX, -heightOffsetY);
            // same icon turned for the vertical handle
            matrix2.postRotate(90);
            matrix2.postTranslate(heightBitmapRect.left + heightOffsetX, heightBitmapRect.top + heightOffsetY);
            canvas.drawBitmap(scaleBitmap, matrix2, borderPaint);

          }

        }
  }

  @Override
  public void resize(float dx, float dy) {
  	super.resize(dx, dy);
  	// map the drag onto the item's own axes
  	if (getRotation() == 0) {
    scaleWidth(dx);
    scaleHeight(dy);
  	} else if (getRotation() == 90) {
		scaleWidth(dy);
		scaleHeight(-dx);
    } else if (getRotation() == 180) {
		scaleWidth(-dx);
		scaleHeight(-dy);
    } else if (getRotation() == 270) {
		scaleWidth(-dy);
		scaleHeight(dx);
    }
  }

}
