/*
 * Methods a screen implements so calling code can drive it through progress, empty, failure and
 * loaded states. The same interface sets its content: a QR code drawable, message, auth, URL,
 * print preview with its width, page and tab, plus the save progress and save-enabled state.
 */
package com.ixsalia.pos.industry.weiorder;

import android.graphics.drawable.Drawable;

import com.ixsalia.pos.industry.weiorder.auth.WeshopAuth;
import com.ixsalia.print.model.PrintContent;

public interface WeshopQrcodeView {
    void reset();

    void refresh();

    void loadSuccess();

    void showResult();

    void loadFail();

    void hideProgress();

    void hideSaveProgress();

    boolean isAdd();

    void close();

    void retry();

    void showEmpty();

    void showProgress();

    void setQrcodeDrawable(Drawable qrcodeDrawable);

    void setMessage(String message);

    void setAuth(WeshopAuth auth);

    void setUrl(String url);

    void setPreview(PrintContent printContent, int printWidth);

    void setPage(int page);

    void showTab(int id);

    void setSaveEnabled(boolean isAdd);

    void showSaveProgress();
}
