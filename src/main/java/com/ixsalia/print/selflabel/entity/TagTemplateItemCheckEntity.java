/*
 * Models one tickable template option: its checkName, its shown and checked flags, and the
 * TagLabel objects that draw it. Instances come from Moshi or from the Builder.
 * replaceContentToBuilder and toBuilder copy an option into a fresh Builder; the first keeps
 * labels only for checked options and swaps their content from a map.
 */
package com.ixsalia.print.selflabel.entity;

import android.text.TextUtils;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * 标签模板中的可勾选选项
 * */
public class TagTemplateItemCheckEntity implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /**
     * 选项名称
     */
    @Json(name = "checkName")
    public String checkName;
    // 是否显示选项
    @Json(name = "isShow")
    public boolean isShow;
    // 是否选中了
    @Json(name = "isChecked")
    public boolean isChecked;

    /**
     * TagTemplateEntity.convert copies these labels into the template's labelList when this option
     * is both checked and shown.
     */
    @Json(name = "labelList")
    public ArrayList<TagLabel> labelList = new ArrayList<>();

    /**
     * An unchecked source returns with no labels, so the option it builds drops them. For a
     * checked source each label is rebuilt, and one whose name is non-empty and present as a key
     * gets the mapped value as content: map {productPrice: 9.9} turns a label named productPrice
     * into one with content 9.9, and labels without a key keep their content.
     */
    public static Builder replaceContentToBuilder(TagTemplateItemCheckEntity source, HashMap<String, String> replaceMap) {
        Builder tmpBuilder = new Builder();
        tmpBuilder.setCheckName(source.checkName);
        tmpBuilder.setShow(source.isShow);
        tmpBuilder.setChecked(source.isChecked);
        if (!source.isChecked) {
            return tmpBuilder;
        }
        for (TagLabel label : source.labelList) {
            TagLabel labelCopy;
            if (!TextUtils.isEmpty(label.labelName) && replaceMap.containsKey(label.labelName)) {
                TagLabel.Builder builder = TagLabel.toBuilder(label);
                builder.setContent(replaceMap.get(label.labelName));
                labelCopy = builder.build();
            } else {
                labelCopy = TagLabel.toBuilder(label).build();
            }
            tmpBuilder.addLabel(labelCopy);
        }
        return tmpBuilder;
    }

    /**
     * Copies the name, both flags and every label, whatever the checked state.
     */
    public static Builder toBuilder(TagTemplateItemCheckEntity source) {
        Builder tmpBuilder = new Builder();
        tmpBuilder.setCheckName(source.checkName);
        tmpBuilder.setShow(source.isShow);
        tmpBuilder.setChecked(source.isChecked);
        for (TagLabel label : source.labelList) {
            tmpBuilder.addLabel(TagLabel.toBuilder(label).build());
        }
        return tmpBuilder;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The getClass comparison rejects subclasses, unlike TagTemplateEntity.equals, which uses
        // instanceof.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TagTemplateItemCheckEntity entity = (TagTemplateItemCheckEntity) obj;
        if (isShow != entity.isShow) {
            return false;
        }
        if (isChecked != entity.isChecked) {
            return false;
        }
        if (!Objects.equals(checkName, entity.checkName)) {
            return false;
        }
        if (!Objects.equals(labelList, entity.labelList)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the usual 31 multiplier. labelList is
        // mutable, so adding labels changes the hash.
        int result = checkName != null ? checkName.hashCode() : 0;
        result = 31 * result + (isShow ? 1 : 0);
        result = 31 * result + (isChecked ? 1 : 0);
        result = 31 * result + (labelList != null ? labelList.hashCode() : 0);
        return result;
    }

    private TagTemplateItemCheckEntity(Builder builder) {
        checkName = builder.checkName;
        isShow = builder.isShow;
        isChecked = builder.isChecked;
        // The labels are copied into this option's own list, so later additions to the builder do
        // not reach it.
        labelList.addAll(builder.labelList);
    }

    public static final class Builder {
        private String checkName;
        private boolean isShow;
        private boolean isChecked;
        private List<TagLabel> labelList = new ArrayList<>();

        public Builder() {
        }

        public Builder setCheckName(String val) {
            checkName = val;
            return this;
        }

        public Builder setShow(boolean val) {
            isShow = val;
            return this;
        }

        public Builder setChecked(boolean val) {
            isChecked = val;
            return this;
        }

        /**
         * Clears only the two flags; the name and any labels already added stay.
         */
        public Builder reset() {
            isShow = false;
            isChecked = false;
            return this;
        }

        public Builder addLabel(TagLabel label) {
            labelList.add(label);
            return this;
        }

        public TagTemplateItemCheckEntity build() {
            return new TagTemplateItemCheckEntity(this);
        }

    }
}
