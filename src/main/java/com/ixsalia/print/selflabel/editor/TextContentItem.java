/*
 * Renders a label's text as wrapped lines within the label width, drawing each character at its
 * measured offset. Loading or refreshing builds the text from the label's format, title and
 * content, applies the bold, italic and underline bits and the alignment, then sets the font size
 * from a height in points. Each text or size change runs fitBounds, which rewraps the text and
 * sizes the bounds to the label width by the line count times the line height. zoomIn and zoomOut
 * step the font height through FontSizeProvider's list.
 */
package com.ixsalia.print.selflabel.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.R;
import com.ixsalia.print.selflabel.entity.TagLabel;
import com.ixsalia.print.selflabel.font.FontSizeProvider;

import java.util.ArrayList;
import java.util.List;

public class TextContentItem extends SelectableItemBase {
    public enum Align {
        ALIGN_LEFT,
        ALIGN_CENTER,
        ALIGN_RIGHT,
    }

    /**
     * Converts points to millimetres at 25.4/72 mm per point; TextBitmapItem uses it too.
     */
    public static float toMillimeters(double fontSize) {
        return pointsToMillimeters((float) fontSize);
    }

    private float leading;
    private String text;
    /**
     * 字体大小（像素）
     */
    private float fontSize;
    private List<String> lines = new ArrayList<>();
    private List<Integer> lineBreaks = new ArrayList<>();
    private Align alignment = Align.ALIGN_LEFT;
    private Paint paint;
    private float lineSpacing = 0;
    private float textScale = 1f;

    public TextContentItem(Context context, TagLabel tagLabel, LabelView labelView) {
        super(context, labelView);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(0.9f);
        paint.setColor(context.getResources().getColor(R.color.pos_text_black));
        load(tagLabel);
    }

    public void setText(String text) {
        this.text = text;
        fitBounds(getBounds());
    }

    public void setFontHeight(float newHeight) {
        newHeight = pointsToMillimeters(newHeight);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Points become millimetres, then pixels: 12 pt is about 4.23 mm, which gives a text size
        // near 33.9 px at scale 8.
        fontSize = newHeight * labelView.getScale();
        paint.setTextSize(fontSize);
        leading = fontSize - (fm.bottom - fm.descent + fm.ascent - fm.top);
        fitBounds(getBounds());
        updateCenter();
    }

    private static float pointsToMillimeters(float points) {
        return (float) (points * 25.4 / 72);
    }

    @Override
    public void refresh() {
        super.refresh();
        if(!TextUtils.isEmpty(getTagLabel().format)){
            // indexOf equals lastIndexOf when the format holds one %s or none, so content is then
            // the only argument; with two or more, title and content fill them.
            if (getTagLabel().format.indexOf("%s") == getTagLabel().format.lastIndexOf("%s")) {
                setText(String.format(getTagLabel().format, getTagLabel().content));
            } else {
                setText(String.format(getTagLabel().format, getTagLabel().titleLabel, getTagLabel().content));
            }
        }else{
            setText(getTagLabel().content);
        }
        applyFontStyle(getTagLabel().fontStyle);
        setAlignment(getTagLabel().align);
        setFontHeight(getTagLabel().fontHeight);
    }

    @Override
    public void zoomIn() {
        List<Float> sizes = FontSizeProvider.getInstance().getFontSizes();
        // A height not in the list gives index -1, so zoomIn jumps to the first size; at the last
        // size nothing changes.
        int currentIndex = sizes.indexOf(getTagLabel().fontHeight);
        int nextSize = currentIndex + 1;
        if (nextSize >= 0 && nextSize < sizes.size()) {
            getTagLabel().fontHeight = sizes.get(nextSize);
            setFontHeight(getTagLabel().fontHeight);
        }
    }

    @Override
    public void zoomOut() {
        List<Float> sizes = FontSizeProvider.getInstance().getFontSizes();
        // At the first size, or for a height not in the list, the index falls below 0 and the size
        // stays the same.
        int currentIndex = sizes.indexOf(getTagLabel().fontHeight);
        int nextSize = currentIndex - 1;
        if (nextSize >= 0 && nextSize < sizes.size()) {
            getTagLabel().fontHeight = sizes.get(nextSize);
            setFontHeight(getTagLabel().fontHeight);
        }
    }

    // 2: 粗体，4: 斜体，8: 下划线
    private void applyFontStyle(int fontStyle) {
        // Bits combine, so 6 gives bold plus italic; italic is produced by a -0.25 horizontal
        // skew.
        paint.setFakeBoldText((fontStyle & 2) != 0);
        paint.setUnderlineText((fontStyle & 8) != 0);
        paint.setTextSkewX((fontStyle & 4) != 0 ? -0.25f : 0);
    }

