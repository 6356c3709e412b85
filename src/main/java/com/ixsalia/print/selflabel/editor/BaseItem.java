/*
 * Gives every label item a position, rotation and rotation pivot in view coordinates, and writes
 * position and rotation back into its TagLabel in unscaled units. load seeds this state from the
 * label and must come before setLocation or setRotation, which write to the label. draw translates
 * to the location and rotates about the pivot before handing off to drawContent in the subclass.
 */
package com.ixsalia.print.selflabel.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.Log;

import com.ixsalia.print.selflabel.entity.TagLabel;

public abstract class BaseItem implements LabelItem {
    protected LabelView labelView;
    private float rotation;
    private TagLabel tagLabel;
    protected Context context;
    /**
     * Top-left of the item in view coordinates, the same object that draw and setLocation read and
     * change.
     */
    private PointF location = new PointF();
    private float minHeight;
    private float minWidth;
    /**
     * The pivot is in view coordinates, not relative to location, so it has to be shifted whenever
     * the item moves.
     */
    private float pivotX;
    private float pivotY;

    public BaseItem(Context context, LabelView labelView) {
        this.context = context;
        this.labelView = labelView;
    }

    public void load(TagLabel tagLabel) {
        this.tagLabel = tagLabel;
        this.rotation = tagLabel.rotation;
        // Converts from label units to view units, e.g. label x 5 at scale 2 gives 10; the pivot
        // is left alone here, so subclasses reset it afterwards.
        setLocation(tagLabel.x * labelView.getScale(), tagLabel.y * labelView.getScale(),false);
    }

    @Override
    public void move(float x, float y) {
        setLocation(x, y,true);
    }

    @Override
    public void resize(float deltaX, float deltaY) {
    }

    @Override
    public TagLabel getTagLabel() {
        return tagLabel;
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep this item's translation and rotation from carrying over to later
        // drawing on the same canvas.
        canvas.save();
        location = getLocation();
        canvas.translate(location.x, location.y);
        // pivot is kept in view coordinates, rotate around it relative to the translated origin
        float px = pivotX - location.x;
        float py = pivotY - location.y;
        Log.d("BaseItem", "draw() called with: rotate = [" + rotation + "]-px[" + px+"]-py["+py + "]");
        canvas.rotate(rotation,px,py);
        drawContent(canvas);
        canvas.restore();
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public float getRotation() {
        return rotation;
    }

    @Override
    public PointF getLocation() {
        return location;
    }

    public float getMinHeight() {
        return minHeight;
    }

    public float getMinWidth() {
        return minWidth;
    }

    LabelView getLabelView() {
        return labelView;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    @Override
    public void refresh() {
        // Re-reading the label picks up a changed view scale, since location is derived from the
        // label values times the scale.
        load(tagLabel);
    }

    public void setMinHeight(float minHeight) {
        this.minHeight = minHeight;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
    }

    @Override
    public void rotate90() {
        float rotation = getRotation();
        rotation +=90;
        // Only an exact 360 wraps, so 270 steps to 0 and the cycle stays 0, 90, 180, 270.
        setRotation(rotation == 360? 0f:rotation);
    }

    /**
     * Expects load to have run first, because the label is written here. x and y are absolute
     * view coordinates.
     */
    public void setLocation(float x, float y,boolean updatePivot) {
        // The offset has to be taken before location is overwritten, because it is what moves the
        // pivot along.
        float distanceX = x - this.location.x;
        float distanceY = y - this.location.y;
        this.location.x = x;
        this.location.y = y;
        // the label stores its position unscaled
        tagLabel.x = this.location.x / getLabelView().getScale();
        tagLabel.y = this.location.y / getLabelView().getScale();
        if (updatePivot){
            // e.g. moving from (10,10) to (15,12) shifts the pivot by (5,2), and at scale 2 the
            // label stores x 7.5 and y 6.
            pivotX += distanceX;
            pivotY += distanceY;
            Log.d("BaseItem", "setLocation() called with changePivot: mPivotX = [" + pivotX+"],mPivotY = "+"[" + pivotY+"], diffX = ["+  distanceX+"]--diffY = [" +distanceY +"]");
        }

    }

    @Override
    public void deselect() {
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        tagLabel.rotation = this.rotation;
    }

    protected abstract void drawContent(Canvas canvas);
}
