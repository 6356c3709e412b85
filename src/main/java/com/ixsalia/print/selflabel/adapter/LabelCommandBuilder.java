/*
 * Turns a label template into printer command bytes, encoding each command string as GB18030.
 * buildBytes picks between two bitmap routes, buildLabelBytes and buildPrintBytes, which size the
 * label from the template, optionally turn the bitmap 180 degrees, draw it at the origin and end
 * with a PRINT for the configured copies. buildTextOnlyBytes instead emits TEXT and BARCODE
 * commands for each template label that the injected ItemCheckFilter accepts. Every builder first
 * calls applyTemplateSize, which writes the size, gap and margin fields that the later steps read.
 * Those fields live on the instance, so values from one template carry into the next call wherever
 * the new template leaves them at zero.
 */
package com.ixsalia.print.selflabel.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.model.tspl.TsplCommands;
import com.ixsalia.print.selflabel.editor.util.BitmapRotator;
import com.ixsalia.print.selflabel.entity.TagLabel;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.selflabel.entity.TagTemplateItemCheckEntity;
import com.ixsalia.print.util.ByteArrayBuffer;
import com.ixsalia.print.util.PrintTableUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 根据标签模板生成打印指令。
 *
 */
public class LabelCommandBuilder {

    /**
     * Label size passed to SIZE; appendTextLabel multiplies the width by 8 to get the full
     * horizontal extent in the same units as a label's x.
     */
    private int labelWidth = 40;
    private int labelHeight = 30;
    /**
     * With rotate == 1 the bitmap builders turn the image 180 degrees; buildTextOnlyBytes passes
     * the value straight to DIRECTION. copies becomes the second PRINT argument.
     */
    public int rotate = 1;
    public int copies = 1;

    /**
     * Horizontal margins for text placement; applyTemplateSize raises both to 16 once the width
     * exceeds 40 and never lowers them again.
     */
    private int marginLeft = 10;
    private int marginRight = 10;
    private int textOffset = 5;

    private static String encoding = "GB18030";
    /**
     * Gap or black-mark height, replaced by the template's gapType when one is set.
     */
    private int gapHeight = 2;

    /**
     * Asked once per template item in appendItems; a rejected item prints none of its labels.
     */
    private ItemCheckFilter itemFilter;

    public LabelCommandBuilder(ItemCheckFilter filter) {
        this.itemFilter = filter;
    }

    /**
     * Zero template sizes keep the current values, so a width of 0 leaves 40 on a fresh builder. A
     * width of 50 also moves both margins to 16.
     */
    private void applyTemplateSize(TagTemplateEntity template) {
        if (template.sizeWidth != 0) {
            labelWidth = template.sizeWidth;
        }
        if (template.sizeHigh != 0) {
            labelHeight = template.sizeHigh;
        }
        if (template.gapType != null) {
            gapHeight = template.gapType.gapHeight;
        }
        if (labelWidth > 40){
            marginLeft = marginRight = 16;
        }
    }

    /**
     * Paper type comes from gapType when present, else from the template. Type 0 sends SIZE plus
     * GAP gapHeight, type 1 sends a zero gap, and type 2 shrinks the height by the mark and sends
     * BLINE. For example, height 30 with gap 2 gives SIZE 40,28 and BLINE 2 mm. Any other type
     * appends nothing.
     */
    private void appendSizeSetup(TagTemplateEntity template, ByteArrayBuffer buffer) {
        int paperType = template.gapType == null ? template.paperType : template.gapType.paperType;
        switch (paperType) {
            case 0:
                buffer.append(PrintTableUtil.getBytes(
                        TsplCommands.size(labelWidth, labelHeight), encoding));
                buffer.append(PrintTableUtil.getBytes(
                        TsplCommands.gap(gapHeight, 0), encoding));
                break;
            case 1:
                buffer.append(PrintTableUtil.getBytes(
                        TsplCommands.size(labelWidth, labelHeight), encoding));
                buffer.append(PrintTableUtil.getBytes(
                        TsplCommands.gap(0, 0), encoding));
                break;
            case 2:
                buffer.append(PrintTableUtil.getBytes(
                        TsplCommands.size(labelWidth, labelHeight - gapHeight), encoding));
                buffer.append(PrintTableUtil.getBytes(
                        String.format("BLINE %d mm,0 mm\r\n", gapHeight), encoding));
                break;
        }
    }

