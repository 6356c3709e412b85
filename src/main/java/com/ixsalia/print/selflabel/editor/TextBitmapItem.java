/*
 * Draws a Code 128 barcode image sized from its label's millimetre width and height times the view
 * scale, with the label content written below it as a centred caption. The font height in points
 * becomes a text size and a leading value, and the bounds extend by that leading plus half a scale
 * unit so the caption fits. The barcode image is rebuilt on load, refresh and resize.
 */
package com.ixsalia.print.selflabel.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.ixsalia.db.R;
import com.ixsalia.print.selflabel.entity.TagLabel;
import com.ixsalia.util.BarcodeUtil;

public class TextBitmapItem extends BitmapItem {
    private Paint paint;
    private TextContentItem.Align alignment = TextContentItem.Align.ALIGN_CENTER;
    private float textLeading;

    public TextBitmapItem(Context context, TagLabel tagLabel, LabelView labelView) {
        super(context, tagLabel, labelView);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG  );

        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setSubpixelText(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(context.getResources().getColor(R.color.pos_text_black));
        setFontHeight(tagLabel.fontHeight);
    }

    @Override
    protected void loadBitmap(String content) {
        // The barcode is built from the label's content at width*scale by height*scale px, for
        // example 240x80 for 30x10 mm at scale 8.
        bitmap = BarcodeUtil.createCode128BitmapWithHints(context,
                getTagLabel().content,
                (int) (getTagLabel().width * labelView.getScale()),
                (int) (getTagLabel().height * labelView.getScale()),
                0.0f, false);
    }


    @Override
    public void scaleWidth(float deltaX) {
        super.scaleWidth(deltaX);
    }

    @Override
    protected void fitBounds(RectF bounds) {
        float dstH = getTagLabel().height * labelView.getScale();
        float dstW = getTagLabel().width * labelView.getScale();

        // srcRect is set only when a bitmap exists. dstRect and bounds are always set, and bounds
        // add leading plus half a scale unit below the barcode for the caption.
        if (bitmap!=null)
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        dstRect.set(0, 0, (int) dstW, (int) dstH);
        bounds.set(0, 0, dstW, dstH + textLeading + labelView.getScale() * 0.5f );
    }

    public void setFontHeight(float newHeight) {
        newHeight = TextContentItem.toMillimeters(newHeight);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textSize = newHeight * labelView.getScale();
        paint.setTextSize(textSize);
        // Leading is the text size minus the font's extra space above ascent and below descent.
        textLeading = textSize - (fm.bottom - fm.descent + fm.ascent - fm.top);
        fitBounds(getBounds());
        updateCenter();
    }

    @Override
    void reloadContent() {
            loadBitmap(getTagLabel().content);
    }

    @Override
    public void refresh() {
        super.refresh();
        setFontHeight(getTagLabel().fontHeight);
        reloadContent();
    }

    @Override
    public void resize(float dx, float dy) {
        super.resize(dx, dy);
        int w = (int) (getTagLabel().width * labelView.getScale());
        int h = (int) (getTagLabel().height * labelView.getScale());
        bitmap = BarcodeUtil.createCode128BitmapWithHints(context, getTagLabel().content, w, h, 0.0f, false);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        super.drawContent(canvas);

        RectF rect = getBounds();
        String text = getTagLabel().content;
        // Alignment is always centre here, so the caption starts at half the free width: 240 px
        // bounds and 100 px of text give x 70. The baseline sits below the barcode by leading plus
        // half a scale unit.
        float xOffset = rect.width() - paint.measureText(text);
        float offsetX = 0;
        if (alignment == TextContentItem.Align.ALIGN_CENTER) {
            offsetX += xOffset / 2;
        } else if (alignment == TextContentItem.Align.ALIGN_RIGHT) {
            offsetX += xOffset;
        }
        canvas.drawText(text, offsetX, dstRect.height() + textLeading + labelView.getScale() * 0.5f , paint);
    }
}
