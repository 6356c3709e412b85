// Stands in for BaseRecyclerViewAdapterHelper 2.x's MultiItemEntity (com.chad.library, not served here):
// an item that tells a multi-type list which item view it takes.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
