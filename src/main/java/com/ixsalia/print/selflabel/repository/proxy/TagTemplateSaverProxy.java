/*
 * Forwards save to a LocalTagTemplateSaver, which is created on first use and reused afterwards.
 * Callers such as TemplateEditPresenter hold only the TagTemplateSaver interface.
 */
package com.ixsalia.print.selflabel.repository.proxy;

import android.content.Context;

import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.selflabel.repository.TagTemplateSaver;
import com.ixsalia.print.selflabel.store.LocalTagTemplateSaver;

public class TagTemplateSaverProxy implements TagTemplateSaver {

    private TagTemplateSaver delegate;
    private Context context;

    public TagTemplateSaverProxy(Context context) {
        this.context = context;
    }

    @Override
    public boolean save(TagTemplateEntity tagTemplateEntity) {
        return getDelegate().save(tagTemplateEntity);
    }

    /**
     * On the first call this builds the delegate with the stored context; every later call returns
     * the same instance.
     */
    public TagTemplateSaver getDelegate() {
        if (delegate == null) delegate = new LocalTagTemplateSaver(context);
        return delegate;
    }
}
