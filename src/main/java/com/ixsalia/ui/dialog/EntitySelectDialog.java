package com.ixsalia.ui.dialog;

/**
 * 从一组实体中选择一项的列表对话框所用的条目约定。
 */
public final class EntitySelectDialog {

    private EntitySelectDialog() {
    }

    /**
     * 可在选择对话框中列出的实体，同 {@link com.ixsalia.db.inface.ISelectItemEntity}。
     */
    public interface ISelectItemEntity extends com.ixsalia.db.inface.ISelectItemEntity {
    }
}
