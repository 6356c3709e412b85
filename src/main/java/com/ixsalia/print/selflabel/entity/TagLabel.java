/*
 * A Serializable, Moshi-mapped description of one template element. Its public fields hold layout,
 * text and printer-command settings. New elements come from Builder, whose build variants fix
 * itemsType; edits copy an existing label with toBuilder, change fields and build again. equals,
 * hashCode and toString each cover all 26 fields, so two labels are equal only when every setting
 * matches.
 */
package com.ixsalia.print.selflabel.entity;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.Objects;

/**
 * 标签模板上的一个元素（文字、条码、图片、矩形、线）。位置和尺寸单位为 mm，
 * 编辑时乘以 LabelView 的缩放得到像素；按指令打印时 x、y 为打印点数。
 */
public class TagLabel implements Serializable {
    private static final long serialVersionUID = 1L;
    // 类型：TEXT、BARCODE、IMAGE、RECTANGLE、LINE
    @Json(name = "itemsType")
    public String itemsType;
    // 对应的选项名称（与 TagTemplateItemCheckEntity.checkName 相同），自由添加的元素为空
    @Json(name = "labelName")
    public String labelName;
    // 标题，如 "价格："
    @Json(name = "titleLabel")
    public String titleLabel;
    // 内容；图片为模板目录下的文件名
    @Json(name = "content")
    public String content;
    // 显示格式，如 "%s" 或 "%s%s"（标题 + 内容）
    @Json(name = "format")
    public String format;
    @Json(name = "x")
    public float x;
    @Json(name = "y")
    public float y;
    /**
     * Width in mm. For lines it is the length set by setLineWidth, and for barcodes
     * setBarcodeWidth stores the dot count divided by 8.
     */
    @Json(name = "width")
    public float width;
    @Json(name = "height")
    public float height;
    // 旋转角度 0/90/180/270
    @Json(name = "rotation")
    public float rotation;
    // 字号（磅）；线和矩形存线宽 mm
    @Json(name = "fontHeight")
    public float fontHeight = 10.5f;
    // 2 粗体，4 斜体，8 下划线，可组合
    @Json(name = "fontStyle")
    public int fontStyle;
    // 0 左，1 中，2 右
    @Json(name = "align")
    public int align;
    // 是否打印
    @Json(name = "isPrint")
    public boolean isPrint = true;
    // 只在预览中显示
    @Json(name = "onlyPreview")
    public boolean onlyPreview;
    // 指令打印时是否自动换行
    @Json(name = "multiline")
    public boolean multiline;
    // 最多行数，0 不限
    @Json(name = "maxLine")
    public int maxLine;
    // 打印浓度，8 为默认
    @Json(name = "density")
    public int density = 8;
    // 打印机字体
    @Json(name = "font")
    public String font = "TSS24.BF2";
    // 字体横向、纵向放大倍数
    @Json(name = "xM")
    public int xM = 1;
    @Json(name = "yM")
    public int yM = 1;
    // 条码类型
    @Json(name = "type")
    public String type = "128";
    // 条码高度（点）
    @Json(name = "barcodeHeight")
    public int barcodeHeight = 48;
    // 条码下方是否打印可读文字
    @Json(name = "readable")
    public boolean readable = true;
    // 条码窄条、宽条宽度（点）
    @Json(name = "narrow")
    public int narrow = 2;
    @Json(name = "wide")
    public int wide = 2;

    /**
     * The no-arg constructor keeps the field defaults (10.5 pt font, printing on, density 8, code
     * 128 barcode) for instances made without the Builder.
     */
    private TagLabel() {
    }