    /**
     * A null info or print type 0 takes the label route; any other print type takes
     * buildPrintBytes.
     */
    public byte[] buildBytes(TagTemplateEntity template, Bitmap bitmap, PrinterInfo info) {
        if (info != null) {
            if (info.getPrintType() == 0) {
                return buildLabelBytes(template, bitmap);
            } else {
                return buildPrintBytes(template, bitmap);
            }
        } else {
            return buildLabelBytes(template, bitmap);
        }
    }

    /**
     * Sequence is begin, size and gap, DIRECTION 0, reset, bitmap, PRINT. Whatever bitmap is held
     * at the end, rotated or not, is recycled in finally, so the caller cannot draw with it
     * afterwards when rotation is off.
     */
    public byte[] buildLabelBytes(TagTemplateEntity template, Bitmap bitmap) {
        applyTemplateSize(template);
        ByteArrayBuffer buffer = new ByteArrayBuffer(4 * 1024);
        try {
            buffer.append(TsplCommands.begin().getBytes(encoding));
            appendSizeSetup(template, buffer);
            buffer.append(PrintTableUtil.getBytes(TsplCommands.direction(0), encoding));
            buffer.append(PrintTableUtil.getBytes(TsplCommands.reset(), encoding));

            if (rotate == 1) {
                bitmap = BitmapRotator.rotate(bitmap, 180);
            }
            if(bitmap!=null) {
                buffer.append(TsplCommands.bitmap(0, 0, 0, bitmap));
            }
            buffer.append(PrintTableUtil.getBytes(TsplCommands.print(1, copies), encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if ( bitmap != null) {
                bitmap.recycle();
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Sends reset twice instead of begin, uses appendGapSetup, and adds CRLF after the bitmap.
     * appendGapSetup reads template.gapType without a null check. Because every Exception is
     * caught, such a failure returns only the commands built before it.
     */
    public byte[] buildPrintBytes(TagTemplateEntity template, Bitmap bitmap) {
        applyTemplateSize(template);
        ByteArrayBuffer buffer = new ByteArrayBuffer(4 * 1024);
        try {
            buffer.append(PrintTableUtil.getBytes(TsplCommands.reset(), encoding));
            buffer.append(PrintTableUtil.getBytes(TsplCommands.reset(), encoding));
            appendGapSetup(template, buffer);
            buffer.append(PrintTableUtil.getBytes(TsplCommands.direction(0), encoding));

            if (rotate == 1) {
                bitmap = BitmapRotator.rotate(bitmap, 180);
            }
            if(bitmap!=null) {
                buffer.append(TsplCommands.bitmap(0, 0, 0, bitmap));
                buffer.append("\r\n".getBytes());
            }
            buffer.append(PrintTableUtil.getBytes(
                    String.format("PRINT %d,%d\r\n", 1, copies),
                    encoding));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return buffer.toByteArray();
    }

    /**
     * No bitmap is involved; rotation reaches the printer through DIRECTION rotate instead of
     * turning an image.
     */
    public byte[] buildTextOnlyBytes(TagTemplateEntity template) {
        applyTemplateSize(template);
        ByteArrayBuffer buffer = new ByteArrayBuffer(4 * 1024);
        try {
            buffer.append(TsplCommands.begin().getBytes(encoding));
            appendSizeSetup(template, buffer);
            buffer.append(PrintTableUtil.getBytes(TsplCommands.direction(rotate), encoding));
            buffer.append(PrintTableUtil.getBytes(TsplCommands.reset(), encoding));

            appendItems(template, buffer);
            buffer.append(PrintTableUtil.getBytes(TsplCommands.print(1, copies), encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return buffer.toByteArray();
    }

    /**
     * Matches appendSizeSetup except that it requires gapType, and type 2 sends GAP 2 with an
     * offset of labelHeight - gapHeight rather than BLINE. For example, height 30 with gap 2 gives
     * GAP 2,28.
     */
    private void appendGapSetup(TagTemplateEntity template, ByteArrayBuffer buffer) {
        int paperType = template.gapType.paperType;
        switch (paperType) {
            case 0:
                buffer.append(PrintTableUtil.getBytes(
                        TsplCommands.size(labelWidth, labelHeight), encoding));
                buffer.append(PrintTableUtil.getBytes(
                        TsplCommands.gap(gapHeight, 0), encoding));
                break;
            case 1:
                buffer.append(PrintTableUtil.getBytes(
                        TsplCommands.size(labelWidth, labelHeight), encoding));
                buffer.append(PrintTableUtil.getBytes(
                        TsplCommands.gap(0, 0), encoding));
                break;
            case 2:
                buffer.append(PrintTableUtil.getBytes(
                        TsplCommands.size(labelWidth, labelHeight - gapHeight), encoding));
                buffer.append(PrintTableUtil.getBytes(
                        TsplCommands.gap(2,
                                labelHeight - gapHeight), encoding));
                break;
        }
    }

    /**
     * A label prints only when its item is accepted, it is marked isPrint, and it is not
     * onlyPreview. Density 8 acts as the baseline: any other density is set before the label and
     * reset to 8 after it. Only TEXT and BARCODE types emit drawing commands.
     */
    private void appendItems(TagTemplateEntity template, ByteArrayBuffer buffer) {
        List<TagTemplateItemCheckEntity> items = template.getTotalTagTemplateItemCheckEntity();
        for (TagTemplateItemCheckEntity item : items) {
            boolean accept = itemFilter.accept(item);

            List<TagLabel> labels = item.labelList;
            for (TagLabel label : labels) {
                String type = label.itemsType;
                if (accept && label.isPrint && !label.onlyPreview) {
                    if (buffer != null && label.density != 8) {
                        buffer.append(PrintTableUtil.getBytes(TsplCommands.density(label.density), encoding));
                    }
                    if ("TEXT".equals(type)) {
                        appendTextLabel(label, buffer);
                    } else if ("BARCODE".equals(type)) {
                        appendBarcode(label, buffer);
                    }
                    if (buffer != null && label.density != 8) {
                        buffer.append(PrintTableUtil.getBytes(TsplCommands.density(8), encoding));
                    }
                }
            }
        }
    }

    /**
     * Content is first run through label.format. One glyph takes fontRate = 24 * xM units for two
     * text-length units, and x is clamped to at least marginLeft. The return value is 30 plus 30
     * per emitted line for multiline left-aligned text, and 30 otherwise; appendItems ignores it.
     */
    private int appendTextLabel(TagLabel label, ByteArrayBuffer buffer) {
        String str = String.format(label.format, label.content);
        int lineHeight = 30;
        int x = (int) label.x;
        int y = (int) label.y;
        int textLength = PrintTableUtil.getTextLength(str);
        int fontRate;
        if (label.xM == 1) {
            fontRate = 24;
        } else {
            fontRate = 24 * label.xM;
        }
        int maxWidth = 0;
        x = Math.max(marginLeft, x);

        switch (label.align) {
            case 0:
                // Capacity in text-length units, i.e. half-width characters. Width 40, x 10,
                // margin 10 and xM 1 give (320-10-10)/24*2 = 12*2 = 24.
                maxWidth = (labelWidth * 8 - x - marginRight) / fontRate * 2;
                if (label.multiline) {
                    // Upper bound on the lines needed. When maxWidth is 0 this becomes infinite,
                    // so the loop relies on the maxWidth == 0 break.
                    double lineCount = Math.ceil(textLength / (maxWidth * 1D));
                    for (int i = 0; i < lineCount; i++) {
                        if (label.maxLine != 0 && i > (label.maxLine - 1)) break;
                        if (maxWidth == 0) break;
                        // A .5 result from measureTextLength is truncated by the cast, so a
                        // double-width character that would overflow the line moves to the next
                        // one.
                        textLength = (int) measureTextLength(str, maxWidth);
                        if (textLength > str.length()) {
                            textLength = str.length();
                        }
                        String substr = str.substring(0, textLength);
                        str = str.substring(textLength, str.length());
                        String cmd = TsplCommands.text(x, y, label.font, (int) label.rotation,
                                label.xM, label.yM, substr);
                        if (buffer != null) {
                            buffer.append(PrintTableUtil.getBytes(cmd, encoding));
                        }
                        // Line advance is 30 for yM 1, else 24 * yM + 2; for example, yM 2
                        // advances 50.
                        y += label.yM == 1 ? 30 : 24 * label.yM + 2;
                        lineHeight += 30;
                    }
                    return lineHeight;
                } else {
                    String cmd = TsplCommands.text(x, y, label.font, (int) label.rotation,
                            label.xM, label.yM, str);
                    if (buffer != null) {
                        buffer.append(PrintTableUtil.getBytes(cmd, encoding));
                    }
                }
                break;
            case 1:
                // Centres the text in the space between the margins, then shifts left by
                // textOffset. Width 40, margins 10, textLength 10 and fontRate 24 give x = 10 +
                // (300 - 120) / 2 - 5 = 95.
                x = labelWidth * 8 - marginLeft - marginRight;
                x = marginLeft + (x - textLength * fontRate / 2) / 2 - textOffset;
                String cmd = TsplCommands.text(x, y, label.font, (int) label.rotation,
                        label.xM, label.yM, str);
                if (buffer != null) {
                    buffer.append(PrintTableUtil.getBytes(cmd, encoding));
                }
                break;
            case 2:
                // Right edge minus marginRight, a further 10, and the text width. The same numbers
                // give x = 320 - 10 - 10 - 120 = 180.
                int right = labelWidth * 8;
                x = right - marginRight - 10 - textLength * fontRate / 2;
                cmd = TsplCommands.text(x, y, label.font, (int) label.rotation, label.xM,
                        label.yM, str);
                if (buffer != null) {
                    buffer.append(PrintTableUtil.getBytes(cmd, encoding));
                }
                break;
        }
        return lineHeight;
    }

    /**
     * 计算在最大显示宽度内可容纳的字符数(中文为两个字符)
     *
     * @param maxLength 最大显示字符
     */
    private static double measureTextLength(String text, int maxLength) {
        if (text == null)
            return 0;
        if (maxLength == 0)
            return 0;
        int stringLength = 0;
        for (int i = 0; i < text.length(); i++) {
            // Characters whose hex code has four digits, such as U+4E2D, count as 2 units, as does
            // the middle dot; shorter codes such as 'A' (41) count as 1. With a maximum of 3,
            // "ab中" reaches 4 at the third character and returns 2.5.
            int textLength = Integer.toHexString(text.charAt(i)).length();
            if (text.charAt(i) == '·') {
                textLength = 4;
            }
            stringLength += (textLength == 4 ? 2 : 1);
            if (stringLength == maxLength) {
                return i + 1;
            } else if (stringLength > maxLength) {
                return i + 0.5;
            }
        }
        // The whole remaining text fits within the width.
        return text.length();
    }

    /**
     * Nothing is emitted for empty content. Coordinates and rotation are truncated to int, and
     * readable maps to 1 or 0. The returned labelHeight is ignored by appendItems.
     */
    private int appendBarcode(TagLabel label, ByteArrayBuffer buffer) {
        if (!TextUtils.isEmpty(label.content)) {
            //一维条码
            String cmd = TsplCommands.barcode((int) label.x, (int) label.y, label.type,
                    label.barcodeHeight, label.readable ? 1 : 0, (int) label.rotation,
                    label.narrow, label.wide, label.content);
            if (buffer != null) {
                buffer.append(PrintTableUtil.getBytes(cmd, encoding));
            }
        }
        return labelHeight;
    }

    public interface ItemCheckFilter {
        boolean accept(TagTemplateItemCheckEntity item);
    }
}
