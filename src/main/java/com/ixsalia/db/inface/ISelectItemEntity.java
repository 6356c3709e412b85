package com.ixsalia.db.inface;

/**
 * 可在选择对话框中列出的实体
 */
public interface ISelectItemEntity {
    /** 条目的唯一 id */
    long getIdOfItem();

    /** 在对话框列表中显示的文字 */
    CharSequence getTextOfDialogItem();

    /** 选中后在输入框中显示的文字 */
    CharSequence getTextOfTextView();
}
