/*
 * Callbacks for a template list screen: loading state, the loaded items, or a load failure.
 */
package com.ixsalia.print.selflabel.view;

import com.ixsalia.print.selflabel.entity.TagTemplateItem;

import java.util.List;

public interface TemplateListView {
    void getDataFail();

    void showData(List<TagTemplateItem> list);

    void showLoadingView();

    void hideLoadingView();
}