    /**
     * Copies each Builder field one to one. The Builder defaults match the field defaults except
     * itemsType, which the Builder starts at TEXT instead of null.
     */
    public TagLabel(Builder builder) {
        itemsType = builder.itemsType;
        labelName = builder.labelName;
        titleLabel = builder.titleLabel;
        content = builder.content;
        format = builder.format;
        x = builder.x;
        y = builder.y;
        width = builder.width;
        height = builder.height;
        rotation = builder.rotation;
        fontHeight = builder.fontHeight;
        fontStyle = builder.fontStyle;
        align = builder.align;
        isPrint = builder.isPrint;
        onlyPreview = builder.onlyPreview;
        multiline = builder.multiline;
        maxLine = builder.maxLine;
        density = builder.density;
        font = builder.font;
        xM = builder.xM;
        yM = builder.yM;
        type = builder.type;
        barcodeHeight = builder.barcodeHeight;
        readable = builder.readable;
        narrow = builder.narrow;
        wide = builder.wide;
    }

    /**
     * 复制所有字段到新的 Builder。
     */
    public static Builder toBuilder(TagLabel source) {
        // Copies all 26 fields, including those with no Builder setter (x, y, density, font, the
        // barcode options and more), so this is the only way to carry them into a new label.
        // String fields are shared references.
        Builder builder = new Builder();
        builder.itemsType = source.itemsType;
        builder.labelName = source.labelName;
        builder.titleLabel = source.titleLabel;
        builder.content = source.content;
        builder.format = source.format;
        builder.x = source.x;
        builder.y = source.y;
        builder.width = source.width;
        builder.height = source.height;
        builder.rotation = source.rotation;
        builder.fontHeight = source.fontHeight;
        builder.fontStyle = source.fontStyle;
        builder.align = source.align;
        builder.isPrint = source.isPrint;
        builder.onlyPreview = source.onlyPreview;
        builder.multiline = source.multiline;
        builder.maxLine = source.maxLine;
        builder.density = source.density;
        builder.font = source.font;
        builder.xM = source.xM;
        builder.yM = source.yM;
        builder.type = source.type;
        builder.barcodeHeight = source.barcodeHeight;
        builder.readable = source.readable;
        builder.narrow = source.narrow;
        builder.wide = source.wide;
        return builder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TagLabel that = (TagLabel) o;
        // Floats are compared with Float.compare, so NaN equals NaN and 0.0 differs from -0.0,
        // consistent with the boxed Float values that hashCode uses.
        return Float.compare(that.x, x) == 0 && Float.compare(that.y, y) == 0
                && Float.compare(that.width, width) == 0 && Float.compare(that.height, height) == 0
                && Float.compare(that.rotation, rotation) == 0 && Float.compare(that.fontHeight, fontHeight) == 0
                && fontStyle == that.fontStyle && align == that.align && isPrint == that.isPrint
                && onlyPreview == that.onlyPreview && multiline == that.multiline && maxLine == that.maxLine
                && density == that.density && xM == that.xM && yM == that.yM
                && barcodeHeight == that.barcodeHeight && readable == that.readable
                && narrow == that.narrow && wide == that.wide
                && Objects.equals(itemsType, that.itemsType) && Objects.equals(labelName, that.labelName)
                && Objects.equals(titleLabel, that.titleLabel) && Objects.equals(content, that.content)
                && Objects.equals(format, that.format) && Objects.equals(font, that.font)
                && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        // Uses the same 26 fields as equals, so equal labels get equal hashes.
        return Objects.hash(itemsType, labelName, titleLabel, content, format, x, y, width, height, rotation,
                fontHeight, fontStyle, align, isPrint, onlyPreview, multiline, maxLine, density, font, xM, yM,
                type, barcodeHeight, readable, narrow, wide);
    }

