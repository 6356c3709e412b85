/*
 * Holds one label-print template as Moshi reads it: name, ID, sort number, size, paper and gap
 * settings, a flat labelList of TagLabel objects, and fifteen TagTemplateItemCheckEntity options
 * (a logo plus fourteen product fields) with an extension list. The options and labelList are two
 * views of the same layout. convert() fills labelList from options that are checked and shown.
 * convert2OldStyleEditEntity() pushes named labels back into the options they match.
 * convert2NewStyleEditEntity() drops the labels of unchecked options. replaceContentToBuilder and
 * toBuilder copy a template through the Builder, whose build() keeps no background, thumbnail or
 * labels, so a built entity starts with an empty labelList until convert() or the caller fills it.
 */
package com.ixsalia.print.selflabel.entity;

import android.text.TextUtils;

import com.ixsalia.util.CollectionUtil;
import com.ixsalia.util.StringUtils;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class TagTemplateEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    //模版排序号
    @Json(name = "tagTemplateSortNo")
    public final int tagTemplateSortNo;
    //模版id
    @Json(name = "tagTemplateID")
    public final long tagTemplateID;
    //模版名称
    @Json(name = "tagTemplateName")
    public String tagTemplateName;
    //logo图片
    @Json(name = "logo")
    public final TagTemplateItemCheckEntity logo;
    //模版背景
    @Json(name = "background")
    public String background;
    //模版宽度
    @Json(name = "sizeWidth")
    public int sizeWidth;
    //模版高度
    @Json(name = "sizeHigh")
    public int sizeHigh;
    //标签组
    @Json(name = "labelList")
    public List<TagLabel> labelList = new ArrayList<>();
    //间隙类型
    @Json(name = "gapType")
    public GapTypeEntity gapType;
    // 缩略图
    @Json(name = "thumbnail")
    public String thumbnail;
    /**
     * Each product option carries a checkName that labels are matched against by labelName.
     * getTotalTagTemplateItemCheckEntity lists these fourteen plus the extensions, but not logo.
     */
    @Json(name = "productName")
    public final TagTemplateItemCheckEntity productName;
    @Json(name = "productPrice")
    public final TagTemplateItemCheckEntity productPrice;
    @Json(name = "productVipPrice")
    public final TagTemplateItemCheckEntity productVipPrice;
    @Json(name = "productBarcode")
    public final TagTemplateItemCheckEntity productBarcode;
    @Json(name = "productAmount")
    public final TagTemplateItemCheckEntity productAmount;
    @Json(name = "productWeigh")
    public final TagTemplateItemCheckEntity productWeigh;
    @Json(name = "productMark")
    public final TagTemplateItemCheckEntity productMark;
    @Json(name = "productCreateDate")
    public final TagTemplateItemCheckEntity productCreateDate;
    @Json(name = "productGuaranteePeriod")
    public final TagTemplateItemCheckEntity productGuaranteePeriod;
    @Json(name = "productOriginPlace")
    public final TagTemplateItemCheckEntity productOriginPlace;
    @Json(name = "productSpecification")
    public final TagTemplateItemCheckEntity productSpecification;
    @Json(name = "productSize")
    public final TagTemplateItemCheckEntity productSize;
    @Json(name = "productColor")
    public final TagTemplateItemCheckEntity productColor;
    @Json(name = "productIngredientDescription")
    public final TagTemplateItemCheckEntity productIngredientDescription;
    //纸张类型
    @Json(name = "paperType")
    public final int paperType;
    //扩展字段
    @Json(name = "extendTagTemplateLabel")
    private final List<TagTemplateItemCheckEntity> extendTagTemplateItemCheckEntity = new ArrayList<>();

    /**
     * Returns a finished entity rather than a Builder, with every checked option's label contents
     * replaced from replaceMap and labelList rebuilt from the options. It first changes the passed
     * entity: each named label is pushed into the option whose checkName equals it, and that
     * option is marked checked and shown, which is what lets the copy keep its labels. Example:
     * labels [A named productName, B unnamed] with map {productName: Tea} leave productName
     * checked with [A], and the result's labelList is [copy of A with content Tea, B].
     */
    public static TagTemplateEntity replaceContentToBuilder(TagTemplateEntity entity, HashMap<String, String> replaceMap) {
        /**
         * labelList 中有名称的标签同步到对应的选项中，无名称的标签在重建 labelList 后保留
         * */
        List<TagLabel> tagLabelTmp = new ArrayList<>();
        // With an empty labelList the sync is skipped, and the copy depends only on each option's
        // own checked state and labels.
        if (!entity.labelList.isEmpty()) {
            for (TagLabel tagLabel : entity.labelList) {
                // TextUtils.isEmpty treats both null and an empty string as unnamed. These labels
                // are kept by reference and appended after the option labels in the result.
                if (TextUtils.isEmpty(tagLabel.labelName)) {
                    tagLabelTmp.add(tagLabel);
                }
            }
            //使用 checkName 与 labelName 匹配
            ArrayList<TagTemplateItemCheckEntity> totalTagTemplateItemCheckEntity = entity.getTotalTagTemplateItemCheckEntity();
            // The flags are set on every name match, but only the first matching label enters an
            // option that had no labels. A second label with the same name, or an option already
            // holding labels, adds nothing. These option objects belong to entity, so the input is
            // changed in place.
            for (TagLabel tagLabel : entity.labelList) {
                // A label named like the logo option is never synced here, since the total list
                // leaves logo out.
                for (TagTemplateItemCheckEntity itemCheckEntity : totalTagTemplateItemCheckEntity) {
                    if (!TextUtils.isEmpty(tagLabel.labelName) && tagLabel.labelName.equals(itemCheckEntity.checkName)) {
                        itemCheckEntity.isShow = true;
                        itemCheckEntity.isChecked = true;
                        if (itemCheckEntity.labelList.isEmpty()) {
                            itemCheckEntity.labelList.add(tagLabel);
                        }
                    }
                }
            }
        }

        // Background, thumbnail and labelList are not passed on; the Builder would drop them in
        // any case.
        Builder tmpBuilder = new Builder();

        tmpBuilder.setTagTemplateSortNo(entity.tagTemplateSortNo);
        tmpBuilder.setTagTemplateID(entity.tagTemplateID);
        tmpBuilder.setTagTemplateName(entity.tagTemplateName);
        tmpBuilder.setSizeWidth(entity.sizeWidth);
        tmpBuilder.setSizeHigh(entity.sizeHigh);
        tmpBuilder.setPaperType(entity.paperType);
        tmpBuilder.setGapType(entity.gapType);
        tmpBuilder.setProductSize(entity.productSize);
        tmpBuilder.setProductColor(entity.productColor);
        // Each option goes through its own replaceContentToBuilder, which keeps labels only for
        // checked options, so an unchecked option comes back with an empty labelList. A null
        // option field throws NullPointerException here.
        tmpBuilder.setLogo(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.logo, replaceMap).build());
        tmpBuilder.setProductName(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productName, replaceMap).build());
        tmpBuilder.setProductPrice(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productPrice, replaceMap).build());
        tmpBuilder.setProductVipPrice(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productVipPrice, replaceMap).build());
        tmpBuilder.setProductBarcode(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productBarcode, replaceMap).build());
        tmpBuilder.setProductAmount(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productAmount, replaceMap).build());
        tmpBuilder.setProductWeigh(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productWeigh, replaceMap).build());
        tmpBuilder.setProductMark(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productMark, replaceMap).build());
        tmpBuilder.setProductCreateDate(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productCreateDate, replaceMap).build());
        tmpBuilder.setProductGuaranteePeriod(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productGuaranteePeriod, replaceMap).build());
        tmpBuilder.setProductOriginPlace(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productOriginPlace, replaceMap).build());
        tmpBuilder.setProductSpecification(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productSpecification, replaceMap).build());
        tmpBuilder.setProductColor(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productColor, replaceMap).build());
        tmpBuilder.setProductSize(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productSize, replaceMap).build());
        tmpBuilder.setProductIngredientDescription(TagTemplateItemCheckEntity.replaceContentToBuilder(entity.productIngredientDescription, replaceMap).build());
        // Extension options are passed as they are. The constructor copies the list but shares its
        // elements, and their label contents are not replaced, though convert() below still
        // collects their labels when they are checked and shown.
        tmpBuilder.setExtendTagTemplateItemCheckEntity(entity.extendTagTemplateItemCheckEntity);

        TagTemplateEntity build = tmpBuilder.build();
        // convert() does nothing unless labelList is empty, so clearing first makes sure it
        // rebuilds the list.
        build.labelList.clear();
        // Labels come from checked and shown options in getTotalTagTemplateItemCheckEntity order,
        // productName first and extensions last.
        build.convert();
        // Unnamed labels always land after the option labels, so their position among named labels
        // in the input is not kept.
        if (!tagLabelTmp.isEmpty()) {
            build.labelList.addAll(tagLabelTmp);
        }
        return build;
    }

    /**
     * Returns a Builder preloaded from source, with each option rebuilt through
     * TagTemplateItemCheckEntity.toBuilder, which keeps the labels of unchecked options too.
     * Background, thumbnail and the rebuilt label list go to setters that discard them, so build()
     * on the result yields null background and thumbnail and an empty labelList; call convert() to
     * refill it. Extension options are shared with source, not rebuilt.
     */
    public static Builder toBuilder(TagTemplateEntity source) {

        List<TagLabel> listTmp = new ArrayList<>();
        for (TagLabel e : source.labelList) {
            listTmp.add(TagLabel.toBuilder(e).build());
        }
        Builder tmpBuilder = new Builder();
        tmpBuilder.setTagTemplateSortNo(source.tagTemplateSortNo);
        tmpBuilder.setTagTemplateID(source.tagTemplateID);
        tmpBuilder.setTagTemplateName(source.tagTemplateName);
        tmpBuilder.setSizeWidth(source.sizeWidth);
        tmpBuilder.setSizeHigh(source.sizeHigh);
        tmpBuilder.setPaperType(source.paperType);
        tmpBuilder.setGapType(source.gapType);
        tmpBuilder.setBackground(source.background);
        tmpBuilder.setThumbnail(source.thumbnail);
        tmpBuilder.setLabelList(listTmp);
        tmpBuilder.setLogo(TagTemplateItemCheckEntity.toBuilder(source.logo).build());
        tmpBuilder.setProductName(TagTemplateItemCheckEntity.toBuilder(source.productName).build());
        tmpBuilder.setProductPrice(TagTemplateItemCheckEntity.toBuilder(source.productPrice).build());
        tmpBuilder.setProductVipPrice(TagTemplateItemCheckEntity.toBuilder(source.productVipPrice).build());
        tmpBuilder.setProductBarcode(TagTemplateItemCheckEntity.toBuilder(source.productBarcode).build());
        tmpBuilder.setProductAmount(TagTemplateItemCheckEntity.toBuilder(source.productAmount).build());
        tmpBuilder.setProductWeigh(TagTemplateItemCheckEntity.toBuilder(source.productWeigh).build());
        tmpBuilder.setProductMark(TagTemplateItemCheckEntity.toBuilder(source.productMark).build());
        tmpBuilder.setProductCreateDate(TagTemplateItemCheckEntity.toBuilder(source.productCreateDate).build());
        tmpBuilder.setProductGuaranteePeriod(TagTemplateItemCheckEntity.toBuilder(source.productGuaranteePeriod).build());
        tmpBuilder.setProductOriginPlace(TagTemplateItemCheckEntity.toBuilder(source.productOriginPlace).build());
        tmpBuilder.setProductSpecification(TagTemplateItemCheckEntity.toBuilder(source.productSpecification).build());
        tmpBuilder.setProductColor(TagTemplateItemCheckEntity.toBuilder(source.productColor).build());
        tmpBuilder.setProductSize(TagTemplateItemCheckEntity.toBuilder(source.productSize).build());
        tmpBuilder.setProductIngredientDescription(TagTemplateItemCheckEntity.toBuilder(source.productIngredientDescription).build());
        tmpBuilder.setExtendTagTemplateItemCheckEntity(source.extendTagTemplateItemCheckEntity);
        return tmpBuilder;
    }

    /**
     * 只有在 labelList.isEmpty() 的时候才做转换
     **/
    public TagTemplateEntity convert() {
        // A non-empty labelList is left untouched, so a second call adds nothing. Example:
        // productName checked and shown with [A], and productPrice checked but hidden with [C],
        // give labelList [A]. Labels are added by reference, so the same TagLabel object sits both
        // in the option and in labelList, and a null option here throws NullPointerException.
        if (labelList.isEmpty()) {
            for (TagTemplateItemCheckEntity entity : getTotalTagTemplateItemCheckEntity()) {
                if (entity.isChecked && entity.isShow) {
                    labelList.addAll(entity.labelList);
                }
            }
        }
        return this;
    }

    /**
     * 从 labelList 中移除未选中选项对应的标签
     */
    public TagTemplateEntity convert2NewStyleEditEntity() {
        // Only isChecked matters here: an unchecked option that is still shown loses its labels
        // from labelList as well. The option's own labelList is kept, and labels that match no
        // option stay.
        for (TagTemplateItemCheckEntity entity : getTotalTagTemplateItemCheckEntity()) {
            if (!entity.isChecked) {
                // Iterator.remove is used because removing through the list inside a for-each loop
                // would throw ConcurrentModificationException.
                Iterator<TagLabel> iterator = labelList.iterator();
                while (iterator.hasNext()) {
                    TagLabel label = iterator.next();
                    // checkName is the receiver, so an unchecked option with a null checkName
                    // throws NullPointerException, while a null labelName simply fails to match.
                    // Every label with that name is removed, not just the first.
                    if (entity.checkName.equals(label.labelName)) {
                        iterator.remove();
                    }
                }
            }
        }
        return this;
    }

    /**
     * 将 labelList 中的标签同步到对应的选项中，并将这些选项设为选中和显示
     */
    public TagTemplateEntity convert2OldStyleEditEntity() {
        // Unlike the sync in replaceContentToBuilder, the flags are set only when the option's
        // labelList is empty, so an option that already holds labels keeps its checked and shown
        // state. Example: labels [A and A2, both named productPrice] put only A into an empty
        // productPrice option. labelList itself is not changed.
        if (!labelList.isEmpty()) {
            //使用 checkName 与 labelName 匹配
            ArrayList<TagTemplateItemCheckEntity> totalTagTemplateItemCheckEntity = getTotalTagTemplateItemCheckEntity();
            for (TagLabel tagLabel : labelList) {
                for (TagTemplateItemCheckEntity itemCheckEntity : totalTagTemplateItemCheckEntity) {
                    if (!TextUtils.isEmpty(tagLabel.labelName) && tagLabel.labelName.equals(itemCheckEntity.checkName)
                            && itemCheckEntity.labelList.isEmpty()) {
                        itemCheckEntity.labelList.add(tagLabel);
                        itemCheckEntity.isChecked = true;
                        itemCheckEntity.isShow = true;
                    }
                }
            }
        }
        return this;
    }

    /**
     * Uses instanceof, so an instance of a subclass can equal a TagTemplateEntity, whereas
     * TagTemplateItemCheckEntity.equals requires the exact class. Every field is compared,
     * including background, thumbnail and both mutable lists, and List.equals makes label order
     * matter.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TagTemplateEntity)) {
            return false;
        }
        TagTemplateEntity entity = (TagTemplateEntity) obj;
        if (tagTemplateSortNo != entity.tagTemplateSortNo) {
            return false;
        }
        if (tagTemplateID != entity.tagTemplateID) {
            return false;
        }
        if (sizeWidth != entity.sizeWidth) {
            return false;
        }
        if (sizeHigh != entity.sizeHigh) {
            return false;
        }
        if (paperType != entity.paperType) {
            return false;
        }
        if (!Objects.equals(tagTemplateName, entity.tagTemplateName)) {
            return false;
        }
        if (!Objects.equals(logo, entity.logo)) {
            return false;
        }
        if (!Objects.equals(background, entity.background)) {
            return false;
        }
        if (!Objects.equals(gapType, entity.gapType)) {
            return false;
        }
        if (!Objects.equals(labelList, entity.labelList)) {
            return false;
        }
        if (!Objects.equals(thumbnail, entity.thumbnail)) {
            return false;
        }
        if (!Objects.equals(productName, entity.productName)) {
            return false;
        }
        if (!Objects.equals(productPrice, entity.productPrice)) {
            return false;
        }
        if (!Objects.equals(productVipPrice, entity.productVipPrice)) {
            return false;
        }
        if (!Objects.equals(productBarcode, entity.productBarcode)) {
            return false;
        }
        if (!Objects.equals(productAmount, entity.productAmount)) {
            return false;
        }
        if (!Objects.equals(productWeigh, entity.productWeigh)) {
            return false;
        }
        if (!Objects.equals(productMark, entity.productMark)) {
            return false;
        }
        if (!Objects.equals(productCreateDate, entity.productCreateDate)) {
            return false;
        }
        if (!Objects.equals(productGuaranteePeriod, entity.productGuaranteePeriod)) {
            return false;
        }
        if (!Objects.equals(productOriginPlace, entity.productOriginPlace)) {
            return false;
        }
        if (!Objects.equals(productSpecification, entity.productSpecification)) {
            return false;
        }
        if (!Objects.equals(productColor, entity.productColor)) {
            return false;
        }
        if (!Objects.equals(productSize, entity.productSize)) {
            return false;
        }
        if (!Objects.equals(productIngredientDescription, entity.productIngredientDescription)) {
            return false;
        }
        if (!Objects.equals(extendTagTemplateItemCheckEntity, entity.extendTagTemplateItemCheckEntity)) {
            return false;
        }
        return true;
    }

    /**
     * Builds a new list on each call, but its elements are the entity's live option objects, so
     * setting flags or labels on them changes this entity. The order is the product options with
     * ingredient description before size and color, then the extension options; logo is left out.
     * A null option field is added as null.
     */
    public ArrayList<TagTemplateItemCheckEntity> getTotalTagTemplateItemCheckEntity() {
        ArrayList<TagTemplateItemCheckEntity> totalTagTemplateItemCheckEntity = new ArrayList<>();
        totalTagTemplateItemCheckEntity.add(productName);
        totalTagTemplateItemCheckEntity.add(productPrice);
        totalTagTemplateItemCheckEntity.add(productVipPrice);
        totalTagTemplateItemCheckEntity.add(productBarcode);
        totalTagTemplateItemCheckEntity.add(productAmount);
        totalTagTemplateItemCheckEntity.add(productWeigh);
        totalTagTemplateItemCheckEntity.add(productMark);
        totalTagTemplateItemCheckEntity.add(productCreateDate);
        totalTagTemplateItemCheckEntity.add(productGuaranteePeriod);
        totalTagTemplateItemCheckEntity.add(productOriginPlace);
        totalTagTemplateItemCheckEntity.add(productSpecification);
        totalTagTemplateItemCheckEntity.add(productIngredientDescription);
        totalTagTemplateItemCheckEntity.add(productSize);
        totalTagTemplateItemCheckEntity.add(productColor);
        totalTagTemplateItemCheckEntity.addAll(extendTagTemplateItemCheckEntity);
        return totalTagTemplateItemCheckEntity;
    }

    /**
     * Hashes the same fields that equals compares, so equal entities hash alike. Because the lists
     * and options are mutable, changing labels or flags changes the hash, so an entity should not
     * be altered while it is a key in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Objects.hash(tagTemplateSortNo, tagTemplateID, tagTemplateName, logo, background, sizeWidth, sizeHigh, gapType, labelList, thumbnail,
                productName, productPrice, productVipPrice, productBarcode, productAmount, productWeigh, productMark, productCreateDate,
                productGuaranteePeriod, productOriginPlace, productSpecification, productSize, productColor, productIngredientDescription, paperType,
                extendTagTemplateItemCheckEntity);
    }

    /**
     * True when labelList holds a label whose labelName matches checkName as StringUtils.isEqual
     * decides. It looks only at labelList and not at the options' checked state, so before
     * convert() fills the list it can return false for a checked option.
     */
    public boolean haveItem(final String checkName) {
        return CollectionUtil.findFirst(labelList, item -> StringUtils.isEqual(item.labelName, checkName)) != null;
    }

    /**
     * background, thumbnail and labelList are never taken from the builder, so every built entity
     * has a null background and thumbnail and the empty labelList from the field initializer. The
     * extension list is copied into this entity's own list, but its option objects are shared, and
     * a builder whose extension list was set to null makes addAll throw NullPointerException.
     */
    private TagTemplateEntity(Builder builder) {
        tagTemplateSortNo = builder.tagTemplateSortNo;
        tagTemplateID = builder.tagTemplateID;
        tagTemplateName = builder.tagTemplateName;
        logo = builder.logo;
        sizeWidth = builder.sizeWidth;
        sizeHigh = builder.sizeHigh;
        productName = builder.productName;
        productPrice = builder.productPrice;
        productVipPrice = builder.productVipPrice;
        productBarcode = builder.productBarcode;
        productAmount = builder.productAmount;
        productWeigh = builder.productWeigh;
        productMark = builder.productMark;
        productCreateDate = builder.productCreateDate;
        productGuaranteePeriod = builder.productGuaranteePeriod;
        productOriginPlace = builder.productOriginPlace;
        productSpecification = builder.productSpecification;
        productSize = builder.productSize;
        productColor = builder.productColor;
        productIngredientDescription = builder.productIngredientDescription;
        paperType = builder.paperType;
        gapType = builder.gapType;
        extendTagTemplateItemCheckEntity.addAll(builder.extendTagTemplateItemCheckEntity);
    }

    /**
     * Collects template fields for the private constructor. Options left unset stay null, and
     * convert(), the conversion methods and the copy helpers then throw NullPointerException when
     * they reach them, so set every option or call setDefaults first.
     */
    public static final class Builder {
        //模版id
        public long tagTemplateID;
        //模版sort no
        public int tagTemplateSortNo;
        //模版名称
        private String tagTemplateName;
        //宽度
        private int sizeWidth;
        //高度
        private int sizeHigh;
        //间隙类型
        private GapTypeEntity gapType;
        //logo
        private TagTemplateItemCheckEntity logo;
        private TagTemplateItemCheckEntity productName;
        private TagTemplateItemCheckEntity productPrice;
        private TagTemplateItemCheckEntity productVipPrice;
        private TagTemplateItemCheckEntity productBarcode;
        private TagTemplateItemCheckEntity productAmount;
        private TagTemplateItemCheckEntity productWeigh;
        private TagTemplateItemCheckEntity productMark;
        private TagTemplateItemCheckEntity productCreateDate;
        private TagTemplateItemCheckEntity productGuaranteePeriod;
        private TagTemplateItemCheckEntity productOriginPlace;
        //规格
        private TagTemplateItemCheckEntity productSpecification;
        //大小
        private TagTemplateItemCheckEntity productSize;
        //颜色
        private TagTemplateItemCheckEntity productColor;
        //成份描述
        private TagTemplateItemCheckEntity productIngredientDescription;
        //纸张类型
        private int paperType;
        //扩展字段
        private List<TagTemplateItemCheckEntity> extendTagTemplateItemCheckEntity;

        /**
         * Starts with an empty extension list so build() can copy it without a null check.
         */
        public Builder() {
            new ArrayList<>();
            extendTagTemplateItemCheckEntity = new ArrayList<>();
        }


        public Builder setTagTemplateID(long val) {
            tagTemplateID = val;
            return this;
        }

        public Builder setTagTemplateName(String val) {
            tagTemplateName = val;
            return this;
        }

        // 背景不保存到构建结果中
        public Builder setBackground(String val) {

            return this;
        }

        public Builder setSizeWidth(int val) {
            sizeWidth = val;
            return this;
        }

        public Builder setTagTemplateSortNo(int val) {
            tagTemplateSortNo = val;
            return this;
        }


        public Builder setProductCreateDate(TagTemplateItemCheckEntity val) {
            productCreateDate = val;
            return this;
        }

        public Builder setProductGuaranteePeriod(TagTemplateItemCheckEntity val) {
            productGuaranteePeriod = val;
            return this;
        }

        public Builder setProductIngredientDescription(TagTemplateItemCheckEntity val) {
            productIngredientDescription = val;
            return this;
        }

        public Builder setProductMark(TagTemplateItemCheckEntity val) {
            productMark = val;
            return this;
        }

        public Builder setProductName(TagTemplateItemCheckEntity val) {
            productName = val;
            return this;
        }

        public Builder setProductOriginPlace(TagTemplateItemCheckEntity val) {
            productOriginPlace = val;
            return this;
        }

        public Builder setProductPrice(TagTemplateItemCheckEntity val) {
            productPrice = val;
            return this;
        }

        public Builder setProductSize(TagTemplateItemCheckEntity val) {
            productSize = val;
            return this;
        }

        public Builder setProductSpecification(TagTemplateItemCheckEntity val) {
            productSpecification = val;
            return this;
        }

        public Builder setProductVipPrice(TagTemplateItemCheckEntity val) {
            productVipPrice = val;
            return this;
        }

        public Builder setProductWeigh(TagTemplateItemCheckEntity val) {
            productWeigh = val;
            return this;
        }

        public Builder setLogo(TagTemplateItemCheckEntity val) {
            logo = val;
            return this;
        }

        // 标签组不保存到构建结果中
        public Builder setLabelList(List<TagLabel> val) {
            return this;
        }

        // 缩略图不保存到构建结果中
        public Builder setThumbnail(String val) {
            return this;
        }

        public Builder setSizeHigh(int val) {
            sizeHigh = val;
            return this;
        }

        public Builder setProductBarcode(TagTemplateItemCheckEntity val) {
            productBarcode = val;
            return this;
        }

        public Builder setProductColor(TagTemplateItemCheckEntity val) {
            productColor = val;
            return this;
        }

        public Builder setGapType(GapTypeEntity val) {
            gapType = val;
            return this;
        }

        public Builder setProductAmount(TagTemplateItemCheckEntity val) {
            productAmount = val;
            return this;
        }


        public Builder setPaperType(int val) {
            paperType = val;
            return this;
        }

        /**
         * Replaces the gap type and all fifteen options with fresh objects. The gap type gets type
         * 0 and value 2. Each option is unchecked, hidden and label-free, and is named with the
         * same string as its JSON field, which is the name a label must carry to sync with it. ID,
         * name, size, paper type and the extension list are left as they were, and options set
         * earlier are overwritten, so call this before the individual setters.
         */
        public Builder setDefaults() {
            GapTypeEntity.Builder gapTypeEntityBuilder = new GapTypeEntity.Builder();
            gapTypeEntityBuilder.setType(0);
            gapTypeEntityBuilder.setValue(2);
            gapType = gapTypeEntityBuilder.build();
            TagTemplateItemCheckEntity.Builder logoBuilder = new TagTemplateItemCheckEntity.Builder();
            logoBuilder.reset();
            logoBuilder.setCheckName("logo");
            logo = logoBuilder.build();

            TagTemplateItemCheckEntity.Builder productNameBuilder = new TagTemplateItemCheckEntity.Builder();
            productNameBuilder.reset();
            productNameBuilder.setCheckName("productName");
            productName = productNameBuilder.build();

            TagTemplateItemCheckEntity.Builder productPriceBuilder = new TagTemplateItemCheckEntity.Builder();
            productPriceBuilder.reset();
            productPriceBuilder.setCheckName("productPrice");
            productPrice = productPriceBuilder.build();

            TagTemplateItemCheckEntity.Builder productVipPriceBuilder = new TagTemplateItemCheckEntity.Builder();
            productVipPriceBuilder.reset();
            productVipPriceBuilder.setCheckName("productVipPrice");
            productVipPrice = productVipPriceBuilder.build();

            TagTemplateItemCheckEntity.Builder productBarcodeBuilder = new TagTemplateItemCheckEntity.Builder();
            productBarcodeBuilder.reset();
            productBarcodeBuilder.setCheckName("productBarcode");
            productBarcode = productBarcodeBuilder.build();

            TagTemplateItemCheckEntity.Builder productAmountBuilder = new TagTemplateItemCheckEntity.Builder();
            productAmountBuilder.reset();
            productAmountBuilder.setCheckName("productAmount");
            productAmount = productAmountBuilder.build();

            TagTemplateItemCheckEntity.Builder productWeighBuilder = new TagTemplateItemCheckEntity.Builder();
            productWeighBuilder.reset();
            productWeighBuilder.setCheckName("productWeigh");
            productWeigh = productWeighBuilder.build();

            TagTemplateItemCheckEntity.Builder productMarkBuilder = new TagTemplateItemCheckEntity.Builder();
            productMarkBuilder.reset();
            productMarkBuilder.setCheckName("productMark");
            productMark = productMarkBuilder.build();

            TagTemplateItemCheckEntity.Builder productCreateDateBuilder = new TagTemplateItemCheckEntity.Builder();
            productCreateDateBuilder.reset();
            productCreateDateBuilder.setCheckName("productCreateDate");
            productCreateDate = productCreateDateBuilder.build();

            TagTemplateItemCheckEntity.Builder productGuaranteePeriodBuilder = new TagTemplateItemCheckEntity.Builder();
            productGuaranteePeriodBuilder.reset();
            productGuaranteePeriodBuilder.setCheckName("productGuaranteePeriod");
            productGuaranteePeriod = productGuaranteePeriodBuilder.build();

            TagTemplateItemCheckEntity.Builder productOriginPlaceBuilder = new TagTemplateItemCheckEntity.Builder();
            productOriginPlaceBuilder.reset();
            productOriginPlaceBuilder.setCheckName("productOriginPlace");
            productOriginPlace = productOriginPlaceBuilder.build();

            TagTemplateItemCheckEntity.Builder productSpecificationBuilder = new TagTemplateItemCheckEntity.Builder();
            productSpecificationBuilder.reset();
            productSpecificationBuilder.setCheckName("productSpecification");
            productSpecification = productSpecificationBuilder.build();

            TagTemplateItemCheckEntity.Builder productColorBuilder = new TagTemplateItemCheckEntity.Builder();
            productColorBuilder.reset();
            productColorBuilder.setCheckName("productColor");
            productColor = productColorBuilder.build();

            TagTemplateItemCheckEntity.Builder productSizeBuilder = new TagTemplateItemCheckEntity.Builder();
            productSizeBuilder.reset();
            productSizeBuilder.setCheckName("productSize");
            productSize = productSizeBuilder.build();

            TagTemplateItemCheckEntity.Builder productIngredientDescriptionBuilder = new TagTemplateItemCheckEntity.Builder();
            productIngredientDescriptionBuilder.reset();
            productIngredientDescriptionBuilder.setCheckName("productIngredientDescription");
            productIngredientDescription = productIngredientDescriptionBuilder.build();
            return this;
        }

        /**
         * Stores the caller's list by reference. build() copies its elements, so later changes to
         * that list do not reach entities already built, but changes to the shared option objects
         * do.
         */
        public Builder setExtendTagTemplateItemCheckEntity(List<TagTemplateItemCheckEntity> val) {
            extendTagTemplateItemCheckEntity = val;
            return this;
        }

        /**
         * Each call makes a new entity, so one Builder can produce several entities that share the
         * same option objects.
         */
        public TagTemplateEntity build() {
            return new TagTemplateEntity(this);
        }

    }
}
