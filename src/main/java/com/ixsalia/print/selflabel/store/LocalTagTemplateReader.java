/*
 * Backs TagTemplateReader with the template files handled by TagTemplateModel, building a new
 * model on each call.
 */
package com.ixsalia.print.selflabel.store;

import android.content.Context;

import com.ixsalia.print.selflabel.entity.TagTemplateItem;
import com.ixsalia.print.selflabel.model.TagTemplateModel;
import com.ixsalia.print.selflabel.repository.TagTemplateReader;
import com.ixsalia.util.TagTemplatePrinter;

import java.util.List;

public class LocalTagTemplateReader implements TagTemplateReader {

    private Context context;

    public LocalTagTemplateReader(Context context) {
        this.context = context;
    }

    @Override
    public List<TagTemplateItem> getTemplateList() {
        TagTemplateModel tagTemplateModel = new TagTemplateModel(context);
        return tagTemplateModel.getTemplateList();
    }

    @Override
    public TagTemplateItem getTemplateById(long id) {
        TagTemplateModel tagTemplateModel = new TagTemplateModel(context);
        TagTemplateItem item = tagTemplateModel.findTemplate(id, false);
        if (item != null) return item;
        else {
            TagTemplatePrinter.INSTANCE.downloadTemplate(id);
            return tagTemplateModel.findTemplate(id, true);
        }
    }
}
