/*
 * Holds one product promotion record: product id and name, promotion type, gift-and-discount
 * details and a record id, each mapped by Moshi to a JSON key equal to its field name. Values are
 * fixed once through the nested builder, whose fields the private constructor copies one by one.
 * Afterwards promotionType and recordID are readable as public final fields, and the promotion
 * details through a getter.
 */
package com.ixsalia.entity;

import androidx.annotation.Keep;

import com.ixsalia.db.promotion.entity.GiftAndDiscountProductInfoEntity;
import com.squareup.moshi.Json;

@Keep
public class ProductPromotionRecordEntity {

    @Json(name = "productID")
    private long productID;

    @Json(name = "productName")
    private String productName;

    @Json(name = "promotionType")
    public final int promotionType;

    @Json(name = "productPromotionInfo")
    private GiftAndDiscountProductInfoEntity productPromotionInfo;

    @Json(name = "recordID")
    public final long recordID;

    public GiftAndDiscountProductInfoEntity getGiftAndDiscountProductInfoEntity() {
        return productPromotionInfo;
    }

    private ProductPromotionRecordEntity(ProductPromotionRecordBuilder productPromotionRecordBuilder) {
        this.productID = productPromotionRecordBuilder.productID;
        this.productName = productPromotionRecordBuilder.productName;
        this.promotionType = productPromotionRecordBuilder.promotionType;
        this.productPromotionInfo = productPromotionRecordBuilder.productPromotionInfo;
        this.recordID = productPromotionRecordBuilder.recordID;
    }

    /**
     * Each with method returns the builder for chaining. Any value not set stays 0 or null in the
     * built record, and build can be called again to make another record from the same values.
     */
    public static final class ProductPromotionRecordBuilder {
        private long productID;
        private String productName;
        private int promotionType;
        private GiftAndDiscountProductInfoEntity productPromotionInfo;
        private long recordID;

        public ProductPromotionRecordBuilder() {
        }

        public ProductPromotionRecordBuilder withProductId(long productId) {
            this.productID = productId;
            return this;
        }

        public ProductPromotionRecordBuilder withRecordId(long recordId) {
            this.recordID = recordId;
            return this;
        }

        public ProductPromotionRecordBuilder withProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public ProductPromotionRecordBuilder withPromotionType(int promotionType) {
            this.promotionType = promotionType;
            return this;
        }

        public ProductPromotionRecordBuilder withProductPromotionInfo(GiftAndDiscountProductInfoEntity productPromotionInfo) {
            this.productPromotionInfo = productPromotionInfo;
            return this;
        }

        public ProductPromotionRecordEntity build() {
            return new ProductPromotionRecordEntity(this);
        }
    }
}
