/*
 * Saves a template by passing it to a new TagTemplateModel, whose saveTemplate writes the JSON
 * file and decides the boolean result.
 */
package com.ixsalia.print.selflabel.store;

import android.content.Context;

import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.selflabel.model.TagTemplateModel;
import com.ixsalia.print.selflabel.repository.TagTemplateSaver;

public class LocalTagTemplateSaver implements TagTemplateSaver {

    private Context context;

    public LocalTagTemplateSaver(Context context) {
        this.context = context;
    }

    @Override
    public boolean save(TagTemplateEntity tagTemplateEntity) {
        TagTemplateModel templateModel = new TagTemplateModel(context);
        return templateModel.saveTemplate(tagTemplateEntity);
    }
}
