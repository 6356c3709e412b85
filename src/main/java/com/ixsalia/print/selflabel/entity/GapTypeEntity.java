/*
 * A Moshi-mapped, Serializable value object for label paper gap settings, with equality over its
 * three fields. Both constructors are private, so instances come from the Builder or from
 * toBuilder of an existing one followed by changes. The Builder names type, value and linePosition
 * map to paperType, gapHeight and gapLinePotion.
 */
package com.ixsalia.print.selflabel.entity;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.Objects;

/**
 * 标签纸的间隙设置
 */
public class GapTypeEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    // 纸张类型：0 间隙纸，1 连续纸，2 黑标纸
    @Json(name = "paperType")
    public int paperType;
    // 间隙（黑标）高度，单位 mm
    @Json(name = "gapHeight")
    public int gapHeight = 2;
    // 黑标纸打印图片时裁掉缝隙的位置：0 底部，1 顶部，其他为上下各一半
    @Json(name = "gapLinePotion")
    public int gapLinePotion;

    /**
     * The no-arg constructor keeps the field defaults, such as the 2 mm gap, for instances made
     * without the Builder.
     */
    private GapTypeEntity() {
    }

    private GapTypeEntity(Builder builder) {
        paperType = builder.type;
        gapHeight = builder.value;
        gapLinePotion = builder.linePosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GapTypeEntity that = (GapTypeEntity) o;
        // All three fields take part, matching hashCode, so equal settings built separately
        // compare equal.
        return paperType == that.paperType && gapHeight == that.gapHeight && gapLinePotion == that.gapLinePotion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(paperType, gapHeight, gapLinePotion);
    }

    @Override
    public String toString() {
        return "GapTypeEntity{paperType=" + paperType + ", gapHeight=" + gapHeight + ", gapLinePotion=" + gapLinePotion + '}';
    }

    /**
     * 复制所有字段到新的 Builder。
     */
    public static Builder toBuilder(GapTypeEntity source) {
        // Copy then edit: toBuilder(g).setValue(3).build() gives a new entity with g's paper type
        // and line position and a 3 mm gap.
        return new Builder().setType(source.paperType).setValue(source.gapHeight).setLinePosition(source.gapLinePotion);
    }

    public static final class Builder {
        private int type;
        /**
         * Same default as the entity field, so new Builder().build() has a 2 mm gap.
         */
        private int value = 2;
        private int linePosition;

        public Builder() {
        }

        /**
         * 纸张类型
         */
        public Builder setType(int val) {
            type = val;
            return this;
        }

        /**
         * 间隙高度 mm
         */
        public Builder setValue(int val) {
            value = val;
            return this;
        }

        /** 同 setType */
        public Builder paperType(int val) {
            return setType(val);
        }

        /** 同 setValue */
        public Builder gapHeight(int val) {
            return setValue(val);
        }

        /**
         * 黑标纸裁掉缝隙的位置
         */
        public Builder setLinePosition(int val) {
            linePosition = val;
            return this;
        }

        public GapTypeEntity build() {
            return new GapTypeEntity(this);
        }
    }
}