    @Override
    public void load(TagLabel tagLabel) {
        super.load(tagLabel);

        if(!TextUtils.isEmpty(getTagLabel().format)){
            if (getTagLabel().format.indexOf("%s") == getTagLabel().format.lastIndexOf("%s")) {
                // When both content and format contain the cached token string, that string is
                // removed from content before formatting.
                if (getTagLabel().content.contains(RootApplication.getCachedToken()) && getTagLabel().format.contains(RootApplication.getCachedToken())){
                    setText(String.format(getTagLabel().format, getTagLabel().content.replace(RootApplication.getCachedToken(),"")));
                }else{
                    setText(String.format(getTagLabel().format, getTagLabel().content));
                }
            } else {
                setText(String.format(getTagLabel().format, getTagLabel().titleLabel, getTagLabel().content));
            }
        }else{
            setText(getTagLabel().content);
        }

        applyFontStyle(tagLabel.fontStyle);
        setAlignment(tagLabel.align);
        setFontHeight(tagLabel.fontHeight);

    }

    @Override
    protected void drawContent(Canvas canvas) {
        float w = getTagLabel().width * labelView.getScale();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Free width is clamped at 0, so a line wider than the label is not shifted left.
            float xOffset = w - paint.measureText(line);
            if (xOffset < 0) {
                xOffset = 0;
            }
            float offsetX = 0;
            // Only lines whose index is in lineBreaks get aligned; wrapLines records only the last
            // line there, so earlier lines start at the left.
            if (lineBreaks.contains(i)) {
                if (alignment == Align.ALIGN_CENTER) {
                    offsetX += xOffset / 2;
                } else if (alignment == Align.ALIGN_RIGHT) {
                    offsetX += xOffset;
                }
            }
            for(int j = 0; j < line.length(); ++j){
                String currentChar = line.substring(j, j+1);
                // x is the width of the line's preceding characters plus the alignment offset plus
                // 0.3 of a scale unit; the baseline of line i is leading*(i+1) + lineSpacing*i.
                float textX = paint.measureText(line.substring(0,j)) +
                        offsetX + labelView.getScale() * 0.3f;
                float textY = leading * (i + 1) + lineSpacing * i;
                canvas.drawText(currentChar, textX, textY, paint);
                Log.d("TextContentControl",
                        "drawText() called with: text = [" + currentChar +
                                "], x = [" + textX + "], y = [" + textY + "], paint = [" + paint.getTextSize() + "]");
            }
            Log.d("TextContentControl", "drawText() called with: text = [ "+ " ]");
        }
    }

    private void setAlignment(int align) {
        switch (align) {
            case 0:
                alignment = Align.ALIGN_LEFT;
                break;
            case 1:
                alignment = Align.ALIGN_CENTER;
                break;
            case 2:
                alignment = Align.ALIGN_RIGHT;
                break;
            default:
                // Any value other than 0, 1 or 2 falls back to left alignment.
                alignment = Align.ALIGN_LEFT;
        }
    }

    private void wrapLines() {
        lines.clear();
        lineBreaks.clear();
        // Empty text still yields one line, so the bounds keep one line of height.
        if (text.length() == 0) {
            lines.add("\n");
        } else {
            // 每行预估能放下的字数
            int linePixel = 0;
            // One wide CJK character's width estimates how many characters fit per line and also
            // sets the minimum width; if even one does not fit, the label's stored width grows to
            // that character.
            float w = paint.measureText("中" );
            setMinWidth(w);
            if (w > getTagLabel().width * labelView.getScale()) {
                linePixel = 1;
                getTagLabel().width = w / labelView.getScale();
            } else {
                // For example, a 240 px wide label and a 30 px character give 8 characters per
                // line.
                linePixel = (int)((getTagLabel().width * labelView.getScale()) / w);

            }

            int startIndex = 0;

            // The first row takes the first linePixel characters without measuring. After that,
            // characters are added one at a time until the text measured from startIndex overflows
            // the width.
            StringBuilder currentRow = new StringBuilder(text.substring(0, Math.min(linePixel, text.length())));
            int i = linePixel;
            for (; i < text.length(); i++) {
                // On overflow the row is closed and the next row is seeded with the following
                // linePixel characters, skipping ahead; if no more than linePixel characters
                // remain, they become the last line and wrapping stops.
                if(paint.measureText(text.substring(startIndex, i + 1)) > getTagLabel().width * labelView.getScale()){
                    lines.add(currentRow.toString());
                    currentRow = new StringBuilder();
                    if (text.length() - i <= linePixel) {
                        lines.add(text.substring(i));
                        break;
                    }
                    currentRow.append(text.substring(i, i + linePixel));
                    startIndex = i;
                    i += linePixel-1;
                } else {
                    currentRow.append(text.charAt(i));
                }
            }
            if (currentRow.length() > 0) {
                lines.add(currentRow.toString());
            }
            lineBreaks.add(lines.size()-1);
            // With textScale 1 the spacing between lines is a fixed 5 px.
            lineSpacing = (leading) * (textScale - 1) + 5;
        }
    }

    @Override
    protected void fitBounds(RectF bounds) {
        wrapLines();
        // Height covers every line at leading plus spacing, so 3 lines with 30 px leading and 5 px
        // spacing give 105 px.
        bounds.set(0, 0, getTagLabel().width * labelView.getScale(), (leading + lineSpacing) * lines.size());
    }

}
