/*
 * Shows an editable label template as a custom Android view. setTemplate turns each TagLabel into
 * a drawable item and takes snapshot copies for hasChanges. onDraw paints a white page, then the
 * template background or a border, then the items, and touch gestures select, move or resize the
 * chosen item. Pixel sizes are template millimetres times scale, which defaults to 8 px per mm.
 * Mode 0 enables gestures and the border, while mode 2 (used by renderBitmap for offscreen output)
 * skips invalidation and the background and draws only printable items; setTemplate must run
 * before methods that dereference template.
 */
package com.ixsalia.print.selflabel.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.Nullable;

import com.ixsalia.print.gesture.GestureDetectorHelper;
import com.ixsalia.print.selflabel.editor.util.TemplateDirectories;
import com.ixsalia.print.selflabel.entity.TagLabel;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.selflabel.widget.RulerGuideLine;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.CollectionUtil;
import com.ixsalia.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LabelView extends View {
    private static String TAG = "LabelView";
    private int scale = 8;//mm -> px 的缩放因子

    private int bitmapWidth = 128;//背景图解码的目标宽度
    private int bitmapHeight = 128;//背景图解码的目标高度

    private TagTemplateEntity template;
    private Bitmap background;

    private List<LabelItem> items = new ArrayList<>();
    private GestureDetectorHelper gestureDetector;
    private Paint paint;
    private float touchX, touchY;

    /**
     * Item last hit by selectAt or added by addItem, null when nothing is selected; gesture
     * callbacks, zoom, rotate and move methods all act on it.
     */
    private SelectableItem selectedItem;

    @Nullable
    SelectionListener selectionListener;
    private boolean noSelection;
    /**
     * Snapshot built in setTemplate through TagLabel.toBuilder, compared position by position
     * against items in hasChanges.
     */
    private List<TagLabel> originalLabels = new ArrayList<>();
    private int mode = 0; // 为0时可编辑；为2时不刷新视图、不绘制背景，只绘制需要打印的内容
    /**
     * This constructor creates no gesture detector, so gestures never consume touches on a view
     * built this way.
     */
    public LabelView(Context context, int mode) {
        super(context, null);
        this.mode = mode;
        initPaint();
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LabelView, 0, 0);
        try {
            // Reads the first LabelView styleable attribute as mode, defaulting to 0; the finally
            // block recycles the TypedArray even if reading throws.
            mode = array.getInt(0, 0);
        } finally {
            array.recycle();
        }
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    public int getScale() {
        return scale;
    }

    private void initGestures(Context context, AttributeSet attrs) {
        parseAttributes(context, attrs);

        // Only editable mode gets a detector; in any other mode gestureDetector stays null and
        // dispatchTouchEvent falls back to default dispatch.
        if (mode == 0) {
            gestureDetector = new GestureDetectorHelper(getContext(), new GestureDetectorHelper.GestureCallback() {

                @Override
                public void onScrollEnd(MotionEvent e) {
                    super.onScrollEnd(e);
                    if (selectedItem != null) {
                        Log.d(TAG, "onScrollEnd() called with: isScaleWidth = [" +
                                selectedItem.isWidthScalable() + "]");
                        // Ending a drag hands the selected item to deselect2, but the reference
                        // stays in selectedItem.
                        selectedItem.deselect2();
                    }
                }


                @Override
                public boolean onDown(MotionEvent e) {
                    // Every touch-down hit-tests first, so a following drag acts on the item under
                    // the finger when the drag started.
                    selectAt(e.getX(), e.getY());
                    return super.onDown(e);
                }


                /**
                 * @param distanceX   X轴滑动距离px
                 * @param distanceY   Y轴滑动距离px
                 */
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    super.onScroll(e1, e2, distanceX, distanceY);
                    if (selectedItem != null) {
                        Log.d(TAG, "onScroll() called with: isScaleWidth = [" +
                                selectedItem.isWidthScalable() + "]");
                        // An item in width or height scaling state is resized; otherwise it is
                        // moved. Scroll distances are previous minus current position, so
                        // subtracting them makes the item follow the finger: a 5 px drag right
                        // gives distanceX -5, and x grows by 5.
                        if (selectedItem.isWidthScalable() ||
                                selectedItem.isHeightScalable()) {
                            selectedItem.resize(distanceX, distanceY);
                        } else {
                            selectedItem.move(selectedItem.getLocation().x - distanceX,
                                    selectedItem.getLocation().y - distanceY);
                        }
                        invalidateView();
                        return true;
                    }
                    // Returning false with no selection lets the event continue to default
                    // handling.
                    return false;
                }
            });
        }
    }

    public LabelView(Context context) {
        this(context, null);
    }

    public LabelView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestures(context, attrs);
        initPaint();
    }

    public interface SelectionListener {
        void onSelectionChanged(@Nullable SelectableItem control, boolean isChange);
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public SelectableItem getSelectedItem() {
        return selectedItem;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The short-circuit keeps gestureDetector untouched when mode is not 0 or no detector
        // exists; unconsumed events go through View's normal dispatch.
        boolean consumed = ((mode == 0) && gestureDetector != null && gestureDetector.onTouchEvent(ev));
        Log.d(TAG, "dispatchTouchEvent() called with: consumed = [" + consumed + "]");
        return consumed || super.dispatchTouchEvent(ev);
    }

    public void loadBackground(@NotNull String urlString) {
        // Decodes the whole file at full size, with no sampling, from the directory of the current
        // template's ID; template must already be set.
        background = BitmapFactory.decodeFile(TemplateDirectories.getTemplateDir(template.tagTemplateID + "", getContext()) + urlString);
    }

    public TagTemplateEntity getTemplate() {
        return template;
    }

    public boolean hasChanges() {
        // A count difference means a change; otherwise labels are compared pairwise by toString,
        // so reordering items also counts as a change.
        if (originalLabels.size() != items.size()) {
            return true;
        }
        for (int i = 0; i < originalLabels.size(); i++) {
            if (!StringUtils.isEqual(originalLabels.get(i).toString(), items.get(i).getTagLabel().toString())) {
                return true;
            }
        }
        return false;
    }

    public List<LabelItem> getItems() {
        return items;
    }

    public boolean isNoSelection() {
        return noSelection;
    }

    public void invalidateView() {
        // Print mode requests no redraw; otherwise invalidate is used on the main thread and
        // postInvalidate from other threads, because invalidate must be called on the UI thread.
        if (mode == 2) {
            return;
        } else {
            if (Looper.myLooper() == Looper.getMainLooper())
                invalidate();
            else
                postInvalidate();
        }
    }

    public void removeByName(@NotNull String itemLabelName) {

        // Removes every item whose label name equals the argument. template.labelList is left as
        // it is, and syncLabelList rebuilds it from items.
        CollectionUtil.removeMatching(items, item -> StringUtils.isEqual(item.getTagLabel().labelName, itemLabelName));
        // Selection is cleared even if nothing matched, and the listener gets (null, false).
        selectedItem = null;
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(null, false);
        }
        invalidateView();
    }

    public void refreshItems() {
        for (LabelItem item : items) {
            item.refresh();
        }
        invalidateView();
    }

    public void updateSelectedItem() {
        if (selectedItem != null) {
            // Rotates the selected item by 90 degrees through rotate90; with no selection only a
            // redraw is requested.
            selectedItem.rotate90();
        }
        invalidateView();
    }

    public void syncLabelList() {
        // Replaces the template's label list with the current items' labels in item order, so
        // additions, removals and reordering reach the template.
        template.labelList.clear();
        for (LabelItem item : items) {
            template.labelList.add(item.getTagLabel());
        }
    }

    public void zoomInSelected() {
        if (selectedItem != null) {
            selectedItem.zoomIn();
        }
        invalidateView();
    }

    public void zoomOutSelected() {
        if (selectedItem != null) {
            selectedItem.zoomOut();
        }
        invalidateView();
    }


    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(getResources().getColor(android.R.color.white));

        if (template != null) {
            // 画模板的背景
            if (mode != 2) {
                // The background is decoded on the first draw after rebuildItems cleared it,
                // sampled toward 128x128, then stretched over the template's full pixel size.
                if (background == null && template.background != null) {
                    background = decodeScaled(
                            TemplateDirectories.getTemplateDir(template.tagTemplateID + "", getContext()) + template.background,
                            bitmapWidth, bitmapHeight);
                }
                if (background != null) {
                    android.graphics.Rect src = new android.graphics.Rect(0, 0, background.getWidth(), background.getHeight());
                    android.graphics.Rect dst = new android.graphics.Rect(0, 0, template.sizeWidth * getScale(), template.sizeHigh * getScale());
                    canvas.drawBitmap(background, src, dst, null);
                } else if (mode == 0) {
                    drawBorder(canvas);
                }
            }

            // Items are drawn in every mode once a template exists; mode 2 skips only the
            // background block above.
            drawItems(canvas);
        }
    }

    private Bitmap decodeScaled(String filename, int w, int h) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills width and height into options, with no pixels, so
        // calculateSampleSize can pick a factor before the real decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateSampleSize(options, w, h);
        options.inJustDecodeBounds = false;
        // RGB_565 stores 2 bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * Returns a power of two. For 1024x768 into 128x128 the dimensions are halved to 512x384. Both
     * exceed 128 at divisor 1, giving 2; at 2 they are 256 and 192, giving 4; at 4 the width is
     * 128, which is not over 128. So 4 is returned and the image decodes at 256x192.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int w, int h) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        if (width > w || height > h) {
            width /= 2;
            height /= 2;
            while (width / inSampleSize > w
                    && height / inSampleSize > h) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    private void drawItems(Canvas canvas) {
        for (LabelItem item : items) {
            // When rendering for print, labels whose isPrint is false are skipped; each item's
            // decoration is drawn over its content.
            if (mode == 2 && !item.getTagLabel().isPrint) {
                continue;
            }
            item.draw(canvas);
            item.drawDecoration(canvas);
        }
    }

    // 画模板的右边线和底边线
    private void drawBorder(Canvas canvas) {
        // Edges sit at width*scale and height*scale, for example x 320 and y 240 for a 40x30 mm
        // template at scale 8.
        canvas.drawLine(template.sizeWidth * getScale(), 0, template.sizeWidth * getScale(), template.sizeHigh * getScale(), paint);
        canvas.drawLine(0, template.sizeHigh * getScale(), template.sizeWidth * getScale(), template.sizeHigh * getScale(), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewParent parent = getParent();
        // Inside a RulerGuideLine the view spans the ruler's range. Otherwise it takes the
        // template size, and with no template a 40x30 mm default, which is 320x240 px at scale 8.
        if (parent != null && parent instanceof RulerGuideLine) {
            RulerGuideLine rulerGuideLine = (RulerGuideLine) parent;
            setMeasuredDimension((rulerGuideLine.getMaxX() - rulerGuideLine.getMinX()) * getScale(),
                    (rulerGuideLine.getMaxY() - rulerGuideLine.getMinY()) * getScale());
        } else if (template != null) {
            setMeasuredDimension(template.sizeWidth * getScale(), template.sizeHigh * getScale());
        } else {
            setMeasuredDimension(40 * getScale(), 30 * getScale());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent() called with: event = [" + event + "]");
        return super.onTouchEvent(event);
    }

    public Bitmap renderBitmap(int mode) {
        // The passed mode stays in the field after this call, so rendering with 2 also stops later
        // invalidation and gesture handling.
        this.mode = mode;
        long t = System.currentTimeMillis();
        // The bitmap is sized from template millimetres times scale and filled by calling onDraw
        // directly, so the view's laid-out size does not matter.
        Bitmap bitmap = Bitmap.createBitmap(template.sizeWidth * getScale(), template.sizeHigh * getScale(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        onDraw(canvas);
        if (mode == 2 && template.gapType.paperType == 2) {
            /*
             * 裁掉缝隙部分
             *      1. 计算去掉缝隙后的高度
             *      2. 根据缝隙线的位置求出裁剪的起始坐标
             *      3. 起始坐标加高度超出图片时从 0 开始
             *      4. 对图片进行切割
             */
            // 1. 计算去掉缝隙后的高度
            int h = bitmap.getHeight() - template.gapType.gapHeight * getScale();
            // 2. 根据缝隙线的位置求出裁剪的起始坐标
            int y = (template.gapType.gapLinePotion == 0) ? 0
                    : (template.gapType.gapLinePotion == 1) ? template.gapType.gapHeight * getScale()
                    : template.gapType.gapHeight * getScale() / 2;
            // 3. 起始坐标加高度超出图片时从 0 开始
            y = (y + h > bitmap.getHeight()) ? 0 : y;
            // Example: a 40 mm high template at scale 8 is 320 px and a 2 mm gap is 16 px, so h is
            // 304. y is 0, 16 or 8 for gapLinePotion 0, 1 or any other value, and 16 + 304 stays
            // within 320.
            try {
                // 4. 对图片进行切割
                Bitmap cropped = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), h);
                // The full bitmap is recycled only after the cropped copy exists; if cropping
                // throws, null is returned, so callers must handle null.
                bitmap.recycle();
                return cropped;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            Log.i("loadBitmapFromView", "生成Bitmap耗时  " + ((System.currentTimeMillis() - t)));
            return bitmap;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setTemplate(TagTemplateEntity template) {
        // Items are rebuilt and the snapshot is retaken from them, so hasChanges reports false
        // right after this call.
        this.template = template;
        rebuildItems();
        originalLabels.clear();
        for (LabelItem item : getItems()) {
            TagLabel tagLabel = item.getTagLabel();
            originalLabels.add(new TagLabel(TagLabel.toBuilder(tagLabel)));
        }
    }

    public void selectAt(float x, float y) {
        boolean selected = false;
        touchX = x;
        touchY = y;
        // Walks from last to first, so the item drawn on top wins where items overlap. The
        // previous selection is marked unselected before each hit test, but this method does not
        // set the new item's selected flag.
        for (int i = items.size() - 1; i >= 0; i--) {
            LabelItem item = items.get(i);
            if (item != null && item instanceof SelectableItem) {
                if (selectedItem != null) {
                    selectedItem.setSelected(false);
                }
                if (((SelectableItemBase) item).contains(touchX, touchY)) {
                    selectedItem = (SelectableItem) item;
                    Log.i(TAG, "onSingleTapUp:选中  " + selectedItem.getTagLabel().content);
                    selected = true;
                    noSelection = false;
                    break;
                }
            }
        }
        // A miss clears the selection and the listener gets (null, false); a hit gives (item,
        // true).
        if (!selected) {
            noSelection = true;
            selectedItem = null;
        }

        invalidateView();
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedItem, selected);
        }
    }

    public void moveSelected(int direction) {
        if (selectedItem != null) {
            // step is scale/5 but at least 1, so 1 px at scale 8. The offset is subtracted from
            // the location: direction 0 lowers x, 1 raises x, 2 lowers y and 3 raises y, and other
            // values leave the item still.
            int step = Math.max(1, getScale() / 5);
            int xa = 0, ya = 0;
            // 0、1 为水平方向，2、3 为垂直方向
            switch (direction) {
                case 0:
                    xa = step;
                    break;
                case 1:
                    xa = -step;
                    break;
                case 2:
                    ya = step;
                    break;
                case 3:
                    ya = -step;
                    break;
            }
            selectedItem.move(selectedItem.getLocation().x - xa, selectedItem.getLocation().y - ya);
            invalidateView();
        }
    }

    public void addItem(LabelItem item) {

        // The new item becomes the selection and must be a SelectableItem, or the cast throws; its
        // label is appended to both the template list and items.
        if (selectedItem != null) {
            selectedItem.setSelected(false);
        }
        template.labelList.add(item.getTagLabel());
        items.add(item);

        selectedItem = (SelectableItem) item;
        selectedItem.setSelected(true);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedItem, true);
        }
        invalidateView();
    }

    public void removeItem(LabelItem item) {

        // An item not in the list is ignored. On removal its label also leaves the template list,
        // and the listener gets (null, true).
        if (!items.remove(item))
            return;
        template.labelList.remove(item.getTagLabel());
        item.deselect();

        selectedItem = null;
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedItem, true);
        }
        invalidateView();
    }

    public void rebuildItems() {
        // Clearing background makes onDraw decode the new template's image; the selection is
        // dropped because the old items are discarded.
        background = null;
        selectedItem = null;
        items.clear();
        for (TagLabel labelItem : template.labelList) {
            SelectableItemBase item;
            // itemsType picks the item class, with BARCODE making a TextBitmapItem. Any string
            // other than the five throws IllegalArgumentException, and a null type throws
            // NullPointerException from the string switch.
            switch (labelItem.itemsType) {
                case "TEXT":
                    item = new TextContentItem(getContext(), labelItem, this);
                    break;
                case "BARCODE":
                    item = new TextBitmapItem(getContext(), labelItem, this);
                    break;
                case "IMAGE":
                    item = new BitmapItem(getContext(), labelItem, this);
                    break;
                case "RECTANGLE":
                    item = new RectItem(getContext(), labelItem, this);
                    break;
                case "LINE":
                    item = new LineItem(getContext(), labelItem, this);
                    break;
                default:
                    throw new IllegalArgumentException("unknown ILabelItem type ");
            }
            items.add(item);

        }
        invalidateView();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
