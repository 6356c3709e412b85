/*
 * Forwards both TagTemplateReader calls to a LocalTagTemplateReader, which is created on first use
 * and reused afterwards. Callers hold only the interface, and getDelegate is the one place that
 * picks the backing reader.
 */
package com.ixsalia.print.selflabel.repository.proxy;

import android.content.Context;

import com.ixsalia.print.selflabel.entity.TagTemplateItem;
import com.ixsalia.print.selflabel.repository.TagTemplateReader;
import com.ixsalia.print.selflabel.store.LocalTagTemplateReader;

import java.util.List;

public class TagTemplateReaderProxy implements TagTemplateReader {

    private TagTemplateReader delegate;
    private Context context;

    public TagTemplateReaderProxy(Context context) {
        this.context = context;
    }

    @Override
    public List<TagTemplateItem> getTemplateList() {
        return getDelegate().getTemplateList();
    }

    /**
     * On the first call, from either interface method, this builds the delegate with the stored
     * context; later calls return that same instance.
     */
    public TagTemplateReader getDelegate() {
        if (delegate == null) delegate = new LocalTagTemplateReader(context);
        return delegate;
    }

    @Override
    public TagTemplateItem getTemplateById(long id) {
        return getDelegate().getTemplateById(id);
    }


}
