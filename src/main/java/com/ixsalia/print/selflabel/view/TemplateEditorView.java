/*
 * Callbacks the template editor screen receives: the selected item name, delete and save results,
 * product field list refreshes, and album or camera pickers.
 */
package com.ixsalia.print.selflabel.view;

import org.jetbrains.annotations.Nullable;

public interface TemplateEditorView {
    void showSelectItemName(@Nullable String selectItemName);

    void deleteSuccess();

    void notifyProductFieldListDataChange();

    void saveSuccess();

    /** 从相册选背景图 */
    void gotoAlbum();

    /** 拍照作背景图 */
    void gotoCamera();
}
