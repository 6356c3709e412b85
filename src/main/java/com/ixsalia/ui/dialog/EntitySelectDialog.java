package com.ixsalia.ui.dialog;

/**
 * 从一组实体中选择一项的列表对话框所用的条目约定。
 */
public final class EntitySelectDialog {

    private EntitySelectDialog() {
    }

    /**
     * 可在选择对话框中列出的实体。
     */
    public interface ISelectItemEntity {
        /** 条目的唯一 id */
        long getIdOfItem();

        /** 在对话框列表中显示的文字 */
        CharSequence getTextOfDialogItem();

        /** 选中后在输入框中显示的文字 */
        CharSequence getTextOfTextView();
    }
}
