/*
 * Drives saving of a label template from an editor screen and tracks whether the edited template
 * differs from its last saved state. setTemplate must be called first; it installs the template
 * and snapshots it as the baseline. saveTemplate checks the name, then saves on a new background
 * thread through a TagTemplateSaverProxy. It posts the boolean result to saveHandler, which
 * updates the view and the baseline on the handler's thread.
 */
package com.ixsalia.print.selflabel.presenter;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.selflabel.repository.TagTemplateSaver;
import com.ixsalia.print.selflabel.repository.proxy.TagTemplateSaverProxy;
import com.ixsalia.print.selflabel.view.TemplateSaveView;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.StringUtils;
import com.ixsalia.util.TagTemplatePrinter;
import com.ixsalia.util.ToastUtil;

public class TemplateEditPresenter {
    private TemplateSaveView view;
    private TagTemplateSaver templateSaver;
    /**
     * Builder-made snapshot of currentTemplate, taken in setTemplate and again after each
     * successful save; hasChanges compares against it.
     */
    private TagTemplateEntity originalTemplate;
    private TagTemplateEntity currentTemplate;

    public TemplateEditPresenter(ActivityRoot context, TemplateSaveView view) {
        this.view = view;
        templateSaver = new TagTemplateSaverProxy(context);
    }

    /**
     * An empty or null name only shows a toast and starts no thread. Otherwise the loading view is
     * shown before the thread starts and hidden again in saveHandler.
     */
    public void saveTemplate(TagTemplateEntity templateEntity) {
        if (TextUtils.isEmpty(templateEntity.tagTemplateName)) {
            ToastUtil.show("模板名称不能为空!");
        } else {
            view.showLoadingView();
            new Thread(() -> {
                boolean success = templateSaver.save(templateEntity);
                // Only a template whose id equals the configured default is stored as default
                // again and uploaded through TagTemplatePrinter; other templates are only saved.
                if (success && LQKConfiguration.getInstance().getDefaultTagTemplateId() == templateEntity.tagTemplateID) {
                    LQKConfiguration.getInstance().setDefaultTagTemplateId(templateEntity.tagTemplateID);
                    TagTemplatePrinter.INSTANCE.uploadDefaultTemplate(templateEntity.tagTemplateID);
                }
                Message message = saveHandler.obtainMessage();
                message.obj = success;
                saveHandler.sendMessage(message);
            }).start();
        }
    }

    /**
     * Uses the no-argument Handler constructor, so messages run on the looper of the thread that
     * constructed this presenter. msg.obj carries the boxed success flag.
     */
    Handler saveHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if ((boolean) msg.obj) {
                view.hideLoadingView();
                // Resetting the baseline from currentTemplate makes later hasChanges calls compare
                // against what was just saved.
                originalTemplate = TagTemplateEntity.toBuilder(currentTemplate).build();
                ToastUtil.showToast(R.string.pos_toast_save_suc);
                view.saveSuccess(currentTemplate.tagTemplateID);
                view.hideLoadingView();
            } else {
                view.hideLoadingView();
                ToastUtil.showToast(R.string.pos_toast_save_fail);
            }
        }
    };

    public void setTemplate(TagTemplateEntity template) {
        currentTemplate = template;
        originalTemplate = TagTemplateEntity.toBuilder(currentTemplate).build();
    }

    /**
     * Returns true when either template is null, or when the name or any of the five isChecked
     * flags differ. It returns false only when all six values match. Other entity fields are not
     * compared.
     */
    public boolean hasChanges() {
        if (currentTemplate != null && originalTemplate != null &&
                StringUtils.areEqual(currentTemplate.tagTemplateName, originalTemplate.tagTemplateName)
                && StringUtils.areEqual(currentTemplate.productSpecification.isChecked, originalTemplate.productSpecification.isChecked)
                && StringUtils.areEqual(currentTemplate.productPrice.isChecked, originalTemplate.productPrice.isChecked)
                && StringUtils.areEqual(currentTemplate.productIngredientDescription.isChecked, originalTemplate.productIngredientDescription.isChecked)
                && StringUtils.areEqual(currentTemplate.productName.isChecked, originalTemplate.productName.isChecked)
                && StringUtils.areEqual(currentTemplate.productBarcode.isChecked, originalTemplate.productBarcode.isChecked)) {
            return false;
        }
        return true;
    }
}