    /**
     * 列出全部字段，LabelView 用它比较编辑前后是否有改动。
     */
    @Override
    public String toString() {
        // A change in any field changes the string: moving x from 5.0 to 5.5 turns x=5.0 into
        // x=5.5.
        return "TagLabel{itemsType=" + itemsType + ", labelName=" + labelName + ", titleLabel=" + titleLabel
                + ", content=" + content + ", format=" + format + ", x=" + x + ", y=" + y
                + ", width=" + width + ", height=" + height + ", rotation=" + rotation
                + ", fontHeight=" + fontHeight + ", fontStyle=" + fontStyle + ", align=" + align
                + ", isPrint=" + isPrint + ", onlyPreview=" + onlyPreview + ", multiline=" + multiline
                + ", maxLine=" + maxLine + ", density=" + density + ", font=" + font + ", xM=" + xM
                + ", yM=" + yM + ", type=" + type + ", barcodeHeight=" + barcodeHeight
                + ", readable=" + readable + ", narrow=" + narrow + ", wide=" + wide + '}';
    }

    /**
     * A mutable builder. Setters return this for chaining, and each build method reads the current
     * state, so one builder can produce several labels.
     */
    public static final class Builder {
        // 新建的元素默认为文字；条码、图片、线用 buildBarcode、buildImage、buildLine
        private String itemsType = "TEXT";
        private String labelName;
        private String titleLabel;
        private String content;
        private String format;
        private float x;
        private float y;
        private float width;
        private float height;
        private float rotation;
        /**
         * These defaults mirror the TagLabel field initializers.
         */
        private float fontHeight = 10.5f;
        private int fontStyle;
        private int align;
        private boolean isPrint = true;
        private boolean onlyPreview;
        private boolean multiline;
        private int maxLine;
        private int density = 8;
        private String font = "TSS24.BF2";
        private int xM = 1;
        private int yM = 1;
        private String type = "128";
        private int barcodeHeight = 48;
        private boolean readable = true;
        private int narrow = 2;
        private int wide = 2;

        public Builder setContent(String val) {
            content = val;
            return this;
        }

        public Builder setLabelName(String val) {
            labelName = val;
            return this;
        }

        public Builder setTitleLabel(String val) {
            titleLabel = val;
            return this;
        }

        public Builder setFormat(String val) {
            format = val;
            return this;
        }

        public Builder setWidth(float val) {
            width = val;
            return this;
        }

        public Builder setHeight(float val) {
            height = val;
            return this;
        }

        public Builder setRotation(float val) {
            rotation = val;
            return this;
        }

        /**
         * For lines and rectangles this holds the line width in mm, which ItemOptionsDialog shows
         * as the thickness.
         */
        public Builder setFontHeight(float val) {
            fontHeight = val;
            return this;
        }

        /**
         * Style flags add up: 2 + 8 = 10 gives bold, underlined text.
         */
        public Builder setFontStyle(int val) {
            fontStyle = val;
            return this;
        }

        public Builder setAlign(int val) {
            align = val;
            return this;
        }

        public Builder setPrint(boolean val) {
            isPrint = val;
            return this;
        }

        /**
         * 线的长度（mm），同 setWidth
         */
        public Builder setLineWidth(float val) {
            // Writes the same width field as setWidth, so whichever is called last wins.
            width = val;
            return this;
        }

        /**
         * 条码宽度（打印点数，8 点为 1 mm），换算为元素宽度
         */
        public Builder setBarcodeWidth(int val) {
            // Float division keeps fractions: 384 dots give 48 mm and 12 dots give 1.5 mm.
            width = val / 8f;
            return this;
        }

        public TagLabel build() {
            // Uses itemsType as it stands: TEXT unless a build variant has already changed it on
            // this builder.
            return new TagLabel(this);
        }

        public TagLabel buildBarcode() {
            // itemsType stays BARCODE on this builder, so a later build() on it also produces a
            // barcode.
            itemsType = "BARCODE";
            return build();
        }

        public TagLabel buildImage() {
            // Like buildBarcode, this leaves itemsType at IMAGE for later builds from the same
            // builder.
            itemsType = "IMAGE";
            return build();
        }

        public TagLabel buildLine() {
            // Leaves itemsType at LINE for any later build from the same builder.
            itemsType = "LINE";
            return build();
        }
    }
}
