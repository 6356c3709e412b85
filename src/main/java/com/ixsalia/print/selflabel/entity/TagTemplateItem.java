/*
 * Wraps a TagTemplateEntity with the view type that a multi-item list adapter reads through
 * getItemType to choose a row layout.
 */
package com.ixsalia.print.selflabel.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class TagTemplateItem implements MultiItemEntity {
    public TagTemplateEntity entity;
    public int itemType;

    public TagTemplateItem(int itemType, TagTemplateEntity entity) {
        this.itemType = itemType;
        this.entity = entity;
    }

    @Override
    public int getItemType() {
        return itemType;
    }


}
