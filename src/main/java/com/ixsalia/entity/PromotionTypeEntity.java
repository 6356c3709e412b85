/*
 * Immutable description of one promotion type for the screen, assembled by the nested
 * PromotionTypeBuilder. Each setter returns the builder so that calls can be chained, and build
 * copies the four values into a new entity. Unset values stay null for the texts and 0 for the
 * icon and the type id.
 */
package com.ixsalia.entity;

import androidx.annotation.DrawableRes;

/**
 * 促销活动的一种类型：名称、新建按钮的文字、图标和类型 id（同 T_PROMOTION.nPromotionType）
 */
public class PromotionTypeEntity {
    private final String name;
    private final String createText;
    private final int iconRes;
    private final int typeId;

    private PromotionTypeEntity(PromotionTypeBuilder builder) {
        name = builder.name;
        createText = builder.createText;
        iconRes = builder.iconRes;
        typeId = builder.typeId;
    }

    public String getName() {
        return name;
    }

    public String getCreateText() {
        return createText;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTypeId() {
        return typeId;
    }

    public static class PromotionTypeBuilder {
        private String name;
        private String createText;
        private int iconRes;
        private int typeId;

        public PromotionTypeBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public PromotionTypeBuilder setCreateText(String createText) {
            this.createText = createText;
            return this;
        }

        public PromotionTypeBuilder setIconRes(@DrawableRes int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public PromotionTypeBuilder setTypeId(int typeId) {
            this.typeId = typeId;
            return this;
        }

        /**
         * The builder can be reused, because the values are copied at build time and later setter
         * calls do not change entities already built.
         */
        public PromotionTypeEntity build() {
            return new PromotionTypeEntity(this);
        }
    }
}
