/*
 * Callbacks used by TemplateEditPresenter's save flow for the loading state and for a successful
 * save with its id.
 */
package com.ixsalia.print.selflabel.view;

public interface TemplateSaveView {
    void showLoadingView();

    void saveSuccess(long id);

    void hideLoadingView();
}
