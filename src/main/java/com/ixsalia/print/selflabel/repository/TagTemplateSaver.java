/*
 * Write side of template storage, reporting whether the template was stored.
 */
package com.ixsalia.print.selflabel.repository;

import com.ixsalia.print.selflabel.entity.TagTemplateEntity;

public interface TagTemplateSaver {

    boolean save(TagTemplateEntity tagTemplateEntity);
}
